/*
 * Spreads child views over gridCount inner LinearLayouts placed side by side, lazily and one view
 * per pass. addGridView queues a view in newViews, and an add pass moves the head of that queue
 * into the grid with the smallest measured extent. It does so only while that grid ends within the
 * visible area of the nearest ScrollHost ancestor plus preloadPages lengths of it. Add and
 * visibility passes are posted to the view's handler, each guarded by a flag so repeated requests
 * collapse into one, and layout changes and scrolls request both. A visibility pass hides placed
 * views outside the preload band and shows the rest, while changing gridCount or orientation
 * rebuilds the grids and queues every view again.
 */
package com.brisalio.widget;

import static com.brisalio.util.ViewUtils.getViewName;
import static com.brisalio.util.ViewUtils.printIfDebugTag;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.brisalio.util.ViewUtils;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

public class IrregularGridView extends LinearLayout implements ScrollHostListener {
    /**
     * Reused by each add pass to hold this view's locally visible area, so no Rect is allocated
     * per pass.
     */
    private final Rect visibleRect = new Rect();

    private int gridCount;
    private int preloadPages;
	/**
	 * Set while a visibility pass is posted and not yet run; read and written only while
	 * synchronized on this view.
	 */
	private boolean offscreenViewUpdateQueued;
	/**
	 * Set while an add pass is posted; while it is set, further add requests return at once
	 * instead of running inline.
	 */
	private boolean checkAddMoreViewsQueued = false;
    private boolean skipLazyLoadAnimation;

	/**
	 * The inner column or row layouts, one per gridCount; after attachment these are the only
	 * direct children.
	 */
	private final LinkedList<LinearLayout> grids = Lists.newLinkedList();
	/**
	 * Views given to addGridView that no grid holds yet, in the order they will be placed.
	 */
	private final LinkedList<View> newViews = Lists.newLinkedList();
	/**
	 * Views already placed in a grid; addGridView and the add pass keep a view in at most one of
	 * newViews and addedViews.
	 */
	private final LinkedList<View> addedViews = Lists.newLinkedList();

	private ScrollHost scroller;

	public IrregularGridView(Context context) {
		this(context, null);
	}

