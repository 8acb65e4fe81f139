package com.brisalio.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.WeakHashMap;

/**
 * A scroll view that can be constrained to anchor a scroll to a particular view.  When the
 * ScrollView's layout is next run, the scroll position can be constrained around the anchor
 * view.  This allows you to anchor on a view to prevent the scroll from changing due to
 * layout changes around the anchored view.
 * 

 * After calling one of the anchorNextLayout methods, the next layout will be run with a
 * desire to keep the anchored view where it was.  During the layout, the 
 * {@link IScrollConstraint#constrainScroll(Rect,Rect)} will be called and the value it returns
 * will be used as the new scroll position.  If the constraint method returns a value < 0, the
 * scroll will go to 0.  You will get the current viewport as a param in this method in case you
 * want to use it.
 * 
 * Only one constraint will be applied.  If more than one is set, only the last one will be used.
 */
public class TristanScrollView extends ScrollView implements ScrollHost, IContentInsetListener {
	/**
	 * Default anchor animation length in milliseconds, used by anchorNextLayout() with no
	 * arguments.
	 */
	private static final int SCROLL_DURATION = 200;	// ms

	/**
	 * A view that is constrained through a scroll update.
	 */
	public interface IScrollConstraint {
		/**
		 * Returns the view that is being constrained
		 * @return View that is being constrained
		 */
		public View getConstrainedView();
		
		/**
		 * Get a new vertical scroll location based on the current viewport and the
		 * region inside the viewport that needs to stay in the same location on screen
		 * (the comparison region).<br>
		 * 
		 * The comparison region will be null if a parent view that was between the 
		 * viewport and the constrained view was in the process of animating and did not
		 * provide a frame.
		 * 
		 * @param viewport The current view of the scrolling content
		 * @param comparisonRegion The rectangle inside the viewport that needs to anchored
		 * 		during the scroll update
		 * @return New vertical scroll location, or a negative value to keep it at the top
		 */
		public int constrainScroll(Rect viewport, Rect comparisonRegion);
	}

	/**
	 * A view that has a child being animated in terms of position.
	 */
	public interface IAnimatedView {
		/**
		 * Returns the simulated rectangle for the child view.
		 */
		public Rect getChildRectForAutoscroll(View child, boolean applicationCoordinates);
	}

	/**
	 * Keys are held weakly, so a listener that is no longer referenced elsewhere drops out without
	 * being removed. The values are only markers.
	 */
	private final WeakHashMap<ScrollHostListener, Object> scrollListeners = new WeakHashMap<ScrollHostListener, Object>(1);
	
	/**
	 * Set by anchorNextLayout or anchorScroll, or found in onLayout. It is cleared after every
	 * layout that uses it, so it applies to one layout only.
	 */
	protected IScrollConstraint constraint = null;
	/**
	 * The number of ms to spend animating to the new scroll position after applying
	 * the anchor, or -1 if no update is necessary
	 */
	protected int anchorScrollDuration = -1;
	
	public TristanScrollView(final Context context) {
		super(context);
		this.setVerticalFadingEdgeEnabled(false);
	}

