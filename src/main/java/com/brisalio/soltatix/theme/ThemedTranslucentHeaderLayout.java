/*
 * Gives a translucent header layout the same background theming as ThemedFrameLayout by wrapping
 * it in ThemedFrameLayout.BackgroundThemer. The themer is set up either from layout attributes or
 * from constructor arguments. It is kept for getThemer, through which theme code reaches this view
 * when it applies a screen to a view tree.
 */
package com.brisalio.soltatix.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.brisalio.soltatix.R;
import com.brisalio.widget.TranslucentHeaderLayout;

/**
 * Translucent header layout whose background comes from its themable, as ThemedFrameLayout's does.
 */
public class ThemedTranslucentHeaderLayout extends TranslucentHeaderLayout implements IThemedView {

    /**
     * Assigned by both constructors to the configured BackgroundThemer returned by setThemable.
     */
    private ViewThemer<?> themer;

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }

    public ThemedTranslucentHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read once to build the themer and recycled right after.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedTranslucentHeaderLayout);
        // Defaults match ThemedFrameLayout.
        themer = new ThemedFrameLayout.BackgroundThemer(this,
                a.getBoolean(R.styleable.ThemedTranslucentHeaderLayout_themable_background,
                        true),
                a.getBoolean(R.styleable.ThemedTranslucentHeaderLayout_themable_ignore_background_padding,
                        false)
        ).setThemable(
                a.getString(R.styleable.ThemedTranslucentHeaderLayout_themable_screen),
                a.getString(R.styleable.ThemedTranslucentHeaderLayout_themable_id)
        );
        a.recycle();
    }

    /**
     * For headers built in code: the caller passes both flags. When inflated from a layout, the
     * flags otherwise default to true (themed background) and false (background padding kept).
     */
    public ThemedTranslucentHeaderLayout(Context context, String theme_screen, String theme_id, boolean propagateBackground, boolean ignoreBackgroundPadding) {
        super(context);
        themer = new ThemedFrameLayout.BackgroundThemer(this, propagateBackground, ignoreBackgroundPadding).setThemable(theme_screen, theme_id);
    }
}
