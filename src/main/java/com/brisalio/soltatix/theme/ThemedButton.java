/*
 * Makes a Button that is themed through a ThemedTextView.TextThemer, built either from layout
 * attributes or from explicit screen, id and background arguments. The themer it keeps is what
 * getThemer hands to the theme code that walks a view tree.
 */
package com.brisalio.soltatix.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.brisalio.soltatix.R;
import com.brisalio.widget.TristanButton;

/**
 * Button styled by its themable like a ThemedTextView.
 */
public class ThemedButton extends TristanButton implements IThemedView {

    /**
     * Assigned by both constructors to the themer that setThemable returns.
     */
    private ViewThemer<Button> themer;

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }

    public ThemedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read once to build the themer and then recycled.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedButton);
        // The background is themed by default; screen and id may be absent, giving null.
        themer = new ThemedTextView.TextThemer<Button>(this, a.getBoolean(R.styleable.ThemedButton_themable_background, true)).setThemable(
                a.getString(R.styleable.ThemedButton_themable_screen),
                a.getString(R.styleable.ThemedButton_themable_id)
        );
        a.recycle();
    }

    /**
     * For buttons built in code: the caller picks the background flag.
     */
    public ThemedButton(Context context, String theme_screen, String theme_id, boolean propagateBackground) {
        super(context);
        themer = new ThemedTextView.TextThemer<Button>(this, propagateBackground).setThemable(theme_screen, theme_id);
    }
}
