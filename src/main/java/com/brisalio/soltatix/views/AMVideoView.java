package com.brisalio.soltatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells a listener when playback starts or pauses, whether from the code or
 * from its media controller.
 */
public class AMVideoView extends VideoView {

    public interface PlayPauseListener {
        void onVideoPlay();
        void onVideoPause();
    }

    /**
     * Null means nobody is told; a new listener replaces the old one.
     */
    private PlayPauseListener playPauseListener;

    public AMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    @Override
    public void start() {
        // Called after super and on every call, even when playback was already running.
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onVideoPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onVideoPause();
        }
    }
}
