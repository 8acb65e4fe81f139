package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The home screen's header background: a {@link BlurredLayout} around the background image (its
 * first child) whose blur follows the scroll through {@link #animateBlur(float, long)}.
 */
public class BlurredImageView extends BlurredLayout {

    /**
     * Only constructors here; all blurring is inherited from BlurredLayout.
     */
    public BlurredImageView(Context context) {
        super(context);
    }

    public BlurredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
