package com.brisalio.soltatix.controller;

/**
 * Told by a tour's download button or indicator when the tour has finished downloading, and when
 * its download size changes.
 */
public interface TourDownloadDelegate {
    void tourDownloaded();
    /**
     * Tells the delegate to refresh any download size it shows.
     */
    void tourDownloadSizeChanged();
}
