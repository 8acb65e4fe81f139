package com.brisalio.soltatix.controller;

import com.brisalio.autour.db.Tour;

/**
 * Told when a tour button in edit mode is selected or unselected.
 */
public interface TourSelectionDelegate {
    /**
     * Called with the tour whose button was just selected in edit mode.
     */
    void tourSelected(Tour tour);
    void tourUnselected(Tour tour);
}
