package com.brisalio.view;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A {@link android.widget.VideoView} that reports where playback completed, in seconds, and tells
 * a listener when its player is about to be released with the view.
 */
public class VideoView extends android.widget.VideoView {

    public interface VideoOnCompletionListener {
        /**
         * @param completionTime the playback position at completion, in seconds.
         */
        void onComplete(MediaPlayer mp, float completionTime);
    }

    public interface OnDestroyedListener {
        /**
         * Called when the view leaves the window, before its player is released.
         *
         * @param mp the view's prepared player, or null if it was never prepared.
         */
        void onDestroyed(MediaPlayer mp);
    }

    /**
     * Set once the player is prepared and cleared on detach. It is what onDestroyed receives.
     */
    private MediaPlayer player;
    private MediaPlayer.OnPreparedListener preparedListener;
    private OnDestroyedListener destroyedListener;

    public VideoView(Context context) {
        super(context);
        // Set on super directly, because this class's setOnPreparedListener only stores the
        // caller's listener. That keeps this wrapper, which records the player, installed.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                player = mp;
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
    }

    @Override public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(final VideoOnCompletionListener listener) {
        setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                // getCurrentPosition() is in milliseconds, so 12345 gives 12.345 seconds.
                listener.onComplete(mp, getCurrentPosition() / 1000f);
            }
        });
    }

    public void setOnDestroyedListener(OnDestroyedListener listener) {
        destroyedListener = listener;
    }

    @Override protected void onDetachedFromWindow() {
        if (destroyedListener != null) {
            // Runs before super.onDetachedFromWindow(), so the listener is told before the view
            // tears down.
            destroyedListener.onDestroyed(player);
        }
        player = null;
        super.onDetachedFromWindow();
    }
}
