/*
 * Provides a RelativeLayout themed by the shared background themer from the themed frame layout.
 * Its settings come from XML attributes, or from the constructor that takes a screen, an id,
 * propagation and the padding flag.
 */
package com.brisalio.soltatix.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brisalio.soltatix.R;

public class ThemedRelativeLayout extends RelativeLayout implements IThemedView {

    private ViewThemer<?> themer;

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }

    public ThemedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedRelativeLayout);
        // Unset attributes fall back to theming the background and keeping the drawable's own
        // padding.
        themer = new ThemedFrameLayout.BackgroundThemer(this,
                a.getBoolean(R.styleable.ThemedRelativeLayout_themable_background,
                        true),
                a.getBoolean(R.styleable.ThemedRelativeLayout_themable_ignore_background_padding,
                        false)
        ).setThemable(
                a.getString(R.styleable.ThemedRelativeLayout_themable_screen),
                a.getString(R.styleable.ThemedRelativeLayout_themable_id)
        );
        // Styled attributes must be recycled after reading; the themer keeps only the values it
        // needs.
        a.recycle();
    }

    public ThemedRelativeLayout(Context context, String theme_screen, String theme_id, boolean propagateBackground, boolean ignoreBackgroundPadding) {
        super(context);
        // This constructor builds the same themer from explicit arguments, with no attribute
        // defaults.
        themer = new ThemedFrameLayout.BackgroundThemer(this, propagateBackground, ignoreBackgroundPadding).setThemable(theme_screen, theme_id);
    }
}
