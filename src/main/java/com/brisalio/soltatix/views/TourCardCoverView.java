/*
 * Builds one card on the home screen, for either a home item (tour, stop, link or advertisement)
 * or a standalone ad model, and opens the matching screen when an item card is tapped. Each
 * constructor stores its model, then calls initLayout to inflate the layout and read the
 * configured card type, then updateLayout to fill the card. The card type is read once and shared
 * by every later step: it drives the outer padding, banner placement and colour, which download
 * container is used, and image sizing. When neither model is given, updateLayout does nothing, so
 * the card stays empty and has no click listener.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.HtmlActivity;
import com.brisalio.soltatix.activity.InAppBrowser;
import com.brisalio.soltatix.activity.QuizActivity;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMHomeModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.AutourFileImageView;

/**
 * The view used in the home screen to display the home item cards.
 */
public class TourCardCoverView extends FrameLayout implements View.OnClickListener {

    final static boolean debugColors = false;

    /**
     * Card style read from configuration in initLayout; every layout step switches on it, so it
     * must be set before updateLayout runs.
     */
    private AMConfig.TourCardTypes tourCardType;

    /**
     * At most one of item and ad is set, by the constructor used; updateLayout checks ad first.
     */
    private AMHomeModel.AMHomeItem item = null;
    private AMAdModel ad = null;
    /**
     * Filled from the item in updateLayout, so both stay null for ad cards and for cards with no
     * model.
     */
    private Tour tour = null;
    private Stop stop = null;
    private LinearLayout banner;
    private ThemedTextView title;
    private ThemedTextView subtitle;
    private ThemedTextView advertisementTitle;
    private AutourFileImageView coverImage;
    private FrameLayout coverImageContainer;

    public TourCardCoverView(Context context) {
        super(context);
        initLayout();
        updateLayout();
    }

    /**
     * Builds a card for a home item, with a click listener that opens its target.
     */
    public TourCardCoverView(Context context, AMHomeModel.AMHomeItem item) {
        super(context);
        this.item = item;
        initLayout();
        updateLayout();
    }

    /**
     * Builds a card for an ad model; this card gets no click listener.
     */
    public TourCardCoverView(Context context, AMAdModel ad) {
        super(context);
        this.ad = ad;
        initLayout();
        updateLayout();
    }

    /**
     * Must run before updateLayout, because every update step reads tourCardType and the views
     * looked up here.
     */
    private void initLayout() {
        inflate(getContext(), R.layout.tour_card_cover_view, this);
        tourCardType = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());

