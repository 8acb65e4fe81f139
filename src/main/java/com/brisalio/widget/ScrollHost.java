package com.brisalio.widget;

import javax.annotation.Nullable;

/**
 * "Host" or "hosting" is an alternative to "parent" in View hierarchies. In most cases, the
 * View hierarchy should be a protected implementation detail, and View usage should be guided
 * by relationships of containment (parent-to-child and child-to-parent). In some cases, as
 * when a view takes over scrolling from its parent, that is not true.
 */
public interface ScrollHost {
    /** Add a listener for when this view's scroll state has changed. */
    boolean addScrollHostListener(ScrollHostListener listener);

    /** Unregister a previously-registered listener. */
    boolean removeScrollHostListener(@Nullable ScrollHostListener listener);

    /**
     * Scroll offsets let listeners position content relative to the host.
     */
    int getScrollX();
    int getScrollY();
}
