package com.brisalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import javax.annotation.Nullable;

/**
 * A screen root whose content lies under translucent bars: the children it places at an edge
 * (layout_gravity top, bottom, left or right, not filling that direction) are its header, footer
 * and side bars; the others are content that runs under them.
 * <p>
 * After layout it works out its content insets, on each side the larger of the window inset
 * (system bars) and the reach of its bars, and hands both to its {@link IContentInsetListener}
 * whenever they change: by default to each child that is a listener, which pads or moves its own
 * content (see {@link #updatePadding}).
 * <p>
 * All sides are worked out at the first layout and whenever the window insets change; after that
 * only the sides given to {@link #setUpdateInsets} follow the bars at every layout, so content
 * does not jump while a bar slides; {@link #oneshotInsetUpdate} works out the given sides once
 * more, at the next layout.
 */
public class TranslucentHeaderLayout extends FrameLayout implements IContentInsetListener {
    private final Rect windowInsets = new Rect();
    private final Rect contentInsets = new Rect();
    private final Rect measuredInsets = new Rect();
    /** left, top, right, bottom */
    private final boolean[] updateInsets = new boolean[4];
    /**
     * All true, so the first layout works out every side.
     */
    private final boolean[] oneshotInsets = {true, true, true, true};
    /**
     * False until the first layout, which always notifies, even when every inset is 0.
     */
    private boolean notified;
    @Nullable private IContentInsetListener listener;

    public TranslucentHeaderLayout(Context context) {
        super(context);
    }

    public TranslucentHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the sides that follow the bars at every layout (none by default). */
    public void setUpdateInsets(boolean left, boolean top, boolean right, boolean bottom) {
        setSides(updateInsets, left, top, right, bottom);
        requestLayout();
    }

    /** Works out the given sides once more at the next layout, e.g. after a bar was shown or hidden. */
    public void oneshotInsetUpdate(boolean left, boolean top, boolean right, boolean bottom) {
        // OR-ed so that sides asked for earlier, and not yet worked out, stay asked for.
        oneshotInsets[0] |= left;
        oneshotInsets[1] |= top;
        oneshotInsets[2] |= right;
        oneshotInsets[3] |= bottom;
        requestLayout();
    }

    /**
     * Sets who is told of the insets instead of the listener children; null restores them. A
     * listener set after the insets are known is told at once.
     */
    public void setContentInsetListener(@Nullable IContentInsetListener listener) {
        this.listener = listener;
        if (notified) {
            // Copies, so a listener that changes the rects it is given does not change the
            // layout's state.
            getContentInsetListener().onContentInsetsChanged(this, new Rect(windowInsets), new Rect(contentInsets));
        }
    }

    private IContentInsetListener getContentInsetListener() {
        // The default listener reads the children when it is called, so children added later are
        // reached too.
        return listener != null ? listener : updateChildrenListener(this);
    }

    /**
     * @return a listener that hands the insets on to each child of the group that is itself an
     * {@link IContentInsetListener}
     */
    public static IContentInsetListener updateChildrenListener(final ViewGroup group) {
        return new IContentInsetListener() {
            @Override
            public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect windowInsets, Rect contentInsets) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child instanceof IContentInsetListener) {
                        ((IContentInsetListener) child).onContentInsetsChanged(layout, windowInsets, contentInsets);
                    }
                }
            }
        };
    }

    /**
     * Pads the view by the content insets, so its content starts clear of the bars while its
     * background still runs under them.
     */
    public static void updatePadding(View view, Rect windowInsets, Rect contentInsets) {
        view.setPadding(contentInsets.left, contentInsets.top, contentInsets.right, contentInsets.bottom);
    }

    /**
     * A layout nested in another one takes the outer layout's content insets as its window
     * insets, and works out its own from them.
     */
    @Override
    public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect windowInsets, Rect contentInsets) {
        // E.g. an outer header 120 tall gives this layout a window top inset of 120.
        setWindowInsets(contentInsets);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        setWindowInsets(insets);
        return super.fitSystemWindows(insets);
    }

    private void setWindowInsets(Rect insets) {
        // Equal insets change nothing, so a repeated dispatch neither forces a layout nor reopens
        // the sides.
        if (!windowInsets.equals(insets)) {
            windowInsets.set(insets);
            // A change in the window insets reopens all sides, whatever setUpdateInsets chose.
            setSides(oneshotInsets, true, true, true, true);
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With no area, nothing is measured or sent; the one-shot flags stay set for the next real
        // layout.
        if (right == left || bottom == top) {
            return;
        }

        measureBars(measuredInsets);
        // Starts from the last insets, so sides that are not due keep their old values.
        Rect insets = new Rect(contentInsets);
        if (updateInsets[0] || oneshotInsets[0]) insets.left = Math.max(windowInsets.left, measuredInsets.left);
        if (updateInsets[1] || oneshotInsets[1]) insets.top = Math.max(windowInsets.top, measuredInsets.top);
        if (updateInsets[2] || oneshotInsets[2]) insets.right = Math.max(windowInsets.right, measuredInsets.right);
        if (updateInsets[3] || oneshotInsets[3]) insets.bottom = Math.max(windowInsets.bottom, measuredInsets.bottom);
        // The one-shot requests have been served.
        setSides(oneshotInsets, false, false, false, false);

        // E.g. a window top of 60 and a header reaching 180 give a top inset of 180; the listener
        // hears of it only if that differs from the last value.
        if (!notified || !insets.equals(contentInsets)) {
            notified = true;
            contentInsets.set(insets);
            getContentInsetListener().onContentInsetsChanged(this, new Rect(windowInsets), new Rect(contentInsets));
        }
    }

    /** How far the visible bars reach in from each edge. */
    private void measureBars(Rect out) {
        // With no visible bars every reach is 0, so the insets equal the window insets.
        out.setEmpty();
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // -1 is FrameLayout's unset gravity, which places a child at no edge.
            int vertical = lp.gravity == -1 ? 0 : lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Resolves start and end to left and right for the layout direction.
            int horizontal = lp.gravity == -1 ? 0 : Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            // A child filling the height is content, not a top or bottom bar.
            if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                // A top bar reaches to its bottom; a bottom bar whose top is at 1700 in a height
                // of 1920 reaches 220.
                if (vertical == Gravity.TOP) out.top = Math.max(out.top, child.getBottom());
                else if (vertical == Gravity.BOTTOM) out.bottom = Math.max(out.bottom, height - child.getTop());
            }
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                if (horizontal == Gravity.LEFT) out.left = Math.max(out.left, child.getRight());
                else if (horizontal == Gravity.RIGHT) out.right = Math.max(out.right, width - child.getLeft());
            }
        }
    }

    private static void setSides(boolean[] sides, boolean left, boolean top, boolean right, boolean bottom) {
        sides[0] = left;
        sides[1] = top;
        sides[2] = right;
        sides[3] = bottom;
    }
}
