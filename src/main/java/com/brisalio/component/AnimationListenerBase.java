package com.brisalio.component;

import android.view.animation.Animation;

import javax.annotation.Nullable;

/**
 * An animation listener to override in part: each event is passed on to the listener given to
 * the constructor, if any, and otherwise ignored.
 */
public class AnimationListenerBase implements Animation.AnimationListener {
    /**
     * When this is null, every event is dropped.
     */
    @Nullable
    private final Animation.AnimationListener listener;

    public AnimationListenerBase(@Nullable Animation.AnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (listener != null) {
            listener.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (listener != null) {
            listener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (listener != null) {
            listener.onAnimationRepeat(animation);
        }
    }
}
