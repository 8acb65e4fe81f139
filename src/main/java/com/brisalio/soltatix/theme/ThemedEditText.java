/*
 * Provides an EditText whose themer reuses the text themer and also applies a "placeholder" colour
 * to the hint. Themable screen, id and background propagation come from XML attributes or
 * constructor arguments. A view with no id never resolves a theme, so it keeps its stock look.
 */
package com.brisalio.soltatix.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.brisalio.soltatix.R;
import com.brisalio.widget.TristanEditText;

public class ThemedEditText extends TristanEditText implements IThemedView {

    /**
     * Extends the text themer with one more colour key; the text styling from the parent class
     * runs first.
     */
    public static class EditThemer extends ThemedTextView.TextThemer<EditText> {

        public EditThemer(EditText view, boolean propagateBackground) {
            super(view, propagateBackground);
        }

        @Override
        protected void updateView(Theme.Themable theme) {
            super.updateView(theme);
            if (this.theme != null) {
                // The hint colour is read from the themer's current themable, which may differ
                // from the argument that was passed in.
                Integer hintColor = this.theme.color.get("placeholder");
                if (hintColor != null)
                    view.setHintTextColor(hintColor);
            }
        }
    }


    private ViewThemer<EditText> themer;

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }

    public ThemedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedEditText);
        // If the attribute is absent, background theming defaults to on; setThemable returns the
        // themer, so it is chained straight into the field.
        themer = new EditThemer(this, a.getBoolean(R.styleable.ThemedEditText_themable_background, true)).setThemable(
                a.getString(R.styleable.ThemedEditText_themable_screen),
                a.getString(R.styleable.ThemedEditText_themable_id)
        );
        // Styled attributes must be recycled once they have been read; reading from them after
        // this is not allowed.
        a.recycle();
    }

    public ThemedEditText(Context context, String theme_screen, String theme_id, boolean propagateBackground) {
        super(context);
        // This constructor uses the edit themer, so the "placeholder" hint colour is applied here
        // as well.
        themer = new EditThemer(this, propagateBackground).setThemable(theme_screen, theme_id);
    }

}
