package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The project's edit-text base. Like TristanTextView, it takes its typeface from an asset named by
 * typeface_filename, or else by android:fontFamily.
 */
public class TristanEditText extends EditText {

    public TristanEditText(Context context) {
        // Without attributes the default typeface stays.
        super(context);
    }

    public TristanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the same lookup as the button, typeface_filename first.
        TristanButton.initTypeface(this, context, attrs);
    }
}
