package com.brisalio.soltatix.controller;

/**
 * Implemented by activities hosting a map view that can take the whole screen; the view casts its
 * context to this when it is expanded or collapsed.
 */
public interface AMActivityDelegate {
    /**
     * enabled is true when the map expands and false when it collapses.
     */
    void fullScreenMode(boolean enabled);
}
