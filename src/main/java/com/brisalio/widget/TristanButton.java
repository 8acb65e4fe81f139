package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.brisalio.component.AssetTypeface;

/**
 * The project's button base. Like TristanTextView, it takes its typeface from an asset named by
 * typeface_filename, or else by android:fontFamily.
 */
public class TristanButton extends Button {

    public TristanButton(Context context) {
        // Without attributes there is no typeface name, so the button keeps its default typeface.
        super(context);
    }

    public TristanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(this, context, attrs);
    }

    /** Sets the typeface named by typeface_filename, or else by android:fontFamily, as TristanTextView does. */
    static void initTypeface(TextView view, Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanTextView);
        String typefaceFilename = a.getString(R.styleable.TristanTextView_typeface_filename);
        // Recycled before the second obtainStyledAttributes.
        a.recycle();
        if (typefaceFilename == null) {
            // android:fontFamily is used only when typeface_filename is absent.
            TypedArray a2 = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.fontFamily});
            typefaceFilename = a2.getString(0);
            a2.recycle();
        }

        Typeface typeface = AssetTypeface.getTypeface(context, typefaceFilename);
        // When no typeface comes back, the view keeps the typeface it already has.
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }
}
