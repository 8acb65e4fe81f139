package com.brisalio.soltatix.controller;

import com.brisalio.soltatix.data.LocationPopupManager;

/**
 * A map view showing a tour's stops as annotations. It follows the trigger manager's changes and
 * redraws its pins when a stop's visited state changes.
 */
public interface AnnotationsMapDelegate extends LocationPopupManager.Delegate {
    /**
     * Called when a stop's visited state changes, so its pin can be redrawn.
     */
    void onVisitedChanged();
}
