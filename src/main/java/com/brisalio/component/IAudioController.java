package com.brisalio.component;

/**
 * The playback controls of an audio controller (see {@link AudioController}). Positions and
 * durations are in milliseconds.
 */
public interface IAudioController {
    void addListener(AudioController.AudioPlayerListener listener);

    void removeListener(AudioController.AudioPlayerListener listener);

    void startPlayer();

    int getCurrentPosition();

    int getDuration();

    boolean isPlaying();

    boolean isStopped();

    /**
     * msec counts from the start, in the same unit getCurrentPosition returns.
     */
    void seekTo(int msec);

    void pause();

    void stop();
}
