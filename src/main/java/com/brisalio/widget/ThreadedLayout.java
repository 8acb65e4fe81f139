package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.threading.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A layout whose child positions are worked out off the UI thread. {@link #updateLayout()}
 * computes a new layout with {@link #createUpdatedLayout()} on a background thread; the result is
 * applied in the next {@link #onLayout}, after which {@link #layoutChanged()} is called. While a
 * computation runs, further updates are folded into one more run.
 */
public abstract class ThreadedLayout extends ViewGroup {
    /** A child's position in this layout. */
    public static class Viewpos {
        public final int left, top, right, bottom;

        public Viewpos(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Guards computing and pending, which both the UI thread and the pool thread touch.
     */
    private final Object lock = new Object();
    private boolean computing;
    private boolean pending;
    @Nullable private Map<View, Viewpos> positions;
    private boolean positionsChanged;

    public ThreadedLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called on a background thread. Subclasses add the positions of their children to the map
     * the superclass returns; children not in the map keep their place.
     */
    protected Map<View, Viewpos> createUpdatedLayout() {
        // A new empty map on each call, so subclasses may fill it freely.
        return new HashMap<View, Viewpos>();
    }

    /** Called on the UI thread after a new layout has been applied. */
    protected void layoutChanged() {
        invalidate();
    }

    /** Asks for the child positions to be worked out again. */
    public void updateLayout() {
        // Only one computation runs at a time; a call made during one sets pending, and any number
        // of such calls make a single extra run.
        synchronized (lock) {
            if (computing) {
                pending = true;
                return;
            }
            computing = true;
        }
        ThreadUtil.threadpool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread.
                final Map<View, Viewpos> result = createUpdatedLayout();
                // positions and positionsChanged are only touched on the UI thread, so they need
                // no lock.
                post(new Runnable() {
                    @Override
                    public void run() {
                        positions = result;
                        positionsChanged = true;
                        requestLayout();
                        boolean again;
                        synchronized (lock) {
                            computing = false;
                            again = pending;
                            pending = false;
                        }
                        // The extra run starts after this result is stored, so every call is
                        // followed by a computation that began after it.
                        if (again) {
                            updateLayout();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are not measured here; each is measured to its exact box in onLayout.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (positions == null) {
            return;
        }
        for (Map.Entry<View, Viewpos> entry : positions.entrySet()) {
            View child = entry.getKey();
            Viewpos pos = entry.getValue();
            // The map may name children removed since it was computed, or hidden since then; those
            // are skipped.
            if (child.getParent() != this || child.getVisibility() == GONE) {
                continue;
            }
            // A box with a right edge left of its left edge, or a bottom above its top, measures
            // as 0.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, pos.right - pos.left), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, pos.bottom - pos.top), MeasureSpec.EXACTLY));
            child.layout(pos.left, pos.top, pos.right, pos.bottom);
        }
        // layoutChanged runs once for each new result, not on every layout pass.
        if (positionsChanged) {
            positionsChanged = false;
            layoutChanged();
        }
    }
}
