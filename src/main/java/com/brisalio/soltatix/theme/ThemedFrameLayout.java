/*
 * Provides a FrameLayout themed through a background-only themer, and that themer is reused by the
 * linear and relative layout variants. Settings come from XML attributes or constructor arguments.
 * When the base themer does not handle the background, the themable's "default" image becomes the
 * background resource, and the padding can be kept as it was.
 */
package com.brisalio.soltatix.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.soltatix.R;

public class ThemedFrameLayout extends FrameLayout implements IThemedView {

    /**
     * Themer that applies only a background, shared by several layout classes.
     */
    public static class BackgroundThemer extends ViewThemer<View> {

        public BackgroundThemer(View view, boolean propagateBackground, boolean ignoreBackgroundPadding) {
            super(view, propagateBackground, ignoreBackgroundPadding);
        }

        public BackgroundThemer(View view, boolean propagateBackground) {
            super(view, propagateBackground);
        }

        @Override
        protected void updateView(Theme.Themable theme) {
            super.updateView(theme);
            // Applies only when background handling by the base themer is off; otherwise the base
            // class has already set the background.
            if (!includeBackground && this.theme != null) {
                Integer backgroundId = this.theme.image.get();
                if (backgroundId != null) {
                    int top = 0;
                    int left = 0;
                    int bottom = 0;
                    int right = 0;
                    // Setting a background resource can replace the view's padding with the
                    // drawable's own padding, so the current values are saved first when that
                    // padding must be ignored.
                    if(ignoreBackgroundPadding) {
                        top = view.getPaddingTop();
                        left = view.getPaddingStart();
                        bottom = view.getPaddingBottom();
                        right = view.getPaddingEnd();
                    }

                    view.setBackgroundResource(backgroundId);

                    if(ignoreBackgroundPadding) {
                        // Restores the saved start, top, end and bottom values. Left and right
                        // here hold start and end, which matches setPaddingRelative.
                        view.setPaddingRelative(left, top, right, bottom);
                    }
                }
            }
        }
    }


    private ViewThemer<?> themer;

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }

    public ThemedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedFrameLayout);
        // By default backgrounds are themed and the background drawable's padding is not ignored.
        themer = new BackgroundThemer(this,
                a.getBoolean(R.styleable.ThemedFrameLayout_themable_background,
                        true),
                a.getBoolean(R.styleable.ThemedFrameLayout_themable_ignore_background_padding,
                        false)
        ).setThemable(
                a.getString(R.styleable.ThemedFrameLayout_themable_screen),
                a.getString(R.styleable.ThemedFrameLayout_themable_id)
        );
        a.recycle();
    }

    public ThemedFrameLayout(Context context, String theme_screen, String theme_id, boolean propagateBackground, boolean ignoreBackgroundPadding) {
        super(context);
        themer = new BackgroundThemer(this, propagateBackground, ignoreBackgroundPadding).setThemable(theme_screen, theme_id);
    }
}
