package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.util.BlurUtils;
import com.brisalio.util.Threading;
import com.brisalio.util.ViewUtils;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A {@link FrameLayout} specialization that generates a blurred version of its first child's contents
 * and shows it in an ImageView placed on top of that content, with an adjustable alpha.
 */
public class BlurredLayout extends FrameLayout {
    /**
     * Interface implemented by classes that should be notified when a blur image gets
     * created.
     */
    public interface Listener {
        /**
         * Called when a new blurred image of the instance's current contents has been created
         * and set on the internal image view.
         */
        public void didBlurContents(BlurredLayout view, Bitmap newImage);
    }

    private final List<Listener> listeners = Lists.newLinkedList();

    private boolean blurOnLayout = true;

    private ImageView blurredImageView = null;
    private float blurAmount = 1f;
    private int blurRadius = 25;
    /**
     * blurOp is bumped when a blur is submitted and blurOpComplete catches up when its result is
     * applied; while they differ a blur is in flight and new requests are dropped.
     */
    private int blurOp = 0;
    private int blurOpComplete = 0;

    public BlurredLayout(Context context) {
        super(context);
    }

    public BlurredLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public BlurredLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BlurredLayout);

        blurOnLayout = a.getBoolean(R.styleable.BlurredLayout_blurOnLayout, blurOnLayout);

        blurAmount = a.getFloat(R.styleable.BlurredLayout_blurAmount, blurAmount);
        blurRadius = a.getInt(R.styleable.BlurredLayout_blurRadius, blurRadius);

        a.recycle();
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public int getBlurRadius() {
        return blurRadius;
    }

    public float getBlurAmount() {
        return blurAmount;
    }

    /**
     * Sets the radius used by the blurring algorithm and regenerates the blurred content.
     *
     * @param newMaxBlur The blur radius. Defaults to 25.
     */
    public void setBlurRadius(int newMaxBlur) {
        this.blurRadius = newMaxBlur;
        updateBlurredContent();
    }

    @Deprecated
    public void setMaxBlur(int newMaxBlur) {
        setBlurRadius(newMaxBlur);
    }

    public void setBlurOnLayout(boolean value) {
        this.blurOnLayout = value;
    }

    /**
     * Returns the currently blurred drawable
     */
    @Nullable
    public Drawable getBlurDrawable() {
        return blurredImageView == null ? null : blurredImageView.getDrawable();
    }

    public void updateBlurAmount(float newValue) {
        updateBlurAmountAnimated(newValue, 0L);
    }

    /**
     * Animates the amount of blur - what this means is, sets a new blurred image for this
     * {@link BlurredLayout} on top of its contents, and then interpolates its alpha over a period of time
     * (specified by <code>duration</code>) between the old and the new blurred image alpha.
     */
    public void updateBlurAmountAnimated(float request, long duration) {
        // Clamp to [0, 1], so -0.5 becomes 0 and 1.7 becomes 1; an unchanged clamped value is a
        // no-op.
        float newValue = Math.min(Math.max(request, 0f), 1f);

        if(newValue == blurAmount) {
            return;
        }

        //No blurred image exists and no blur is requested: just record the request
        if(newValue == 0f && blurredImageView == null) {
            blurAmount = newValue;
            return;
        }

        //Make sure the internal image view showing the blurred content exists
        createBlurImage();

        //Even after creating it, we couldnt set an image view: abort blur process by jumping to the target value
        if(blurredImageView == null) {
            blurAmount = newValue;
            return;
        }

        // Animates from the previously recorded amount, so a second call mid-animation starts from
        // the old target, not the on-screen alpha.
        AlphaAnimation anim = new AlphaAnimation(blurAmount, newValue);
        anim.setDuration(duration);

        // At zero the view is hidden once the fade ends, so a fully transparent overlay is not
        // left drawing over the content.
        if(newValue == 0f) {
            anim.setAnimationListener(new AnimationListenerBase(null) {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);

                    if(blurredImageView != null) {
                        blurredImageView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            // At exactly 1 no fill is kept, so once the animation ends the view shows at its own
            // full alpha, which equals the target.
            if(newValue < 1f) {
                //Keep current transparency
                anim.setFillAfter(true);
            }

            //Remove any defined animation from the ImageView so we can apply values directly
            blurredImageView.setAnimation(null);
        }

        blurredImageView.startAnimation(anim);
        blurredImageView.setVisibility(View.VISIBLE);

        // Recorded before the animation runs, so getBlurAmount reports the target immediately.
        blurAmount = newValue;
    }

    /**
     * Regenerates the blurred image from this view's current contents.
     */
    public void updateBlurredContent() {
        updateBlurImage();
    }

    /**
     * Animates the amount of blur.
     *
     * @param amount How much blur effect to apply, from 0 (no blur) to 1 (fully blurred).
     *               Values outside that range are clamped.
     */
    @Deprecated
    public void animateBlur(float amount, long duration) {
        updateBlurAmountAnimated(amount, duration);
    }

    /**
     * Forces a rebuild of the blur cache.
     *
     * @deprecated Use {@link #updateBlurredContent()} instead.
     */
    @Deprecated
    public void rebuildBlurCache() {
        updateBlurredContent();
    }

    private void createBlurImage() {
        if (blurredImageView != null) {
            return;
        }

        updateBlurImage();
    }

    private void updateBlurImage() {
        // A request made while a blur is pending is dropped, not queued; the pending result
        // reflects contents from when it started.
        if (blurOp != blurOpComplete) {
            // In the middle of blurring the UI
            return;
        }

        if (getChildCount() == 0)
            return; // No children to blur
        final View originalBase = getChildAt(0);

        // Captured so the background task and its UI callback can tell whether a newer op or
        // clearBlurCache superseded them.
        final int opCounter = blurOp;

        // Adaptively search for the maximum resolution we can use for a bitmap.
        int factor;
        // A zero-sized child is skipped, since a zero-sized bitmap cannot be created.
        if (originalBase.getWidth() != 0 && originalBase.getHeight() != 0) {
            // Tries scale 1/4, then 1/8, then 1/16; e.g. a 1080x1920 child gives a 270x480 bitmap
            // first. If all three run out of memory, no blur happens and the counters stay equal.
            for (factor = 4; factor <= 16; factor *= 2) {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, originalBase.getWidth() / factor), Math.max(1, originalBase.getHeight() / factor), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Matrix matrix = new Matrix();
                    // Translate before scaling so the child's scroll offset is removed in
                    // full-size coordinates, then the whole drawing is shrunk by the factor.
                    matrix.postTranslate(-originalBase.getScrollX(), -originalBase.getScrollY());
                    matrix.postScale(1f / (float) factor, 1f / (float) factor);
                    canvas.setMatrix(matrix);
                    originalBase.draw(canvas);

                    // Set only after the snapshot is drawn, so an OutOfMemoryError leaves the op
                    // counter unchanged for the retry.
                    blurOp = opCounter + 1;

                    Threading.submitFor(this, new Threading.Task<BlurredLayout>() {
                        @Override
                        public void run(BlurredLayout that) {
                            that.updateBlurImageBackground(bitmap, opCounter + 1);
                        }
                    });
                    break;
                } catch (OutOfMemoryError e) {
                    // Retry with a smaller bitmap
                    continue;
                }
            }
        }
    }

    protected void updateBlurImageBackground(Bitmap bitmap, int opCounter) {
        // Runs on the thread chosen by Threading.submitFor and blurs the bitmap in place; the view
        // changes below are posted back through ViewUtils.
        BlurUtils.blurImage(getContext(), blurRadius, bitmap);

        final int targetOp = opCounter;
        final Bitmap targetBitmap = bitmap;

        ViewUtils.postOrCleanup(this, new Runnable() {
            @Override
            public void run() {
                // Results from an older op, or from one invalidated by clearBlurCache, are
                // discarded here.
                if (targetOp != blurOp) {
                    return;
                }

                // Marks the op complete so updateBlurImage accepts new requests again.
                blurOpComplete = targetOp;

                if (blurredImageView == null) {
                    blurredImageView = new ImageView(getContext());
                    blurredImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    addView(blurredImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    // A newly created overlay takes on the recorded amount: hidden at 0, full
                    // alpha at 1, otherwise a zero-length filled animation holds the alpha.
                    if (blurAmount == 0f) {
                        blurredImageView.setVisibility(View.INVISIBLE);
                    } else if (blurAmount != 1.0f) { // Partial blur: apply the alpha with a zero-length animation
                        AlphaAnimation anim = new AlphaAnimation(blurAmount, blurAmount);
                        anim.setDuration(0L);
                        anim.setFillAfter(true);
                        blurredImageView.startAnimation(anim);
                    }
                }
                blurredImageView.setImageBitmap(targetBitmap);

                //Notify listeners that a new blurred content has been generated
                for (Listener listener : BlurredLayout.this.listeners) {
                    listener.didBlurContents(BlurredLayout.this, targetBitmap);
                }
            }
        });
    }

    public void clearBlurCache() {
        // Advances both counters together so any in-flight result fails the targetOp check and is
        // dropped, while new blurs are still allowed.
        blurOpComplete = blurOp = (blurOp + 1);

        if (blurredImageView != null) {
            blurredImageView.setImageBitmap(null);
            removeView(blurredImageView);
            blurredImageView = null;
        }

        // Reset so the next nonzero updateBlurAmount call rebuilds the overlay.
        blurAmount = 0f;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only full-size children are accepted; other params pass through generateLayoutParams and
        // are forced to MATCH_PARENT, which keeps the overlay aligned with the first child.
        return p.width == LayoutParams.MATCH_PARENT && p.height == LayoutParams.MATCH_PARENT;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        ViewGroup.LayoutParams result = super.generateLayoutParams(p);
        result.height = LayoutParams.MATCH_PARENT;
        result.width = LayoutParams.MATCH_PARENT;
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (isInEditMode() || !blurOnLayout) {
            return;
        }

        // Runs on every layout pass; ongoing blurs make repeated calls return at once.
        updateBlurredContent();
    }

    @Override
    public String toString() {
        return super.toString() + " " + (blurredImageView != null && blurredImageView.getDrawable() != null ? "{b}" : "{_}");
    }
}
