package com.brisalio.util;

import android.view.View;

/**
 * An animation that works on the view it runs on; the animation builder hands it that view
 * before it starts.
 */
public interface HostAnimation<V extends View> {
    /**
     * Receives the view to animate, before the animation starts.
     */
    void setHost(V host);
}