	public TristanScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.setVerticalFadingEdgeEnabled(false);
	}

	public TristanScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.setVerticalFadingEdgeEnabled(false);
	}
	
	/** @see View#computeScroll() */
	@Override
	public void computeScroll() {
		// Listeners are told after the superclass has advanced any fling or smooth scroll, so
		// getScrollY() already holds the new position.
		super.computeScroll();
		
		for(final ScrollHostListener listener: new ArrayList<>(this.scrollListeners.keySet())) {
			listener.onScroll(this);
		}
	}

	@Override
	public boolean addScrollHostListener(final ScrollHostListener listener) {
		// Returns true only if the listener was not already registered. Adding it twice keeps a
		// single entry.
		final Object oldVal = this.scrollListeners.put(listener, new Object());
		return (oldVal == null);
	}

	@Override
	public boolean removeScrollHostListener(final ScrollHostListener listener) {
		// Returns false if the listener was never registered or has already been collected.
		final Object value = this.scrollListeners.remove(listener);
		return (value != null);
	}
	
	// implementation of IContentInsetListener
    @Override
    public void onContentInsetsChanged(TranslucentHeaderLayout parent, Rect windowInsets, Rect contentInsets) {
		// apply the insets as scrollview padding
		TranslucentHeaderLayout.updatePadding(this, windowInsets, contentInsets);
		// let the content draw into the padding area
		this.setClipToPadding(false);
    }

	/**
	 * Anchor the scroll location to the visible view at the top of the next screen.  Default scroll
	 * duration will be used.
	 */
	public void anchorNextLayout() {
		this.anchorNextLayout(SCROLL_DURATION);
	}
	
	/**
	 * Anchor the scroll location to the visible view at the top of the next screen.
	 * @param scrollDuration Duration to use for scroll animation or -1 for no update
	 */
	public void anchorNextLayout(final int scrollDuration) {
		// This leaves any constraint that is already set. With no constraint, onLayout looks for
		// the view at the top of the viewport.
		this.anchorScrollDuration = scrollDuration;
	}
	
	/**
	 * Anchor the scroll location on the provided view constraint.  A new scroll location
	 * will be calculated after a layout of the ScrollView through a call to the IScrollConstraint.
	 * @param scrollDuration Duration to use for scroll animation or -1 for no update
	 * @param constraint The view to anchor
	 */
	public void anchorNextLayout(final int scrollDuration, final IScrollConstraint constraint) {
		// Replaces any earlier constraint, so only the last one set applies.
		this.constraint = constraint;
		this.anchorScrollDuration = scrollDuration;
	}
	
	/**
	 * Anchor the scroll location on the provided constraint.  This method will search
	 * for a view to anchor on and allow you to provide a callback to modify the new
	 * scroll position as it applies.
	 * @param scrollDuration Duration to use for scroll animation or -1 for no update
	 * @param constraint The view to anchor
	 */
	public static void anchorScroll(final int scrollDuration, final IScrollConstraint constraint) {
		// find a parent scroll view
		ViewParent parent = constraint.getConstrainedView().getParent();
		// This walks every ancestor, not just the direct parent, so it finds the nearest enclosing
		// TristanScrollView. If there is none, the call does nothing.
		TristanScrollView scrollView = null;
		while(parent != null) {
			if (parent instanceof TristanScrollView) {
				scrollView = (TristanScrollView)parent;
				break;
			}
			parent = parent.getParent();
		}

		// apply if found
		if (scrollView != null) {
			scrollView.anchorNextLayout(scrollDuration, constraint);
		}
	}
	
	/**
	 * Create a constraint object that will ensure that the target view remains in the
	 * same location on screen (position relative to the top of the screen). If the 
	 * target is below where it was before the layout, you can specify an optional
	 * padding value to move the scroll up a bit.  Same deal for top padding if the
	 * view moved up.
	 * 
	 * @param target The view to anchor
	 * @param topPadding Padding in px to apply when scrolling up to show view
	 * @param bottomPadding Padding in px to apply when scrolling down to show view
	 * @return An IScrollConstraint that maintains the location of the view on screen
	 */
	public static IScrollConstraint ensureVisibleConstraint(final View target, final int topPadding, final int bottomPadding) { 
		return new IScrollConstraint() {
			@Override
			public View getConstrainedView() { return target; }
			
			@Override
			public int constrainScroll(Rect viewport, Rect comparisonRegion) {
				// Starts from the current scroll, so a target already inside the padded viewport
				// causes no movement.
				int top = viewport.top;
				if (comparisonRegion != null) {
					// A target below the bottom edge scrolls down until its bottom sits
					// bottomPadding above the edge. Example: viewport 100..600 (height 500),
					// bottomPadding 20, region bottom 700 gives top = 700 + 20 - 500 = 220.
					if (comparisonRegion.bottom > viewport.bottom - bottomPadding) {
						top = comparisonRegion.bottom + bottomPadding - viewport.height();
					}
					// This check runs second, so when the target is taller than the viewport its
					// top wins over its bottom.
					if (comparisonRegion.top < top + topPadding) {
						top = comparisonRegion.top - topPadding;
					}
				}
				return top;	
			}
		};
	}

	/**
	 * Return the ViewDy of the view and y that should be anchored during scrolling
	 * @param parent The subtree to search
	 * @param y The location inside the parent of the top of the viewport
	 * @return ViewDy or null if no such view exists
	 */
	protected ViewDy findViewAtY(ViewGroup parent, int y) {
		// Search order: a hit that is INSIDE descends into its children. A hit that is
		// DISAPPEARING or a leaf is kept as it is. Anything else is OUTSIDE, with signed distances
		// to y.
		ArrayList<ViewDy> viewList = new ArrayList<ViewDy>();
		// search children
		for(int ii = 0; ii < parent.getChildCount(); ii++) {
			View view = parent.getChildAt(ii);
			Rect frame = rectForChild(view, true);
			// Views that are gone (null frame) or have zero height can't serve as anchors and are
			// skipped.
			if (frame != null && frame.height() > 0) {
				ViewDy avp = null;
				// Only the y coordinate is tested. frame.left is passed so the horizontal part of
				// the test always passes.
				if (frame.contains(frame.left, y)) {
					ViewDy.Proximity prox;
					// The view has a frame in application coordinates but none in its real layout,
					// so its animated parent is taking it away.
					if (rectForChild(view, false) == null) {
						prox = ViewDy.Proximity.DISAPPEARING;
					}
					else {
						prox = ViewDy.Proximity.INSIDE;
					}
					if ((view instanceof ViewGroup) && (prox != ViewDy.Proximity.DISAPPEARING)) {
						// y is converted into the child's coordinate space. If the recursion finds
						// nothing, nothing is added for this child.
						avp = this.findViewAtY((ViewGroup)view, y - frame.top);
					}
					else {
						avp = new ViewDy(view, frame, y, prox);
					}
				}
				else {
					// it's outside
					avp = new ViewDy(view, frame, y, ViewDy.Proximity.OUTSIDE);
				}
				
				if (avp != null) {
					viewList.add(avp);
				}
			}
		}
		
		// sort views by proximity, then by distance to y
		Collections.sort(viewList);
		
		// return visible view or closest invisible view
		ViewDy disappearingView = null;
		// The list is sorted INSIDE, then DISAPPEARING, then OUTSIDE. So the first INSIDE entry is
		// the nearest, and a disappearing view is recorded before any OUTSIDE entry is reached.
		for(ViewDy avp: viewList) {
			if (avp.proximity == ViewDy.Proximity.INSIDE) {
				return avp;
			}
			else if (avp.proximity == ViewDy.Proximity.DISAPPEARING) {
				disappearingView = avp;
			}
			else {
				// we'll use this one, but adjust the distance measurements to be 
				// offset from the disappearing view.
				// this gets us a meaningful direction (top or bottom)
				if (disappearingView != null) {
					// Offsetting the outside view's distances by the disappearing view's distances
					// makes the sign show which side of the disappearing view it lies on.
					avp.dyTop -= disappearingView.dyTop;
					avp.dyBottom -= disappearingView.dyBottom;
				}
				return avp;
			}
		}
		
		// Returned when there are no usable children. onLayout then has no constraint, and the
		// requested duration is cleared only once a constraint exists.
		return null;
	}
	
	/**
	 * An IAnimatedView parent gives a simulated frame and may return null for a child it is
	 * animating away. Otherwise a GONE view has no frame, and any other view uses its current
	 * layout bounds in parent coordinates.
	 */
	protected static Rect rectForChild(View child, boolean appCoordinates) {
		if ((child.getParent() instanceof IAnimatedView)) {
			return ((IAnimatedView)child.getParent()).getChildRectForAutoscroll(child, appCoordinates);
		}
		else if (child.getVisibility() == View.GONE) {
			return null;
		}
		else {
			return new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
		}
	}
	

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// find closest view if only provided a duration
		if ((this.anchorScrollDuration >= 0) && (this.constraint == null)) {
			// The anchor must be captured before super.onLayout moves the children, because its
			// distances describe the layout before the change.
			this.constraint = findViewAtY(this, this.getScrollY());
		}
		
		// run the layout
		super.onLayout(changed, left, top, right, bottom);

		// update the location, but only if there is a request to do so
		if (this.constraint != null) {
			View target = this.constraint.getConstrainedView();
			Rect frame = rectForChild(target, false);
			if ((frame != null) && (this.anchorScrollDuration >= 0)) {
				// create a frame that represents the target view's current location
				// relative to this view
				ViewParent container = target.getParent();
				// Adds up the offset of each ancestor until this view is reached, giving the
				// target's frame in this scroll view's content coordinates. If any ancestor is not
				// a View or has no frame, the region becomes null and the constraint gets null.
				while(container != this) {
					boolean containerIsView = ((container != null) && (container instanceof View));
					Rect containerFrame = null;
					if (containerIsView) {
						containerFrame = rectForChild((View)container, false);
						containerIsView = (containerFrame != null);
					}
					if (containerIsView == false) {
						// parent isn't a view 
						frame = null;
						break;
					}
					else {
						frame = new Rect(
								frame.left + containerFrame.left, 
								frame.top + containerFrame.top, 
								frame.right + containerFrame.left, 
								frame.bottom + containerFrame.top);
					}
					container = container.getParent();
				}
				
				// The viewport is in content coordinates: it spans from the scroll offset down by
				// the view's height.
				Rect viewport = new Rect(0, this.getScrollY(), this.getWidth(), this.getScrollY() + this.getHeight());
				int scrollY = this.constraint.constrainScroll(viewport, frame);
				// Negative results, including -1 from a constraint, are clamped to the top of the
				// content.
				if (scrollY < 0) scrollY = 0;
				// apply the scroll
				// on honeycomb and up, use property animation
				if (Build.VERSION.SDK_INT >= 11) {
					// This animates through the public scrollY property. The duration is the one
					// requested, which is never negative here because a duration of -1 skips the
					// update.
					ObjectAnimator animation = ObjectAnimator.ofInt(this, "scrollY", scrollY);
					animation.setDuration(this.anchorScrollDuration);
					animation.start();
				}
				else {
					this.smoothScrollTo(this.getScrollX(), scrollY);
				}
			}

			// Cleared even when no frame was found, so a stale anchor never carries over to a
			// later layout.
			this.constraint = null;
			this.anchorScrollDuration = -1;
		}
	}

	/**
	 * A tuple that associates a view, a relative distance from the view to a y
	 * position (top and bottom) and a proximity/visibility enum
	 *
	 */
	protected static class ViewDy implements Comparable<ViewDy>, IScrollConstraint {
		/**
		 * The declaration order sets the sort order in compareTo, so reordering these changes
		 * which anchor is chosen.
		 */
		public enum Proximity {INSIDE, DISAPPEARING, OUTSIDE};
		
		public View view;
		public int dyTop;
		public int dyBottom;
		public Proximity proximity;
		
		public ViewDy(View view, Rect frame, int dy, Proximity proximity) {
			this.view = view;
			this.proximity = proximity;
			// Positive dyTop means y lies below the view's top. dyBottom is negative while y is
			// above the bottom. Example: frame 100..300, y 150 gives dyTop 50 and dyBottom -150.
			this.dyTop = dy - frame.top;
			this.dyBottom = dy - frame.bottom; 
		}
		
		/**
		 * If the view is a short view in the middle of the screen, the distance from
		 * the top and bottom might be quite large and it may not make sense to anchor
		 * on the bottom of the view if the view is about to disappear off the top.
		 * This will return true if the view being measured should use the top or
		 * bottom for future comparisons and layout.
		 * @return absolute value of dyTop <= absolute value of dyBottom
		 */
		public boolean fromTop() {
			// Anchors on whichever edge is closer to y. A tie goes to the top.
			return (Math.abs(this.dyTop) <= Math.abs(this.dyBottom));
		}
		
		public int distance() {
			return Math.min(Math.abs(this.dyTop), Math.abs(this.dyBottom));
		}
		
		/** @see java.lang.Comparable#compareTo(java.lang.Object) */
		@Override
		public int compareTo(ViewDy another) {
			// first check proximity
			int diff = this.proximity.ordinal() - another.proximity.ordinal();
			// inside items come first, followed by disappearing, then outside
			if (diff == 0) {
				// same proximity: closest first
				diff = this.distance() - another.distance();
			}
			return diff;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "ViewDy [view=" + view + ", dyTop=" + dyTop + ", dyBot="
					+ dyBottom + ", proximity=" + proximity + "]";
		}
		
		// implementation of IScrollConstraint (mostly for convenience with view locked scrolling)
		@Override
		public View getConstrainedView() { return this.view; }
		// This will lock the screen to a particular view and prevent the scroll from moving if
		// that view ever changes position (usually because of something above it).
		@Override
		public int constrainScroll(Rect viewport, Rect comparisonRegion) {
			// With no region (an ancestor was animating), the scroll stays where it is.
			if (comparisonRegion == null) {
				return viewport.top;
			}
			
			int newScroll = -1;
			if (this.fromTop() ) {
				// This restores the distance the anchored edge had to the viewport top before the
				// layout. Example: dyTop 50 and a new top of 400 give scroll 450.
				newScroll = comparisonRegion.top + this.dyTop;
			}
			else {
				newScroll = comparisonRegion.bottom + this.dyBottom;
			}
			return newScroll;	
		}
	}
}
