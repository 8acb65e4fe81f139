/*
 * Shows one advertisement as a tappable image with a title, and stays hidden until setAd finds the
 * ad's image file on disk. init inflates the layout, makes the whole frame clickable and starts it
 * as GONE. setAd then adjusts margins, gravity, background and padding for the placement and the
 * tour card type before loading the image. A tap goes to the static onClick, which resolves the
 * ad's language-specific URL and opens either an HtmlActivity screen or the in-app browser. The
 * static form lets callers open an ad without an AdView instance.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HtmlActivity;
import com.brisalio.soltatix.activity.InAppBrowser;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Util;
import com.brisalio.widget.AutourFileImageView;

import java.io.File;
import java.util.Map;

public class AdView extends FrameLayout implements View.OnClickListener
{
    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AMAdModel adModel, AMAdModel.Place place, String themeScreen, Long tourId) {
        this(context, null);
        // themeScreen and tourId must be set before setAd, because setAd reads themeScreen for its
        // theme lookups.
        this.themeScreen = themeScreen;
        if (tourId != null) {
            setTourId(tourId);
        }

        setAd(adModel, place);
    }

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context,R.layout.ad_view, this);

        imageView = (AutourFileImageView)findViewById(R.id.advertisementImageView);
        label = (ThemedTextView) findViewById(R.id.advertisementTitle);
        adViewContainer = (LinearLayout)findViewById(R.id.adViewContainer);

        this.setOnClickListener(this);
        this.setVisibility(View.GONE);
    }

    /**
     * Set the tour id for ad callbacks.
     */
    public void setTourId (long tourId)
    {
        // Passed on to HtmlActivity.start when the ad is tapped; it stays null if never set.
        this.tourId = tourId;
    }

    public void setAd (AMAdModel adModel, AMAdModel.Place place) {
        Theme.setThemeScreen(this, themeScreen);
        Theme theme = AMTheme.getCurrentTheme();
        this.ad = adModel;

        LinearLayout.LayoutParams textLp = (LinearLayout.LayoutParams)label.getLayoutParams();
        Paint.FontMetrics fm = label.getPaint().getFontMetrics();
        // The gap between the font's top and its ascent is the empty space above the glyphs, so
        // subtracting it lines up the visible text with the margin. For example, top -30 and
        // ascent -26 give an offsetFix of 4, making the margin the dimension minus 4.
        int offsetFix = (int)(Math.abs(fm.ascent - fm.top));
        textLp.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.advertisement_top_margin) - offsetFix;
        label.setLayoutParams(textLp);

        label.setGravity(place == AMAdModel.Place.TOUR_INTRO ? Gravity.RIGHT : Gravity.CENTER);

        Theme.Themable gridThemable = theme.getThemable(themeScreen, "grid_cell");
        int gridBackground = gridThemable.image.get("background");

        // Stop lists and tour intros show the image with no background, and every other placement
        // gets the grid cell background from the current theme screen.
        imageView.setBackgroundResource(place.equals(AMAdModel.Place.STOP_LIST) || place.equals(AMAdModel.Place.TOUR_INTRO) ? 0 : gridBackground);

        if (place.equals(AMAdModel.Place.STOP_SALON)) {
            int salonHalfPadding = (int)getContext().getResources().getDimension(R.dimen.tour_salon_half_padding);
            adViewContainer.setPaddingRelative(salonHalfPadding, salonHalfPadding, salonHalfPadding, salonHalfPadding);
        } else if (place.equals(AMAdModel.Place.HOME)) {
            FrameLayout.LayoutParams adCardContainerLP = (FrameLayout.LayoutParams)adViewContainer.getLayoutParams();
            adCardContainerLP.gravity = Gravity.CENTER;
            adCardContainerLP.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            adViewContainer.setLayoutParams(adCardContainerLP);

            // Only these card types change the layout, and any other type keeps the HOME settings
            // above. NO_CARD switches the label to the alternate theme entry and gives the
            // container side padding only.
            switch(AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType()))
            {
                case FULL_SCREEN:
                case POSTER_WITHOUT_BANNER:
                    imageView.setGravity(Gravity.BOTTOM);
                    break;
                case NO_CARD:
                    label.getThemer().setId("advertisement_alt");
                    int sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.home_container_padding);
                    adViewContainer.setPaddingRelative(sidePadding, 0, sidePadding, 0);
                    break;
            }
        }

        // If the placement has no item, or its image id is not positive, the view stays in
        // whatever visibility it already had, which is GONE after init.
        AMAdModel.Item adItem = adModel.getItem(place);

        if(adItem != null)
        {
            // setAd never sets the view back to GONE, so calling it again with an ad that has no
            // image leaves an earlier VISIBLE state in place.
            if (adItem.image_id > 0) {
                imageView.setFile(Datastore.get_file(adItem.image_id));
                File file = Datastore.getFile(adItem.image_id);
                // The view becomes visible only once the file is confirmed to exist, so a missing
                // download keeps the ad hidden.
                if (file != null && file.exists()) {
                    imageView.setFile(file);
                    this.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        AdView.onClick(getContext(), this.ad, this.tourId);
    }

    public static void onClick(Context context, AMAdModel ad, Long tourId)
    {
        if (ad != null) {
            AMAdModel.ByLanguage byLang = Util.byLanguage(ad.i18n);

            // Nothing happens when no language entry matches or its URL is empty.
            if (byLang != null && !TextUtils.isEmpty(byLang.url)) {
                Uri urlResource = Uri.parse(byLang.url);
                Map<String, HtmlActivity.Style> sentInUriActions = HtmlActivity.getUriActions();
                if (sentInUriActions.containsKey(urlResource.getHost())) {
                    String path = urlResource.getPath();
                    HtmlActivity.start(context, "", TextUtils.isEmpty(path) ? "" : path.substring(1), sentInUriActions.get(urlResource.getHost()), tourId, null);
                } else {
                    InAppBrowser.start(context, byLang.url);
                }
            }
        }
    }

    /**
     * Starts empty, so views built with the one- or two-argument constructors look up theme
     * entries under an empty screen name.
     */
    private String           themeScreen = "";
    private ThemedTextView   label;
    private AutourFileImageView imageView;
    private AMAdModel        ad;
    private LinearLayout     adViewContainer;
    private Long             tourId = null;
}
