/*
 * Draws a map pin whose look is derived entirely from its public fields: the caller sets text,
 * icon id, viewed, color, trigger state, cluster, downloaded and ad, then calls update.
 * getAppearance reduces these fields to a single Appearance, and update maps that value to shadow,
 * icon, icon-background and overlay drawables. Update then either shows a fixed overlay image or
 * sizes a custom icon (a stored file or a download glyph) within the shadow's bounds. The label's
 * visibility, theme id and fallback color come from the same fields.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Platform;

public class MapPinView extends FrameLayout {
    public static enum TriggerState {
        NOT_TRIGGERED, TRIGGERED, FRONT_TRIGGERED
    }

    protected static enum Appearance {
        SMALL, LARGE, SMALL_VIEWED, LARGE_VIEWED, MULTI, MULTI_VIEWED, TRIGGERED, FRONT_TRIGGERED, MULTI_TRIGGERED, MULTI_FRONT_TRIGGERED, AD
    }
    public String text;
    /**
     * Zero means no custom icon; a non-zero id refers to a stored file to draw on the pin.
     */
    public long annotationIconId = 0;
    public boolean viewed;
    /**
     * Multiplied onto the icon image in update, which tints the pin.
     */
    public int color;
    public TriggerState triggered;
    public boolean cluster;
    public boolean downloaded = true;
    public boolean ad = false;

    public MapPinView(Context context) {
        super(context);
        init();
    }
    public MapPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.map_annotation, this);
        // Every pin starts untriggered until the caller changes the state.
        triggered = TriggerState.NOT_TRIGGERED;
    }

    /**
     * Precedence runs: trigger state, then cluster, then ad, then size. A pin is small only with
     * no text, no icon and downloaded content. For example, a viewed cluster in the TRIGGERED
     * state yields MULTI_TRIGGERED, and the viewed flag is ignored.
     */
    protected Appearance getAppearance() {
        if (triggered == TriggerState.FRONT_TRIGGERED)
            return cluster ? Appearance.MULTI_FRONT_TRIGGERED : Appearance.FRONT_TRIGGERED;
        else if (triggered == TriggerState.TRIGGERED)
            return cluster ? Appearance.MULTI_TRIGGERED : Appearance.TRIGGERED;
        else if (cluster)
            return viewed ? Appearance.MULTI_VIEWED : Appearance.MULTI;
        else if(ad)
            return Appearance.AD;
        else if (TextUtils.isEmpty(text) && annotationIconId == 0 && downloaded)
            return viewed ? Appearance.SMALL_VIEWED : Appearance.SMALL;
        else
            return viewed ? Appearance.LARGE_VIEWED : Appearance.LARGE;
    }

    public void update() {
        int resShadow = 0;
        int resIcon = 0;
        int resIconBackground = 0;
        int resOverlay = 0;
        int resOverlayIcon = 0;
        // The label is hidden when there is no text, when front-triggered, for a non-cluster pin
        // with a custom icon, or for a non-cluster pin that is not downloaded.
        boolean labelHidden = TextUtils.isEmpty(text) || (triggered == TriggerState.FRONT_TRIGGERED) || (annotationIconId != 0 && !cluster) || (!downloaded && !cluster);
        // White is used only for untriggered single pins, dark gray otherwise. It is applied at
        // the end only when the theme supplies no label color.
        int colorLabel = (!cluster && triggered == TriggerState.NOT_TRIGGERED) ?  Color.WHITE : Color.DKGRAY;

        Appearance appearance = getAppearance();
        // The viewed variants share a case with their base variants and choose the icon through
        // the viewed flag. AD sets only the overlay, so its shadow and icon resources stay 0.
        switch (appearance) {
            case SMALL:
            case SMALL_VIEWED:
                resShadow = R.drawable.map_annotation_small_shadow;
                resIcon = viewed ? R.drawable.map_annotation_small_viewed : R.drawable.map_annotation_small;
                break;
            case LARGE:
            case LARGE_VIEWED:
                resShadow = R.drawable.map_annotation_large_shadow;
                resIcon = viewed ? R.drawable.map_annotation_large_viewed : R.drawable.map_annotation_large;
                break;
            case MULTI:
            case MULTI_VIEWED:
                resShadow = R.drawable.map_annotation_multi_shadow;
                resIcon = viewed ? R.drawable.map_annotation_multi_viewed : R.drawable.map_annotation_multi;
                resOverlay = R.drawable.map_annotation_multi_circle;
                break;
            case TRIGGERED:
            case FRONT_TRIGGERED:
                resShadow = R.drawable.map_annotation_large_shadow;
                resIconBackground = R.drawable.map_annotation_current;
                resIcon = (triggered == TriggerState.FRONT_TRIGGERED) ? R.drawable.map_annotation_current_stroke_icon : R.drawable.map_annotation_current_stroke;
                break;
            case MULTI_TRIGGERED:
            case MULTI_FRONT_TRIGGERED:
                resShadow = R.drawable.map_annotation_multi_shadow;
                resIconBackground = R.drawable.map_annotation_multi_current;
                resIcon = R.drawable.map_annotation_multi_current_stroke;
                // Only a front-triggered cluster adds the centre icon overlay.
                if (triggered == TriggerState.FRONT_TRIGGERED) resOverlay = R.drawable.map_annotation_multi_current_icon;
                break;
            case AD:
                resOverlay = R.drawable.map_pin_ad;
        }

        ImageView shadow = (ImageView) findViewById(R.id.annotation_shadow);
        ImageView icon = (ImageView) findViewById(R.id.annotation_icon);
        ImageView overlay = (ImageView) findViewById(R.id.annotation_overlay);
        ImageView overlayIcon = (ImageView) findViewById(R.id.annotation_overlay_icon);
        ThemedTextView label = (ThemedTextView) findViewById(R.id.annotation_label);

        // The fixed overlay path is used for clusters and for downloaded pins without a usable
        // icon file. Non-cluster pins that are not downloaded, or that have a stored icon file,
        // take the custom icon path.
        if (cluster
                || (downloaded && (annotationIconId == 0 || Datastore.getFile(annotationIconId) == null))
        ) {
            overlayIcon.setVisibility(GONE);
            overlay.setVisibility(VISIBLE);
            overlay.setImageResource(resOverlay);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlayIcon.getLayoutParams();
            final int maxIconTopMargin = 7;
            // The shadow drawable's intrinsic size sets the box the custom icon must fit into.
            int maxIconPxWidth = getResources().getDrawable(resShadow).getIntrinsicWidth();
            int maxIconPxHeight = getResources().getDrawable(resShadow).getIntrinsicHeight();
            int iconPxWidth;
            int iconPxHeight;
            if (!downloaded) {
                resOverlayIcon = R.drawable.download_med;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the glyph's dimensions without allocating a
                // bitmap; those dimensions are then clamped to 16 dp.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), resOverlayIcon, options);
                overlayIcon.setImageResource(resOverlayIcon);
                iconPxWidth = Math.min(options.outWidth, Platform.pxFromDp(16, getContext()));
                iconPxHeight = Math.min(options.outHeight, Platform.pxFromDp(16, getContext()));
            } else {
                Bitmap bmIcon = BitmapFactory.decodeFile(Datastore.getFile(annotationIconId).getAbsolutePath());
                overlayIcon.setImageBitmap(bmIcon);
                // Half the bitmap's pixel size is treated as dp and converted to pixels. A failed
                // decode gives a 0 size.
                iconPxWidth = bmIcon == null ? 0 : Platform.pxFromDp(bmIcon.getWidth()/2, getContext());
                iconPxHeight = bmIcon == null ? 0 : Platform.pxFromDp(bmIcon.getHeight()/2, getContext());
            }

            // The width is clamped to the shadow width; the height is not clamped.
            lp.width = iconPxWidth > maxIconPxWidth ? maxIconPxWidth : iconPxWidth;
            lp.height = iconPxHeight;
            lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
            // Centres the icon vertically in the shadow, then lifts it by 7 dp. For example, a 100
            // px shadow with a 40 px icon at 2x density gives (100-40)/2 - 14 = 16 px.
            lp.topMargin = (maxIconPxHeight - iconPxHeight)/2 + (-Platform.pxFromDp(maxIconTopMargin,getContext()));
            overlay.setVisibility(GONE);
            overlayIcon.setLayoutParams(lp);
            overlayIcon.setVisibility(VISIBLE);
        }
        shadow.setImageResource(resShadow);
        icon.setBackgroundResource(resIconBackground);
        icon.setImageResource(resIcon);
        icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        label.setText(text);
        label.setVisibility(labelHidden ? GONE : VISIBLE);
        // The theme id is set only while the label is visible, so cluster and single pins can be
        // themed separately.
        if (!labelHidden)
            label.getThemer().setId(cluster ? "map_cluster_pin" : "map_pin");

        //Apply font color
        if (label.getThemeColor() == null)
            label.setTextColor(colorLabel);
    }
}
