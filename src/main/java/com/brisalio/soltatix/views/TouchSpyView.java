package com.brisalio.soltatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A container that tells its delegate about every touch on it or its children (the map it
 * holds), and passes each touch on untouched.
 */
public class TouchSpyView extends FrameLayout {

    public interface Delegate {
        void onTouchHandled(TouchSpyView view, MotionEvent event);
    }

    /**
     * Null means touches pass through unreported.
     */
    private Delegate delegate;

    public TouchSpyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Told before the children see the event, so the whole gesture is reported even when a
        // child keeps it for itself.
        if (delegate != null) {
            delegate.onTouchHandled(this, event);
        }
        // The delegate has no say in the result: the event is handled as a plain FrameLayout would
        // handle it.
        return super.dispatchTouchEvent(event);
    }
}
