package com.brisalio.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import javax.annotation.Nullable;

/**
 * A panel that slides out to its content's size and back in to its retract size, along its
 * orientation: a horizontal one animates its width, a vertical one its height. Its gravity
 * decides which side of the content shows while it is partly out (e.g. {@code Gravity.BOTTOM}
 * slides a footer's content up from the bottom).
 * <p>
 * The retract size is the size the panel had when it last started to expand, or was given by
 * {@link #setRetractSize()}; a new panel retracts to nothing. A retracted panel stays at that
 * size while its content is larger (so content left in it stays hidden) and follows its content
 * again once that fits; an expanded panel follows its content.
 */
public class SlideoutLayout extends LinearLayout {
    /**
     * Slide length in milliseconds when setDuration is never called.
     */
    public static final int DEFAULT_DURATION = 200;

    private int duration = DEFAULT_DURATION;
    private int retractSize = 0;
    /** Size at the start of the running slide. */
    private int fromSize;
    /** 0..1 through the running slide, or -1 when the panel is not held at a fixed size. */
    private float fraction = -1;
    private boolean expanding;
    @Nullable private ValueAnimator animator;

    public SlideoutLayout(Context context) {
        super(context);
    }

    public SlideoutLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideoutLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getDuration() {
        return duration;
    }

    /** Sets the length of the slides in milliseconds; 0 makes them instant. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Takes the panel's current size as the size it retracts to, and shows it at once at its
     * content's size, ending any slide.
     */
    public void setRetractSize() {
        cancelSlide();
        // Taken from the last layout, so a panel that has never been laid out retracts to 0.
        retractSize = currentSize();
        // -1 lets the panel follow its content straight away instead of staying held at a fixed
        // size.
        fraction = -1;
        requestLayout();
    }

    /** Slides the panel out from its current size to its content's size. */
    public void triggerExpand() {
        int size = currentSize();
        if (animator == null) {
            // a slide cut short keeps the retract size it had
            retractSize = size;
        }
        startSlide(size, true, null);
    }

    /**
     * Slides the panel in from its current size to its retract size.
     *
     * @param onRetracted run once the panel is in; not run if another slide starts first
     */
    public void triggerRetract(@Nullable Runnable onRetracted) {
        startSlide(currentSize(), false, onRetracted);
    }

    private int currentSize() {
        return getOrientation() == HORIZONTAL ? getWidth() : getHeight();
    }

    private void cancelSlide() {
        if (animator != null) {
            // The field is cleared before cancel(), and the end listener is removed, so the
            // cancelled slide neither runs its callback nor resets the fraction of the slide that
            // replaces it.
            ValueAnimator running = animator;
            animator = null;
            running.removeAllListeners();
            running.cancel();
        }
    }

    private void startSlide(int from, boolean expand, @Nullable final Runnable onEnd) {
        cancelSlide();
        fromSize = from;
        expanding = expand;
        // 0 holds the panel at its start size from the first layout, before the first animation
        // frame arrives.
        fraction = 0;
        final ValueAnimator slide = ValueAnimator.ofFloat(0, 1);
        slide.setDuration(duration);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A slide that has been replaced may still report its end; ignoring it keeps the
                // newer slide's state.
                if (animator != slide) {
                    return;
                }
                animator = null;
                // an expanded panel follows its content again; a retracted one stays in
                fraction = expanding ? -1 : 1;
                requestLayout();
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        // Set before start(), because the end check above only acts for the slide held here.
        animator = slide;
        requestLayout();
        slide.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Not held at a fixed size: keep the LinearLayout measurement, which is the content's
        // size.
        if (fraction < 0) {
            return;
        }
        boolean horizontal = getOrientation() == HORIZONTAL;
        int contentSize = horizontal ? getMeasuredWidth() : getMeasuredHeight();
        // No slide running and not expanding means a finished retract, which is held at fraction
        // 1.
        if (animator == null && !expanding && contentSize <= retractSize) {
            // retracted, and the content fits now: follow it again
            fraction = -1;
            return;
        }
        int toSize = expanding ? contentSize : retractSize;
        // E.g. retracting from 40 to 0 at fraction 0.25 gives 40 + (0 - 40) * 0.25 = 30; the size
        // is never below 0.
        int size = Math.max(0, Math.round(fromSize + (toSize - fromSize) * fraction));
        if (horizontal) {
            setMeasuredDimension(size, getMeasuredHeight());
        } else {
            setMeasuredDimension(getMeasuredWidth(), size);
        }
    }
}
