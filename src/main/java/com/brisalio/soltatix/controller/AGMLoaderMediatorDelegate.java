package com.brisalio.soltatix.controller;

/**
 * Implemented by activities that refresh their content when the loader mediator reports a new
 * application record. AMLoaderMediator calls it on the UI thread, and only on its current
 * activity.
 */
public interface AGMLoaderMediatorDelegate {
    /**
     * Runs on the UI thread, so views can be updated directly.
     */
    void applicationRecordWasUpdated();
}
