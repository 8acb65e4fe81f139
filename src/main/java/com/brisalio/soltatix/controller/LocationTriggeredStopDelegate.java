package com.brisalio.soltatix.controller;

import com.brisalio.soltatix.views.LocationPopupView;

/**
 * Receives the fate of an auto-triggered stop popup: dismissed or finished, played far enough to
 * count as triggered while it stays up, or about to open its stop.
 */
public interface LocationTriggeredStopDelegate {
    void addTriggeredStop(LocationPopupView popup);
    /**
     * Unlike addTriggeredStop, this is called while the popup is still showing.
     */
    void addMilestoneTriggeredStop(LocationPopupView popup);
    void willLaunchStop(LocationPopupView popup);
}
