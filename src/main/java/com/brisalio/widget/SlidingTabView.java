/*
 * A horizontal tab strip whose first child is a ViewGroup holding the items. Taps and finished
 * drags are turned into an item index and passed to selectItem. selectItem notifies the Delegate,
 * stores the new index, records where the direct children were, and requests a layout. onLayout
 * then positions the item container so the selected item's center lies proportionally between the
 * first and last item centers, and centers any further children under it at the top or bottom.
 * After that it runs the queued slide animation from the recorded positions. Items that are GONE
 * are skipped when searching for the next index.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brisalio.util.Animations;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class SlidingTabView extends PanSwipeView {
    public SlidingTabView(Context context) {
        this(context, null);
    }

    public SlidingTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Items laid out into the padding are still drawn.
        setClipToPadding(false);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void selectItem(int index) {
        ViewGroup container = itemContainer();
        // Out-of-range indexes are ignored, including the -1 returned when a tap or search finds
        // no item.
        if(container == null || index < 0 || index >= container.getChildCount()) return;

        final View oldSelectedView = itemForIndex(indexSelected), newSelected = itemForIndex(index);
        // The deselection callback comes before the selection callback, and both run before the
        // index changes. Selecting the current index again sends both calls.
        if(delegate != null && oldSelectedView != null) delegate.onItemDeselected(oldSelectedView, indexSelected);
        if(delegate != null && newSelected != null) delegate.onItemSelected(newSelected, index);
        indexSelected = index;

        // Records the lefts of this view's direct children (the container and any extra children),
        // not of the items.
        final ArrayList<Integer> oldXs = new ArrayList<Integer>(getChildCount());
        for(int i = 0; i < getChildCount(); i++) { oldXs.add(getChildAt(i).getLeft()); }
        requestLayout();
        // No animation is queued before the first layout, when the width is still 0. If the
        // container's left moves from -40 to -120, the runnable calls slideFrom(80, 0) on it.
        if(getWidth() != 0) {
            animationRunnable = new Runnable() {
                @Override public void run() {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        Animations
                                .slideFrom(oldXs.get(i) - child.getLeft(), 0)
                                .start(child);
                    }
                }
            };
        }
    }

    private ViewGroup itemContainer() {
        // Only a first child that is a ViewGroup counts as the item container; otherwise the strip
        // behaves as if it had no items.
        return (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) ? (ViewGroup)getChildAt(0) : null;
    }

    /**
     * Converts x into container coordinates. The first and last visible items also take taps
     * beyond their outer edges. With items at 0-100 and 100-200, x = 250 maps to index 1. A gap
     * between two items returns -1.
     */
    private int itemIndexForX(int x) {
        ViewGroup container = itemContainer();
        if(container == null) return -1;

        int minIndex = firstVisibleIndexInDirection(0, 1);
        int maxIndex = firstVisibleIndexInDirection(container.getChildCount() - 1, -1);
        x -= container.getLeft();
        for(int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if((i == minIndex || x >= child.getLeft()) && (i == maxIndex || x <= child.getRight())) return i;
        }

        return -1;
    }

    private @Nullable View itemForIndex(int index) {
        ViewGroup container = itemContainer();
        return (container != null && index >= 0 && container.getChildCount() > index) ? container.getChildAt(index) : null;
    }

    private boolean indexValid(int index) {
        ViewGroup container = itemContainer();
        return container != null && index >= 0 && index < container.getChildCount();
    }

    /**
     * With no items, count - 1 is -1, which is then raised to 0.
     */
    private int clampIndex(int index) {
        ViewGroup container = itemContainer();
        int count = container != null ? container.getChildCount() : 0;

        if(index >= count) index = count - 1;
        if(index < 0) index = 0;
        return index;
    }

    /**
     * Left empty, so the strip does not follow the finger; it only moves once the drag ends.
     */
    @Override
    protected void onDrag(float offset, float velocity) {
    }

    /** Completes a drag operation. */
    @Override
    protected void onDragEnd(int draggedItemCount) {
        // The count is signed. With index 2 selected and a count of -1, index 1 is tried, then 0
        // if index 1 is GONE. If no index is found, the -1 is ignored by selectItem.
        if(draggedItemCount != 0) {
            selectItem(firstVisibleIndexInDirection(indexSelected + draggedItemCount, draggedItemCount));
        }
    }

    /**
     * Only the sign of direction matters, and a direction of 0 checks the single index. Returns -1
     * once the search leaves the item range.
     */
    protected int firstVisibleIndexInDirection(int index, int direction) {
        int increment = Integer.signum(direction);
        while(indexValid(index)) {
            // itemForIndex cannot return null here, because indexValid just passed.
            if(itemForIndex(index).getVisibility() != GONE) return index;
            if(increment == 0) break;
            index += increment;
        }
        return -1;
    }

    /* ========================

       EVENT HANDLERS

       ======================== */

    @Override
    protected void onTap(int tapX) {
        // A tap that lands on no item gives -1, which selectItem ignores.
        selectItem(itemIndexForX(tapX));
    }

    /* ========================

       LAYOUT

       ======================== */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ensure that indexSelected is valid if the child views have changed
        int newIndex = clampIndex(indexSelected);
        // This is where the first selection happens: -1 clamps to 0, and the search runs forward.
        // If items were removed and the index is past the end, the search runs backward from the
        // last item.
        if(newIndex != indexSelected) {
            selectItem(firstVisibleIndexInDirection(newIndex, newIndex == 0 ? 1 : -1));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The width is left unspecified, so the container takes its natural width and may be wider
     * than this view. The height follows the parent spec minus the padding.
     */
    @Override protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        final ViewGroup.LayoutParams lp = child.getLayoutParams();
        final int childHeightSpec = FrameLayout.getChildMeasureSpec(parentHeightMeasureSpec,
                        getPaddingTop() + getPaddingBottom(), lp.height);
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
    }

    /**
     * Same as measureChild, with the vertical margins also taken from the height.
     */
    @Override protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                                     int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        final int childHeightSpec = FrameLayout.getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
    }

    /**
     * Returns without laying anything out while there are no items or no valid selection.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewGroup container = itemContainer();
        View selectedView = itemForIndex(indexSelected), firstView = itemForIndex(0);
        if(firstView == null || selectedView == null) return;

        // Lay out the item container once so that the item positions are known
        container.layout(0, getPaddingTop(), container.getMeasuredWidth(), getHeight() - getPaddingBottom());

        // Shift the container so that the selected item's center moves proportionally
        // between the first and last item centers across this view's width
        View lastView = container.getChildAt(container.getChildCount() - 1);
        // scrollableWidth is the container plus the padding. firstLeft and lastLeft are the
        // distances from the start to the first item's center and from the last item's center to
        // the end.
        float scrollableWidth = container.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                viewWidth = getWidth();
        float firstLeft = getPaddingLeft() + firstView.getLeft() + firstView.getMeasuredWidth() / 2f,
                lastLeft = getPaddingRight() + (container.getMeasuredWidth() - lastView.getRight()) + lastView.getMeasuredWidth() / 2f,
                maxLeft = scrollableWidth - firstLeft - lastLeft,
                minLeft;
        // When everything fits, both ends move in by half the spare width. For a view of 700 and a
        // content width of 600 that is 50 each.
        if(scrollableWidth < viewWidth) {
            // Center the items when they all fit
            float inset = (viewWidth - scrollableWidth) / 2f;
            minLeft = inset + firstLeft;
            lastLeft += inset;
        } else {
            minLeft = firstLeft;
        }
        // With no padding, a 300-wide view and three 200-wide items: firstLeft = lastLeft = 100,
        // maxLeft = 400 and trackWidth = 100. Selecting the middle item gives selectedCenterX =
        // 200, scrollProp = 0.5 and targetCenterX = 150, the view's center.
        float trackWidth = viewWidth - minLeft - lastLeft,
                selectedCenterX = selectedView.getLeft() - firstLeft + selectedView.getMeasuredWidth() / 2f,
                scrollProp = maxLeft != 0 ? (selectedCenterX + getPaddingLeft()) / maxLeft : 0f,
                targetCenterX = scrollProp * trackWidth + minLeft;
        // Shifts the container so the selected item's center lands on targetCenterX. In the
        // example its left is 150 - 300 = -150.
        container.layout((int) (targetCenterX - (firstLeft + selectedCenterX)), getPaddingTop(),
                container.getMeasuredWidth() + (int) (targetCenterX - (firstLeft + selectedCenterX)),
                getHeight() - getPaddingBottom());

        // Center the other children under the selected item, at the top or bottom edge
        int height = bottom - top;
        // Every child after the container must carry FrameLayout.LayoutParams, as the cast
        // requires. TOP gravity places it at the top edge, and any other vertical gravity places
        // it at the bottom.
        for(int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isStart = (((FrameLayout.LayoutParams)child.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
            int childLeft = (int) (targetCenterX - child.getMeasuredWidth()/2);
            // TODO: respect margins
            int childTop = isStart ? 0 : height - child.getMeasuredHeight();
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), isStart ? child.getMeasuredHeight() : height);
        }

        // Runs after the final positions are set, so each child slides from its old left to its
        // new one. Clearing the runnable makes the animation play only once.
        if(animationRunnable != null) {
            animationRunnable.run();
            animationRunnable = null;
        }
    }

    /* ========================

       DATA MODEL

       ======================== */

    private Delegate delegate = null;
    private Runnable animationRunnable = null;
    /**
     * Package-visible. It stays -1 until onMeasure or a tap makes the first selection.
     */
    int indexSelected = -1;

    /* ========================

       NESTED TYPES

       ======================== */

    public interface Delegate {
        /**
         * Called with the item view and its index once that item becomes selected.
         */
        void onItemSelected(View itemView, int index);
        /**
         * Called for the previous selection before the new item's onItemSelected.
         */
        void onItemDeselected(View itemView, int index);
    }
}