        banner            = (LinearLayout)     findViewById(R.id.banner);
        title             = (ThemedTextView) findViewById(R.id.title);
        subtitle          = (ThemedTextView) findViewById(R.id.subtitle);
        advertisementTitle= (ThemedTextView) findViewById(R.id.advertisementTitle);
    }

    /**
     * The ad path skips the text and banner setup, because those steps return early when item is
     * null. The item path sets tour and stop before updateImage and updateText, which read them.
     */
    private void updateLayout() {
        if (ad!=null) {
            setClipToPadding(false);
            // Attaches the model to the tag view so code elsewhere can find which model this card
            // shows.
            findViewById(R.id.tag).setTag(ad);

            updateImage();
            updateOuterPadding();
            updateDebugColors();
        } else if (item!=null) {
            tour = item.getTour();
            stop = item.getStop();
            setClipToPadding(false);
            findViewById(R.id.tag).setTag(item);

            updateImage();
            updateText();
            updateOuterPadding();
            updateBannerLayout();
            updateDebugColors();

            // Only item cards react to taps; onClick also returns at once when item is null.
            setOnClickListener(this);
        }
    }

    /**
     * Builds a half-transparent random light colour: the alpha is 0x7f, and each RGB channel is
     * 127 plus a value from 0 to 127, so it falls between 127 and 254.
     */
    private int debugColor() {
        return (0x7f000000 | ((int)(Math.random()*128)+127 << 16) | ((int)(Math.random()*128)+127 << 8) | ((int)(Math.random()*128)+127));
    }

    /**
     * Sets the padding of the inner wrapper from dimension resources for the card type.
     * getDimension returns a float, so the cast truncates it to whole pixels.
     */
    private void updateOuterPadding() {
        int up=0, bottom=0, border=0;

        switch (tourCardType) {
            case POSTER_WITH_BANNER:
                up     = (int) getResources().getDimension(R.dimen.tour_card_poster_with_banner_up_margin);
                bottom = (int) getResources().getDimension(R.dimen.tour_card_poster_with_banner_bottom_margin);
                border = (int) getResources().getDimension(R.dimen.tour_card_poster_with_banner_right_left_margin);
                break;

            case POSTER_WITHOUT_BANNER:
                up     = (int) getResources().getDimension(R.dimen.tour_card_poster_without_banner_up_margin);
                bottom = (int) getResources().getDimension(R.dimen.tour_card_poster_without_banner_bottom_margin);
                border = (int) getResources().getDimension(R.dimen.tour_card_poster_without_banner_right_left_margin);
                break;

            case FULL_SCREEN:
            case FULL_SCREEN_WITH_BANNER:

                // In the full-screen styles only advertisement cards (an ad model or an
                // Advertisement item) get insets; every other card is drawn edge to edge with zero
                // padding.
                up     = (ad!=null || (item!=null && item.getType().equals(AMHomeModel.Type.Advertisement))) ? (int) getResources().getDimension(R.dimen.tour_card_full_screen_advertisement_up_margin) : 0;
                bottom    = (ad!=null || (item!=null && item.getType().equals(AMHomeModel.Type.Advertisement))) ? (int) getResources().getDimension(R.dimen.tour_card_full_screen_advertisement_bottom_margin) : 0;
                border = (ad!=null || (item!=null && item.getType().equals(AMHomeModel.Type.Advertisement))) ? (int) getResources().getDimension(R.dimen.tour_card_full_screen_advertisement_right_left_margin) : 0;
                break;
        }

        findViewById(R.id.paddingWrapper).setPaddingRelative(border, up, border, bottom);
    }

    /**
     * Sizes and places the banner inside its RelativeLayout parent. By default it is centred and
     * uses the standard banner height.
     */
    private void updateBannerLayout() {
        if (item==null)return;
        updateBannerBackgroundColor();

        // Set layout params
        RelativeLayout.LayoutParams  bannerLayoutParams;

        // Holds a dimension resource id, not pixels; it is turned into pixels only when the layout
        // params are built.
        int height = R.dimen.cover_flow_banner_height;
        int align  = RelativeLayout.CENTER_IN_PARENT;

        switch (tourCardType) {
            case POSTER_WITH_BANNER:
                align  = RelativeLayout.ALIGN_PARENT_BOTTOM;
                // Casts the context to HomeActivity, so cards of this type must be created in that
                // activity or a ClassCastException is thrown. Font sizes other than LARGE and
                // MEDIUM keep the default height.
                switch (((HomeActivity)getContext()).getFontSize()) {
                    case LARGE:     height = R.dimen.cover_flow_banner_height_large_font;   break;
                    case MEDIUM:    height = R.dimen.cover_flow_banner_height_medium_font;  break;
                    default: break;
                }
                break;
        }
        bannerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(height));
        bannerLayoutParams.addRule(align);
        banner.setLayoutParams(bannerLayoutParams);

        // In this style the subtitle takes only the space it needs, and the text container loses
        // its padding.
        if (tourCardType == AMConfig.TourCardTypes.FULL_SCREEN_WITH_BANNER) {
            // Subtitle container wraps its content instead of taking weighted space
            LinearLayout.LayoutParams subtitleLayoutParams = (LinearLayout.LayoutParams) ((LinearLayout)findViewById(R.id.subtitle_container)).getLayoutParams();
            subtitleLayoutParams.height        = LinearLayout.LayoutParams.WRAP_CONTENT;
            subtitleLayoutParams.weight        = 0;
            findViewById(R.id.text_container).setPaddingRelative(0,0,0,0);

            // Equal-weight side paddings on tablet devices
            if (Platform.isTabletDevice(getContext())) {
                // Weight 1.0 on both spacer views splits the free width equally, which keeps the
                // banner text centred on tablets.
                findViewById(R.id.left_padding_view).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                findViewById(R.id.right_padding_view).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            }
        }
    }

    /**
     * Chooses the banner colour: the tour's colour when there is a tour, otherwise the themed card
     * background. It also hides the banner for styles without one and for advertisement items.
     */
    private void updateBannerBackgroundColor() {
        if (item==null)return;

        Theme.Themable tourItem = AMTheme.getCurrentTheme().getThemable("tour_list","home_item_card");

        int color = (tour != null) ? TourData.tourColorByTour(tour) : tourItem.color.get("background");

        switch (tourCardType) {
            case FULL_SCREEN:
            case POSTER_WITHOUT_BANNER:
                banner.setVisibility(View.GONE);
                break;
            case POSTER_WITH_BANNER:
            case FULL_SCREEN_WITH_BANNER:
            default:
                if (item.getType().equals(AMHomeModel.Type.Advertisement)) {
                    banner.setVisibility(View.GONE);
                } else {
                    // Keeps the RGB of the colour and replaces its alpha. FULL_SCREEN_WITH_BANNER
                    // uses 0xf2, about 95% opacity, and other styles are fully opaque; for example
                    // 0x80123456 becomes 0xf2123456.
                    color = (color & 0xffffff) | (tourCardType == AMConfig.TourCardTypes.FULL_SCREEN_WITH_BANNER ? 0xf2000000: 0xff000000);
                    banner.setBackgroundColor(color);
                }
        }

        // Very dark colours get a fixed grey subtitle text colour
        if (((float)(color&0x000000ff))            / 255f  < 0.2f  &&
            ((float)((color&0x0000ff00)      >>8))  / 255f  < 0.2f  &&
            ((float)((color&0x00ff0000)      >>16)) / 255f  < 0.2f    ) {
            // The dark test needs every channel below 0.2 of 255, so each must be 50 or less. For
            // example 0x1e1e1e, with 30 per channel, gets the grey subtitle. The test runs on the
            // computed colour even when the banner was hidden.
            subtitle.setTextColor(0xff4c4c4c);
        }
    }

    /**
     * Fills the title and subtitle and adds a download indicator for tour and stop cards. Text set
     * on the home item takes priority over the tour or stop's own language text.
     */
    private void updateText () {
        if (item==null)return;

        ViewGroup buttonContainer  = (ViewGroup) findViewById(R.id.buttonContainer);

        switch (tourCardType) {
            case FULL_SCREEN_WITH_BANNER:
            case FULL_SCREEN:
                findViewById(R.id.fullscreen_download_container).setVisibility(View.VISIBLE);
                // Full-screen styles put the download indicator in the full-screen container when
                // the layout has one, and fall back to the default button container otherwise.
                buttonContainer = ((ViewGroup)findViewById(R.id.fullscreenButtonContainer)!=null) ? (ViewGroup)findViewById(R.id.fullscreenButtonContainer) : buttonContainer;
                break;
            case POSTER_WITH_BANNER:
            case POSTER_WITHOUT_BANNER:
        }

        switch (item.getType()) {
            case Tour:
                // A tour item without a tour falls through to the Stop case. If it has no stop
                // either, it ends in the link case and shows only the item's own text.
                if (tour!=null ) {
                    Tour.TourByLanguage tourByLanguage = tour.byLanguage();

                    title.setText(
                            item.byLanguage().getTitle() != null ? StringUtils.stringWithDirectionalMark(item.byLanguage().getTitle())
                                    : (tourByLanguage != null ? StringUtils.stringWithDirectionalMark(tourByLanguage.title) : null));
                    // Content descriptions use the raw text without the directional mark that the
                    // displayed text gets.
                    title.setContentDescription(item.byLanguage().getTitle() != null ? item.byLanguage().getTitle() : (tourByLanguage != null ? tourByLanguage.title : null));

                    subtitle.setText(
                            item.byLanguage().getSubtitle() != null ? StringUtils.stringWithDirectionalMark(item.byLanguage().getSubtitle())
                                    : (tourByLanguage != null ? StringUtils.stringWithDirectionalMark(tourByLanguage.subtitle) : null));
                    subtitle.setContentDescription(item.byLanguage().getSubtitle() != null ? item.byLanguage().getSubtitle() : (tourByLanguage != null ? tourByLanguage.subtitle : null));

                    // The indicator is added for every tour card but hidden once the tour is
                    // available, so it shows only while the tour still needs downloading.
                    TourDownloadIndicatorWithLabel tourItemView = new TourDownloadIndicatorWithLabel(getContext(), tour, "tour_list", false, true, TourDownloadIndicatorWithLabel.Type.TYPE_CARD);
                    tourItemView.setVisibility(TourData.isTourAvailable(tour) ? View.GONE : View.VISIBLE);

                    buttonContainer.addView(tourItemView);
                    break;
                }
                // Without a tour, fall through to the stop and link handling

            case Stop:
                if (stop!=null) {
                    // A stop with no parent tour uses the generic card theme ids.
                    if (tour==null){
                        title.getThemer().setId("home_item_title_card");
                        subtitle.getThemer().setId("home_item_subtitle_card");
                    }
                    Stop.StopByLanguage stopByLanguage = stop.byLanguage();
                    title.setText(
                            item.byLanguage().getTitle() != null ? StringUtils.stringWithDirectionalMark(item.byLanguage().getTitle())
                                    : (stopByLanguage != null ? StringUtils.stringWithDirectionalMark(stopByLanguage.title) : null));
                    title.setContentDescription(item.byLanguage().getTitle() != null ? item.byLanguage().getTitle() : (stopByLanguage != null ? stopByLanguage.title : null));

                    subtitle.setText(item.byLanguage().getSubtitle() != null ? StringUtils.stringWithDirectionalMark(item.byLanguage().getSubtitle())
                            : (stopByLanguage != null ? StringUtils.stringWithDirectionalMark(stopByLanguage.subtitle) : null));
                    subtitle.setContentDescription(item.byLanguage().getSubtitle() != null ? item.byLanguage().getSubtitle() : (stopByLanguage != null ? stopByLanguage.subtitle : null));
                    // The download indicator follows the parent tour, so a stop without a tour
                    // gets none.
                    if (tour!=null) {
                        TourDownloadIndicatorWithLabel stopItemView = new TourDownloadIndicatorWithLabel(getContext(), tour, "tour_list", false, true, TourDownloadIndicatorWithLabel.Type.TYPE_CARD);
                        stopItemView.setVisibility(TourData.isTourAvailable(tour) ? View.GONE : View.VISIBLE);

                        buttonContainer.addView(stopItemView);
                    }
                    break;
                }
                // Without a stop, fall through to the link handling
            case InternalLink:
            case ExternalLink:
                title.getThemer().setId("home_item_title_card");
                subtitle.getThemer().setId("home_item_subtitle_card");

                title.setText(
                        item.byLanguage().getTitle() != null ? StringUtils.stringWithDirectionalMark(item.byLanguage().getTitle()) : null);
                title.setContentDescription(item.byLanguage().getTitle());

                subtitle.setText(item.byLanguage().getSubtitle() != null ? StringUtils.stringWithDirectionalMark(item.byLanguage().getSubtitle()) : null);
                subtitle.setContentDescription(item.byLanguage().getSubtitle());
                break;

            case Advertisement:
                // Advertisement cards hide the normal text block and show only the advertisement
                // title.
                advertisementTitle.setVisibility(VISIBLE);
                findViewById(R.id.text_container).setVisibility(GONE);
        }
        // An empty or null subtitle hides both the subtitle and its padding view, so no blank gap
        // is left.
        subtitle.setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.subtitle_padding_view).setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the cover image for the card. The item path reads item directly, so it relies on
     * updateLayout calling it only when ad or item is set.
     */
    private void updateImage () {
        Theme.Themable placeHolderColor = AMTheme.getCurrentTheme().getThemable("tour_list", "tour_image_placeholder");

        coverImage          = (AutourFileImageView)findViewById(R.id.coverImage);
        coverImageContainer = (FrameLayout)findViewById(R.id.coverImageContainer);

        if (ad!=null) {
            coverImage.setVisibility(GONE);

            // add adView
            coverImageContainer.addView(new AdView(getContext(), ad, AMAdModel.Place.HOME, "tour_list", null));

        } else {
            // Image set on the home item; when present it takes priority over the tour or stop's
            // own image in every branch below.
            Long imageId   = item.byLanguage().getImageId();

            switch (item.getType()) {

                case Advertisement:
                    // Falls through to the link handling, so advertisement images load the same
                    // way but scale without cropping.
                    coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);    // Advertisement images are not cropped
                case ExternalLink:
                case InternalLink:
                    if (imageId != null) {
                        coverImage.setFile(Datastore.get_file(imageId));
                    } else {
                        coverImage.setBackgroundColor(placeHolderColor.color.get());
                    }
                    break;
                case Tour:
                    // Clears any earlier drawable before the new file or the placeholder colour is
                    // applied.
                    coverImage.setImageDrawable(null);

                    // A tour imageId of 0 means the tour has no image. For example, a null item
                    // image and tour.imageId 42 load file 42; both missing gives the themed
                    // placeholder colour.
                    if (imageId!=null || (tour!=null && tour.imageId!=0)) {
                        coverImage.setFile(Datastore.get_file(imageId != null ? imageId : tour.imageId));
                    } else {
                        coverImage.setBackgroundColor(placeHolderColor.color.get());
                    }
                    break;
                case Stop:
                    coverImage.setImageDrawable(null);

                    long first_image_id;
                    // The helper result 0 is treated as no stop image, the same way the tour case
                    // treats 0.
                    first_image_id = StopGridView.getFirstAvilableImageIdForStop(stop);

                    if (imageId!=null || first_image_id!=0L) {
                        coverImage.setFile(Datastore.get_file(imageId != null ? imageId : first_image_id));
                    } else {
                        coverImage.setBackgroundColor(placeHolderColor.color.get());
                    }
            }
        }

        // Runs after the image is chosen, because the poster sizing depends on whether an image
        // exists.
        updateImageLayout();
    }

    /**
     * Only the POSTER_WITHOUT_BANNER style changes sizes here; every other style keeps the sizes
     * from the layout.
     */
    private void updateImageLayout() {
        switch (tourCardType) {
            case POSTER_WITHOUT_BANNER:
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coverImageContainer.getLayoutParams();

                // Set default layout params
                params.width  = FrameLayout.LayoutParams.WRAP_CONTENT;
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;

                // An advertisement card fits the ad to match parent
                if (ad!=null) {
                    // The ad view fills the whole card, anchored top-right.
                    params.width  = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.gravity = Gravity.TOP|Gravity.RIGHT;
                } else if (item.getType().equals(AMHomeModel.Type.Tour)) {

                    // In Tour card size of image depends on if we have the image or not, so set up layout params in case if we have it
                    if (item.byLanguage().getImageId()!=null || (tour!=null && tour.imageId!=0)) {
                        // With an image, the container wraps the image, and FIT_CENTER keeps the
                        // whole image visible at its natural proportions.
                        coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // Coverimage parameters also change
                        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
                        imageParams.width  = FrameLayout.LayoutParams.WRAP_CONTENT;
                        imageParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                        coverImage.setLayoutParams(imageParams);
                    } else {            // If no available image - display it in full size

                        // With no image, the container fills the card so the placeholder colour
                        // covers it.
                        params.width  = FrameLayout.LayoutParams.MATCH_PARENT;
                        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                        params.gravity = Gravity.TOP|Gravity.RIGHT;
                    }
                } else {
                    //For the rest of cards change layout params in case if there is no available image
                    if (item.byLanguage().getImageId()==null) {
                        params.width  = FrameLayout.LayoutParams.MATCH_PARENT;
                        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    }
                }

                coverImageContainer.setLayoutParams(params);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (item==null)return;

        Tour tour = item.getTour();
        Stop stop = item.getStop();

        switch (item.getType()) {
            case Tour:
                if (tour==null)break;
                // The download set fetched here is not used in the Tour case; it is the same
                // variable the Stop case uses.
                DownloadSet set = AutourApp.getTourDownloader().getDownloadSet(tour.uid,Datastore.get_language());
                Intent intent = new Intent();


                // Tour routing: an unavailable tour always opens the intro. An available tour with
                // exactly one item opens the quiz only when it has no stops and a positive quiz
                // id. With several items it opens the intro. With zero items it opens the tour
                // screen when there are stops, and the intro otherwise. For example, an available
                // tour with one item, no stops and quiz id 7 opens QuizActivity with quiz_id 7.
                if (TourData.isTourAvailable(tour)) {
                    if (TourData.getNumberOfItems(tour.uid) != 0) {
                        if (TourData.getNumberOfItems(tour.uid) == 1) {
                            long quizId = TourData.getFirstQuizId(tour.uid);
                            intent.setClass(getContext(), (TourData.getTourStopID(tour).size() == 0 && quizId>0) ? QuizActivity.class : TourIntroActivity.class);
                            // The quiz id is passed and stored as current even when the intro is
                            // chosen.
                            intent.putExtra("quiz_id", quizId);
                            TourData.setCurrentQuiz(quizId);
                        } else {
                            intent.setClass(getContext(), TourIntroActivity.class);
                        }
                    } else {
                        intent.setClass(getContext(), (TourData.getTourStopID(tour).size() == 0) ? TourIntroActivity.class : TourActivity.class);
                    }
                } else{
                    intent.setClass(getContext(), TourIntroActivity.class);
                }
                intent.putExtra("tourid", tour.uid);

                // Available tours start normally. Unavailable ones start for result with the tour
                // intro's download request code so the home screen can react after the intro or
                // download.
                if (TourData.isTourAvailable(tour)) {
                    getContext().startActivity(intent);
                } else {
                    ((Activity)getContext()).startActivityForResult(intent, TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE);
                }
                break;
            case Stop:
                // Defaults to going to the stop. It becomes false only when the parent tour has a
                // download set that is not complete, which sends the user to the intro. Intro mode
                // is reached only when tour is set, so tour.uid below is safe.
                boolean tourIntro = true;
                if (tour!=null) {
                    set = AutourApp.getTourDownloader().getDownloadSet(tour.uid,Datastore.get_language());
                    if (set!=null) tourIntro = set.isDownloadComplete(); // If download is running - go to the intro instead of stop
                }

                if (!tourIntro) {
                    // Go to intro
                    Intent intro = new Intent(getContext(), TourIntroActivity.class);
                    intro.putExtra("tourid", tour.uid);
                    ((Activity) getContext()).startActivityForResult(intro, TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE);
                } else if (stop!=null) {
                    // Goto the stop
                    HomeActivity.goToStop(getContext(), stop.uid, (tour != null) ? tour.uid : null);
                }
                break;
            case InternalLink:
            case ExternalLink:
            case Advertisement:
                // An external URL takes priority over internal HTML; when both are missing,
                // nothing opens.
                String url = item.byLanguage().getExternalUrl();
                VersionedModel internalHtmlFile = item.byLanguage().getInternalHtml();

                if (!TextUtils.isEmpty(url)) {
                    InAppBrowser.start(getContext(), url);
                } else if (internalHtmlFile!=null) {
                    // The title is passed through Html.fromHtml to remove markup before it is used
                    // as the page title; a null title becomes an empty string.
                    HtmlActivity.start(getContext(),
                            Html.fromHtml(item.byLanguage().getTitle() != null ? item.byLanguage().getTitle() : "").toString(),
                            internalHtmlFile.name,
                            item.getStyle(),
                            tour!=null ? tour.uid : null,
                            stop != null ? stop.uid : null);
                }
            default:

        }
    }

    private void updateDebugColors () {
    }
}
