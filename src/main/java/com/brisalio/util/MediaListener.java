/*
 * Declares the callbacks for a MediaController's state changes, from loading through playback to
 * unloading, plus info and error reports.
 */
package com.brisalio.util;

/**
 * Receives the consolidated state changes of a {@link MediaController}.
 */
public interface MediaListener {
    void onMediaLoaded(MediaController controller);

    void onMediaPrepared(MediaController controller);

    void onMediaStarted(MediaController controller);

    /**
     * Gives the position and duration together with how much is buffered, as a percentage.
     */
    void onMediaPosition(MediaController controller, int position, int duration, int bufferPercentage);

    void onMediaStopped(MediaController controller);

    void onMediaCompletion(MediaController controller);

    void onMediaUnloaded(MediaController controller);

    void onMediaInfo(MediaController controller, MediaController.Info info);

    void onMediaError(MediaController controller, MediaController.Error error);
}