	/**
	 * gridCount starts at 0, so reading it through setGridCount runs rebuildGrids; with the
	 * default of 2 the grids exist before the constructor returns.
	 */
	public IrregularGridView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IrregularGridView);

        setGridCount(a.getInt(R.styleable.IrregularGridView_gridCount, 2));
        setPreloadPages(a.getInt(R.styleable.IrregularGridView_preloadPages, 2));
        setSkipLazyLoadAnimation(a.getBoolean(R.styleable.IrregularGridView_skipLoadAnimation, false));
		a.recycle();
	}

	/**
	 * Rebuilds only on a real change. Add passes need at least one grid, since getSmallestGrid
	 * calls grids.getFirst(), which throws NoSuchElementException on an empty list.
	 */
	public void setGridCount(final int gridCount) {
		if (this.gridCount != gridCount) {
			this.gridCount = gridCount;
			rebuildGrids();
		}
	}

	/**
	 * The outer orientation decides how grids stack: HORIZONTAL puts vertical columns side by
	 * side, so rebuildGrids must recreate them with the crossed orientation.
	 */
	@Override
	public void setOrientation(int orientation) {
		if (getOrientation() != orientation) {
			super.setOrientation(orientation);
			rebuildGrids();
		}
	}

	public int getGridCount() {
		return gridCount;
	}

    public int getPreloadPages() {
        return preloadPages;
    }

    /**
     * Read on each add and visibility pass; no pass is scheduled here, so a new value takes effect
     * at the next layout change or scroll.
     */
    public void setPreloadPages(int preloadPages) {
        this.preloadPages = preloadPages;
    }

    public boolean isSkipLazyLoadAnimation() {
        return skipLazyLoadAnimation;
    }

    public void setSkipLazyLoadAnimation(boolean skipLazyLoadAnimation) {
        this.skipLazyLoadAnimation = skipLazyLoadAnimation;
    }

    /**
     * Once attached (a handler exists) this throws; before attachment it returns without adding
     * the view. Views go in through addGridView.
     */
    @Deprecated @Override public void addView(View view) {
        if (getHandler() != null) {
            throw new UnsupportedOperationException("Views should not be added directly to this layout.");
        }
	}
	
	/**
	 * Always throws; internal code bypasses it through super.removeView.
	 */
	@Deprecated @Override public void removeView(View view) {
        throw new UnsupportedOperationException("Views should not be removed manually from this layout.");
	}

	/**
	 * Duplicates, whether queued or placed, are ignored. Returns its argument, so a caller can add
	 * and keep the typed view in one expression.
	 */
	public <V extends View> V addGridView(V view) {
		if (!addedViews.contains(view) && !newViews.contains(view)) {
			printIfDebugTag(this, "Added grid view: %s", getViewName(view));
			newViews.add(view);
			scheduleCheckAddMoreViews();
		}
		return view;
	}
	
	/**
	 * Removes the view from both lists, from every grid and from this layout directly, since a
	 * view not yet moved into a grid can still be a direct child.
	 */
	public void removeGridView(View view) {
		newViews.remove(view);
		addedViews.remove(view);
		for (LinearLayout grid : grids) {
			grid.removeView(view);
		}
		super.removeView(view);
		printIfDebugTag(this, "Removed grid view: %s", getViewName(view));
	}
	
	public void removeAllGridViews() {
		for (LinearLayout grid : grids) {
			grid.removeAllViews();
		}
		// Iterates over a copy because super.removeView changes the child list; the grid
		// containers stay and only their contents go.
		for (View child : ImmutableList.copyOf(ViewUtils.viewop(this).children())) {
			if (!grids.contains(child)) {
				super.removeView(child);
			}
		}
		newViews.clear();
		addedViews.clear();
		printIfDebugTag(this, "Removed all grid views");
	}

	/**
	 * Counts queued views as well as placed ones.
	 */
	public int getGridViewCount() {
		return addedViews.size() + newViews.size();
	}
	
	/**
	 * Placed views come first, then queued ones in queue order.
	 */
	public ImmutableList<View> getGridViews() {
		return ImmutableList.<View>builder().addAll(addedViews).addAll(newViews).build();
	}

	public <V extends View> ImmutableList<V> getGridViews(final Class<V> cls) {
		ImmutableList.Builder<V> tempList = ImmutableList.builder();
		for (View test : getGridViews()) {
			if (cls.isInstance(test)) {
				tempList.add(cls.cast(test));
			}
		}
		return tempList.build();
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Children inflated from a layout resource end up as direct children;
		// move them into the grids as grid views.
		ImmutableList.Builder<View> children = ImmutableList.builder();
		for (int i = 0; i < getChildCount(); i++) {
			children.add(getChildAt(i));
		}
		// Iterates over the snapshot built above, since removing children while indexing with
		// getChildAt would skip views.
		for (View child : children.build()) {
			if (!grids.contains(child)) {
				super.removeView(child);
				addGridView(child);
			}
		}

		// Registers with the nearest ScrollHost ancestor only; its scroll events drive later add
		// and visibility passes.
		for (ViewParent a = getParent(); a != null; a = a.getParent()) {
			if (a instanceof ScrollHost) {
				scroller = (ScrollHost)a;
				scroller.addScrollHostListener(this);
				break;
			}
		}
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Unregisters so the host's scroll events stop scheduling passes while this view is
		// detached.
		if (scroller != null) {
			scroller.removeScrollHostListener(this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Only a change of bounds requests passes, so layouts that leave the bounds unchanged post
		// no extra work.
		if (changed) {
			printIfDebugTag(this, "Layout changed.");
			scheduleCheckAddMoreViews();
			scheduleUpdateVisibility();
		}
	}
	
	@Override
	public void onScroll(ScrollHost host) {
		scheduleCheckAddMoreViews();
		scheduleUpdateVisibility();
	}

	@Override public void childHasTransientStateChanged(View child, boolean hasTransientState) {
		super.childHasTransientStateChanged(child, hasTransientState);

		// Once this group no longer has transient state, retry the add pass that the posted
		// runnable postpones while transient state is present.
		if (!hasTransientState()) {
			scheduleCheckAddMoreViews();
		}
	}

	/**
	 * Posts the pass when one is already queued, when gridCount is not 1 and some view is placed,
	 * or when a layout is pending; otherwise, and always in edit mode, it runs inline. With two
	 * grids and no pending layout, the first view is therefore placed at once and later ones wait
	 * for the handler.
	 */
	private void scheduleCheckAddMoreViews() {
		if (!isInEditMode() &&
		        (checkAddMoreViewsQueued || (gridCount != 1 && !addedViews.isEmpty()) ||
		             isLayoutRequested())) {

			// Let's queue up an add pass and get out of the way for now.
			// This stuff is kind of expensive, and depending on the use case,
			// we could fire off lots of add passes.
			synchronized (this) {
				if (checkAddMoreViewsQueued) {
					return;
				}

				printIfDebugTag(this, "Scheduling add pass.");
				// The flag takes postOrCleanup's return value, so it stays false when that call
				// reports that nothing was posted.
				checkAddMoreViewsQueued = ViewUtils.postOrCleanup(this, new Runnable() {
					@Override public void run() {
						synchronized (IrregularGridView.this) {
							checkAddMoreViewsQueued = false;

							// Postpone the add pass while a layout is pending, the view is detached
							// or it has transient state.
							if (gridCount > 1 && !addedViews.isEmpty() &&
							        Build.VERSION.SDK_INT >= 16) {
								if (getHandler() == null || isLayoutRequested() || hasTransientState()) {
									printIfDebugTag(IrregularGridView.this, "Postponing add pass, gridCount: %d, isLayoutRequested: %s, handler: %s, transient: %s",
										gridCount, isLayoutRequested(), getHandler(), hasTransientState());
									return;
								}
							}
						}
						// Runs outside the lock, which guards only the queued flag.
						checkAddMoreViews();
					}
				});
			}
		}
		else {
			checkAddMoreViews();
		}
	}

	/**
	 * Adds at most one queued view per call, then schedules a visibility pass; the remaining views
	 * wait for a later add pass.
	 */
	private void checkAddMoreViews() {
		if (newViews.isEmpty()) {
			printIfDebugTag(this, "Skipping add pass, no more new views to add.");
			return;
		}

		final LinearLayout grid = getSmallestGrid();

		// The distance check applies only when a ScrollHost ancestor exists; without one the head
		// of the queue is added unconditionally.
		for (ViewParent a = getParent(); a != null; a = a.getParent()) {
			if (a instanceof ScrollHost) {
				getLocalVisibleRect(visibleRect);

				int gridEnd;
				int visibleEnd;

				// With HORIZONTAL the grids are columns, so the check runs along y. Example:
				// visible bottom 800, visible height 800 and preloadPages 2 give visibleEnd 800 +
				// 1600 = 2400; a grid with top 0 and measured height 2500 gives gridEnd 2500, so
				// the pass stops.
				if (getOrientation() == HORIZONTAL) {
					gridEnd = grid.getTop() + grid.getMeasuredHeight();
					visibleEnd = visibleRect.bottom + visibleRect.height() * preloadPages;
				}
				else if (getOrientation() == VERTICAL) {
					gridEnd = grid.getLeft() + grid.getMeasuredWidth();
					visibleEnd = visibleRect.right + visibleRect.width() * preloadPages;
				}
				else {
					throw new UnsupportedOperationException("Bad orientation: " + getOrientation());
				}

				if (gridEnd > visibleEnd) {
					printIfDebugTag(this, "Skipping add pass, gridEnd: %d > visibleEnd: %d.",
						gridEnd, visibleEnd);
					return;
				}
				break;
			}
		}

		View newView = newViews.removeFirst();
        addedViews.add(newView);
		// We want the view to be laid out off-screen, so set the initial visibility to invisible.
		newView.setVisibility(View.INVISIBLE);
        // An INVISIBLE view still takes space in layout, so this grid's measured size grows by the
        // view, which the next add pass compares.
        grid.addView(newView, getGridViewLayoutParams(newView));

		printIfDebugTag(this, "Added view: %s, scheduling visibility pass.", getViewName(newView));
		scheduleUpdateVisibility();
	}

	/**
	 * Keeps the view's own LinearLayout.LayoutParams as they are, converts any other type through
	 * generateLayoutParams, and falls back to defaults when the view has none.
	 */
	private LayoutParams getGridViewLayoutParams(View view) {
		LayoutParams result;
		
		ViewGroup.LayoutParams testParams = view.getLayoutParams();
		if (testParams instanceof LayoutParams) {
			result = (LayoutParams)testParams;
		}
		else if (testParams != null) {
			result = generateLayoutParams(testParams);
		}
		else {
			result = generateDefaultLayoutParams();
		}
		
		return result;
	}
		
	/**
	 * Children of a column (HORIZONTAL outer layout) fill its width; children of a row wrap in
	 * both dimensions.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		if (getOrientation() == HORIZONTAL) {
			return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Edit mode updates at once; otherwise at most one visibility pass is queued at a time.
	 */
	private void scheduleUpdateVisibility() {
		if (isInEditMode()) {
			updateVisibility();
			return;
		}

		synchronized (this) {
			if (offscreenViewUpdateQueued) {
				return;
			}
			printIfDebugTag(this, "Scheduling visibility pass.");
			offscreenViewUpdateQueued = ViewUtils.postOrCleanup(this, new Runnable() {
				@Override public void run() {
					synchronized (IrregularGridView.this) {
						offscreenViewUpdateQueued = false;
					}
					updateVisibility();
				}
			});
		}
	}
	
	/**
	 * Skips entirely while detached, when there is no handler.
	 */
	private void updateVisibility() {
		if (getHandler() == null) {
			printIfDebugTag(this, "Skipping visibility pass: no handler.");
			return;
		}

		printIfDebugTag(this, "Doing visibility pass.");

		Rect scrollerVisibleRect = new Rect();

		// getLocalVisibleRect returns false when no part of this view is visible. A zero width or
		// height shows every placed view, while a sized but off-screen view hides them all.
		if (!getLocalVisibleRect(scrollerVisibleRect)) {

			if (getWidth() == 0 || getHeight() == 0) {
				printIfDebugTag(this, "Forcing all to visible since we have no size.");
				for (View view : addedViews) {
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				printIfDebugTag(this, "Forcing all to invisible since we are not on-screen.");
				for (View view : addedViews) {
					view.setVisibility(View.INVISIBLE);
				}
			}
			return;
		}

		// A view stays visible while it overlaps the visible rect widened by preloadPages lengths
		// on each side. Example: top 1000, bottom 1800, height 800 and preloadPages 2 give a band
		// from -600 to 3400, so a view with bottom -700 or top 3500 becomes INVISIBLE. Visibility
		// is set only when it changes.
		for (View view : addedViews) {
			if (getOrientation() == HORIZONTAL) {
                if (view.getBottom() < scrollerVisibleRect.top - scrollerVisibleRect.height() * preloadPages ||
                        view.getTop() > scrollerVisibleRect.bottom + scrollerVisibleRect.height() * preloadPages) {
                    if (view.getVisibility() != INVISIBLE) {
                        printIfDebugTag(this, "Became invisible: %s", getViewName(view));
                        view.setVisibility(INVISIBLE);
                    }
                } else {
                    if (view.getVisibility() != VISIBLE) {
                        printIfDebugTag(this, "Became visible: %s", getViewName(view));
                        view.setVisibility(VISIBLE);
                    }
                }
			}
			else {
                if (view.getRight() < scrollerVisibleRect.left - scrollerVisibleRect.width() * preloadPages ||
                        view.getLeft() > scrollerVisibleRect.right + scrollerVisibleRect.width() * preloadPages) {
                    if (view.getVisibility() != INVISIBLE) {
                        printIfDebugTag(this, "Became invisible: %s", getViewName(view));
                        view.setVisibility(INVISIBLE);
                    }
                } else {
                    if (view.getVisibility() != VISIBLE) {
                        printIfDebugTag(this, "Became visible: %s", getViewName(view));
                        view.setVisibility(VISIBLE);
                    }
                }
			}
		}
	}

	/**
	 * Picks the grid with the least measured extent along the stacking axis. Ties go to the grid
	 * with fewer children, and remaining ties to the earlier grid; the smallest < 0 test makes the
	 * first grid the initial candidate.
	 */
	private LinearLayout getSmallestGrid() {
		int smallest = -1;
		LinearLayout smallestGrid = grids.getFirst();
		for (LinearLayout grid : grids) {
			final int size = getGridSize(grid);
			printIfDebugTag(this, "Grid %d, size: %d, children: %d, layout requested: %s",
				grids.indexOf(grid), size, grid.getChildCount(), grid.isLayoutRequested());
			if ((smallest < 0) ||
				(size < smallest) ||
				(size == smallest && grid.getChildCount() < smallestGrid.getChildCount())) {

				smallest = size;
				smallestGrid = grid;
			}
		}
		printIfDebugTag(this, "Smallest grid is %d", grids.indexOf(smallestGrid));
		return smallestGrid;
	}
	
	/**
	 * In edit mode grids are compared by child count; otherwise by measured height for columns and
	 * measured width for rows.
	 */
	private int getGridSize(LinearLayout grid) {
		if (isInEditMode()) {
			return grid.getChildCount();
		}
		final int orientation = getOrientation();
		if (orientation == HORIZONTAL) {
			return grid.getMeasuredHeight();
		}
		return grid.getMeasuredWidth();
	}
	
	private void rebuildGrids() {
		//
		// This can be called via setOrientation() from the superclass constructor before
		// the fields are initialized.
		//
		if (addedViews == null) {
			return;
		}

		printIfDebugTag(this, "Rebuilding grids.");
		// Gathers placed views before queued ones, so the rebuilt grids get them back through
		// addGridView in their previous order.
		final List<View> pool = Lists.newLinkedList(addedViews);
		pool.addAll(newViews);
		removeAllGridViews();
		grids.clear();
		// removeAllViews drops the old grid containers, which removeAllGridViews keeps.
		removeAllViews();
		// Every grid gets the same weight of 1, so the grids split the cross axis equally.
		for (int i = 0; i < gridCount; i++) {
			LinearLayout grid = new LinearLayout(getContext());
			// Divider settings are copied from this layout so each grid draws the same dividers
			// between its children; this is done only on API 16 and up.
			if (Build.VERSION.SDK_INT >= 16) {
				grid.setShowDividers(getShowDividers());
				grid.setDividerDrawable(getDividerDrawable());
				grid.setDividerPadding(getDividerPadding());
			}
			if (getOrientation() == HORIZONTAL) {
				grid.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				grid.setOrientation(VERTICAL);
			}
			else {
				grid.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
				grid.setOrientation(HORIZONTAL);
			}
			grids.add(grid);
			super.addView(grid);
		}
		for (View view : pool) {
			addGridView(view);
		}
	}

}
