package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * An image view with a checked state that reaches its drawable state as state_checked, so a state
 * list drawable (e.g. ThemedImageView's themed images) shows its checked image.
 */
public class CheckableImageView extends TristanImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void setChecked(boolean checked) {
        // Drawable state is rebuilt only on a real change, which avoids needless refreshes.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override public boolean isChecked() {
        return checked;
    }

    @Override public void toggle() {
        setChecked(!checked);
    }

    @Override public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot for state_checked, which mergeDrawableStates writes into the array's
        // spare room.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
