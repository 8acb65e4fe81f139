/*
 * Provides a LinearLayout themed by the shared background themer from the themed frame layout. Its
 * settings come from XML attributes, or from the constructor that takes a screen, an id,
 * propagation and the padding flag.
 */
package com.brisalio.soltatix.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;

public class ThemedLinearLayout extends LinearLayout implements IThemedView {

    private ViewThemer<?> themer;

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }

    public ThemedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedLinearLayout);
        // Uses the same defaults as the frame layout: the background is themed and the drawable's
        // padding is not ignored.
        themer = new ThemedFrameLayout.BackgroundThemer(this,
                a.getBoolean(R.styleable.ThemedLinearLayout_themable_background,
                        true),
                a.getBoolean(R.styleable.ThemedLinearLayout_themable_ignore_background_padding,
                        false)
        ).setThemable(
                a.getString(R.styleable.ThemedLinearLayout_themable_screen),
                a.getString(R.styleable.ThemedLinearLayout_themable_id)
        );
        // Styled attributes are released once the themer is configured.
        a.recycle();
    }

    public ThemedLinearLayout(Context context, String theme_screen, String theme_id, boolean propagateBackground, boolean ignoreBackgroundPadding) {
        super(context);
        // This constructor builds the same themer from explicit arguments, with no attribute
        // defaults.
        themer = new ThemedFrameLayout.BackgroundThemer(this, propagateBackground, ignoreBackgroundPadding).setThemable(theme_screen, theme_id);
    }
}
