/*
 * Provides a checkable image view whose themer builds a state-list drawable from the themable's
 * image map, with an optional multiply tint. The image keys can be given a prefix at run time
 * through setImageState, which rebuilds the drawable. Helper getters expose the theme's default,
 * tint, background and shadow colours, and each returns null while no themable is resolved.
 */
package com.brisalio.soltatix.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.brisalio.soltatix.R;
import com.brisalio.widget.CheckableImageView;

public class ThemedImageView
        extends CheckableImageView
        implements IThemedView {

    /**
     * Themer that rebuilds the image drawable each time the theme or image state changes.
     */
    public static class ImageThemer extends ViewThemer<ThemedImageView> {

        private String imageState = null;

        public ImageThemer(ThemedImageView view, boolean propgateBackground) {

            super(view, propgateBackground);
        }

        public void setImageState(String imageState) {

            this.imageState = imageState;
            // Setting the state re-runs the theme update at once, so the new images show straight
            // away.
            updateTheme();
        }

        /**
         * For example, with state "muted", key "on" reads "muted_on" and a null key reads "muted".
         * With no state they read "on" and "default".
         */
        private Integer imageId(String key) {
            if (imageState == null) {
                if (key == null) {
                    return theme.image.get();
                } else {
                    return theme.image.get(key);
                }
            } else {
                if (key == null) {
                    return theme.image.get(imageState);
                } else {
                    return theme.image.get(imageState + "_" + key);
                }
            }
        }

        private void addState(StateListDrawable stateList, Integer id, int[] states) {
            // An entry whose id is null is skipped, so themes may leave out any state.
            if (id != null) {
                stateList.addState(
                        states,
                        view.getResources().getDrawable(id)
                );
            }
        }

        /**
         * Entries are added from most to least specific, because a StateListDrawable draws the
         * first match. Checked and pressed comes before checked, and the plain default comes last.
         * The "alt" keys are not prefixed by the image state.
         */
        @Override
        protected void updateView(Theme.Themable theme) {

            if (this.theme != null) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                Integer themeColor = this.theme.color.get("tint");

                addState(stateListDrawable, this.theme.image.get("alt_on"), new int[]{
                        android.R.attr.state_checked,
                        android.R.attr.state_pressed,
                });

                addState(stateListDrawable, this.theme.image.get("alt"), new int[]{
                        android.R.attr.state_checked,
                });

                addState(stateListDrawable, this.theme.image.get("alt"), new int[]{
                        android.R.attr.state_selected,
                });

                addState(stateListDrawable, imageId("on"), new int[]{
                        android.R.attr.state_pressed,
                });

                addState(stateListDrawable, imageId(null), new int[]{});

                if (themeColor != null) {
                    // The MULTIPLY mode scales each image pixel by the tint colour, and it applies
                    // to every state.
                    stateListDrawable.setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
                }

                view.setImageDrawable(stateListDrawable);

            }
            // The base update runs after the drawable is set, and it runs even when no themable
            // was found.
            super.updateView(theme);
        }
    }

    private ImageThemer themer;

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }

    /**
     * Each getter returns null while no themable is resolved, or when its colour key is missing.
     */
    public Integer getThemeColor() {
        return this.themer.getThemable() != null
                ? this.themer.getThemable().color.get()
                : null;
    }

    public Integer getThemeTintColor() {
        return this.themer.getThemable() != null
                ? this.themer.getThemable().color.get("tint")
                : null;
    }

    public Integer getThemeBackgroundColor() {
        return this.themer.getThemable() != null
                ? this.themer.getThemable().color.get("background")
                : null;
    }

    public Integer getThemeShadowColor() {
        return this.themer.getThemable() != null
                ? this.themer.getThemable().color.get("shadow")
                : null;
    }

    public ThemedImageView(Context context, AttributeSet attrs) {

        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedImageView);
        // Background theming defaults to on; the themable is then set in a separate call because
        // the field has the concrete ImageThemer type.
        themer = new ImageThemer(this, a.getBoolean(R.styleable.ThemedImageView_themable_background, true));
        themer.setThemable(
                a.getString(R.styleable.ThemedImageView_themable_screen),
                a.getString(R.styleable.ThemedImageView_themable_id)
        );
        a.recycle();
    }

    public ThemedImageView(Context context, String theme_screen, String theme_id, boolean propagateBackground) {

        super(context);
        themer = new ImageThemer(this, propagateBackground);
        themer.setThemable(theme_screen, theme_id);
    }

    public void setImageState(String imageState) {

        // Delegates to the themer, which rebuilds the drawable for the new prefix.
        themer.setImageState(imageState);
    }
}
