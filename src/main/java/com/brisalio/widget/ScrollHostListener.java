package com.brisalio.widget;

/**
 * Told when a {@link ScrollHost} it registered with has scrolled. Hosts hold their listeners
 * weakly, so a listener stays registered only while something else references it.
 */
public interface ScrollHostListener {
    /** Called after the host's scroll offsets changed; read them from the host. */
    void onScroll(ScrollHost host);
}
