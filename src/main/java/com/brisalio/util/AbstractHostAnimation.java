package com.brisalio.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.google.common.base.Preconditions;

/**
 * An implementation of {@link HostAnimation} that only performs animation
 * steps while the host view is set.
 */
public abstract class AbstractHostAnimation<V extends View> extends Animation implements HostAnimation<V>, Animation.AnimationListener {
    private V host;
    private float previousStepTime;
    private AnimationListener listener;

    protected AbstractHostAnimation() {
        // Register this instance with the superclass so every animation event passes through the
        // forwarding callbacks below; the caller's listener is held separately.
        super.setAnimationListener(this);
    }

    public void setHost(V host) {
        this.host = host;
    }

    /**
     * Get the host at runtime. Throws a {@link NullPointerException} if the
     * host hasn't been set yet.
     * <p>
     * Subclasses should access the host using this method as opposed to
     * directly accessing the private field when determining that the host is
     * set.
     *
     * @return the host view
     */
    @SuppressWarnings("unchecked")
    public V getHost() {
        Preconditions.checkNotNull(host, "Animation hasn't started yet or wasn't started using AnimationBuilder.");
        return host;
    }

    /**
     * The listener registered with the superclass is always this instance;
     * the given listener receives the forwarded animation events.
     *
     * @see android.view.animation.Animation#setAnimationListener(android.view.animation.Animation.AnimationListener)
     */
    @Override
    public void setAnimationListener(AnimationListener listener) {
        // Stored only and never passed to super, so the superclass listener stays this instance; a
        // null listener silences forwarding.
        this.listener = listener;
    }

    /**
     * Override {@link #performAnimationStep(View, float, float, Transformation)}
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (host != null) {
            // deltaTime is the change since the last applied step, e.g. 0.25 then 0.40 gives 0.15.
            // The first step after construction measures from 0.
            performAnimationStep(host, interpolatedTime, interpolatedTime - previousStepTime, t);
            // Advances only while a host is set, so steps skipped without a host fold into the
            // next delta.
            previousStepTime = interpolatedTime;
        }
    }

    /**
     * This method is only invoked once we know the host is non-null.
     *
     * @param host
     * @param interpolatedTime
     * @param deltaTime
     * @param t
     */
    protected abstract void performAnimationStep(final V host, final float interpolatedTime, final float deltaTime, final Transformation t);

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation#willChangeBounds()
     */
    @Override
    public boolean willChangeBounds() {
        // Both methods return false, so the framework treats this animation as leaving view bounds
        // and the transformation matrix unchanged.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation#willChangeTransformationMatrix()
     */
    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
     */
    @Override
    public void onAnimationStart(Animation animation) {
        previousStepTime = 0f;
        // Forwarding is skipped when no listener was set.
        if (listener != null) {
            listener.onAnimationStart(animation);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (listener != null) {
            listener.onAnimationEnd(animation);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
        if (getRepeatMode() == RESTART) {
            previousStepTime = 0f;
        }
        if (listener != null) {
            listener.onAnimationRepeat(animation);
        }
    }
}
