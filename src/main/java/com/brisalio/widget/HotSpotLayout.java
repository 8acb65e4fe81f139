/*
 * HotSpotLayout is a FrameLayout that places one view per hot spot from a DataSource over a
 * container child, scaling each spot's location from the source's bounds to the container's
 * rectangle. updateHotSpots keeps the map of inactive views in step with the source's collection
 * and wires touch or click activation onto each view. When a spot is active, it adds that spot's
 * active view and can show a shade. onLayout first lets FrameLayout place every child, then finds
 * the container's rectangle and re-positions each hot spot view by its anchor, shifting a view
 * back inside when it overflows and its spot allows it. AbstractHotSpot creates its views and
 * location lazily and caches them until reset.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.brisalio.util.ViewUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

public class HotSpotLayout extends FrameLayout implements View.OnClickListener {

	private final View shadeView;

	/**
	 * Holds the current inactive view for each hot spot; onLayout also reads its values to keep
	 * these views out of the container search.
	 */
	private final Map<HotSpot, View> inactiveHotSpotViews = Maps.newHashMap();
	/**
	 * Refilled at the start of each onLayout and read by layoutHotSpotView, so it must be set
	 * before any hot spot is placed.
	 */
	private final Rect containerRect = new Rect();

	private boolean activateOnTouch;
	private boolean activateOnClick;
	private boolean activationShade;
	private int hotspotContainerId;

	private DataSource dataSource;
	private HotSpot activeHotSpot;
	private View activeHotSpotView;

	public HotSpotLayout(Context context) {
		this(context, null);
	}

	public HotSpotLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HotSpotLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Defaults are touch activation off, click activation and shade on, and container id 0,
		// which means no container id.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.HotSpotLayout);
		setActivateOnTouch(attributes.getBoolean(R.styleable.HotSpotLayout_activateOnTouch, false));
		setActivateOnClick(attributes.getBoolean(R.styleable.HotSpotLayout_activateOnClick, true));
		setActivationShade(attributes.getBoolean(R.styleable.HotSpotLayout_activationShade, true));
		setHotspotContainer(attributes.getResourceId(R.styleable.HotSpotLayout_hotspotContainer, 0));
		attributes.recycle();

		// The shade is added in the constructor, so it is child 0 unless XML children are inflated
		// ahead of it; with no container id, onLayout uses the first child other than the shade and
		// the hot spot views as the container.
		shadeView = new View(context);
		addView(shadeView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		shadeView.setBackgroundColor(Color.argb(85, 0, 0, 0));
		shadeView.setOnClickListener(this);
		shadeView.setVisibility(GONE);
	}

	public void setDataSource(@Nullable DataSource dataSource) {
		this.dataSource = dataSource;
		updateHotSpots();
	}

	public void setActivateOnTouch(boolean activateOnTouch) {
		this.activateOnTouch = activateOnTouch;
	}

	public void setActivateOnClick(boolean activateOnClick) {
		this.activateOnClick = activateOnClick;
		// With the listener set, a click on the layout itself that no hot spot view consumes
		// reaches onClick and deactivates.
		if (activateOnClick) setOnClickListener(this);
		else setClickable(false);
	}

	public void setActivationShade(boolean activationShade) {
		this.activationShade = activationShade;
	}

	public boolean isActivationShade() {
		return activationShade;
	}

	public void setHotspotContainer(int hotspotContainerId) {
		this.hotspotContainerId = hotspotContainerId;
	}

	public boolean deactivate() {
		return activate(null);
	}

	public boolean activate(@Nullable HotSpot spot) {
		// The check is by identity, so re-activating the current spot, or deactivating when
		// nothing is active, returns false without a rebuild.
		if (activeHotSpot == spot) return false;
		activeHotSpot = spot;
		updateHotSpots();
		return true;
	}

	public void updateHotSpots() {
		// A null data source counts as an empty collection, so the first loop drops every inactive
		// view.
		Collection<HotSpot> hotSpots = dataSource == null ? ImmutableList.<HotSpot>of() : dataSource.getHotSpots();

		// Removing through the iterator drops entries for spots no longer in the collection while
		// the map is being walked.
		for (Iterator<Map.Entry<HotSpot,View>> iterator = inactiveHotSpotViews.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<HotSpot, View> entry = iterator.next();
			if (!hotSpots.contains(entry.getKey())) {
				removeView(entry.getValue());
				iterator.remove();
			}
		}

		for (final HotSpot hotSpot : hotSpots) {
			View newView = hotSpot.getView(this, false);
			// A null inactive view removes the map entry, so the old view goes. Otherwise the old
			// view stays mapped until put replaces it. A spot that returns the same cached view
			// gives oldView == newView and is left as it is.
			View oldView = newView == null ? inactiveHotSpotViews.remove(hotSpot) : inactiveHotSpotViews.get(hotSpot);
			if (oldView != newView) {
				if (oldView != null) removeView(oldView);
				if (newView != null) {
					// Down activates the spot and stops the parent from intercepting the gesture.
					// Up or cancel releases the parent and deactivates, so touch activation lasts
					// only while the finger is down.
					if (activateOnTouch) {
						newView.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
										getParent().requestDisallowInterceptTouchEvent(true);
										activate(hotSpot);
										return true;
									case MotionEvent.ACTION_UP:
									case MotionEvent.ACTION_CANCEL:
										getParent().requestDisallowInterceptTouchEvent(false);
										deactivate();
										return true;
									default:
										return false;
								}
							}
						});
					}
					if (activateOnClick) {
						newView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								activate(hotSpot);
							}
						});
					}
					inactiveHotSpotViews.put(hotSpot, newView);
					// addView would throw for a view that already has a parent, so only detached
					// views are added.
					if (newView.getParent() == null) addView(newView);
				}
			}
		}
		// The shade is brought to the front before the active view is appended, so a newly added
		// active view draws above the shade and the inactive views.
		if (activeHotSpot != null) {
			View activeHotSpotView = activeHotSpot.getView(this, true);
			if (this.activeHotSpotView != null && this.activeHotSpotView != activeHotSpotView)
				removeView(this.activeHotSpotView);
			if (activationShade) {
				shadeView.bringToFront();
				shadeView.setVisibility(VISIBLE);
			}
			if (activeHotSpotView != null && activeHotSpotView.getParent() == null) addView(activeHotSpotView);
			this.activeHotSpotView = activeHotSpotView;
		} else if (activeHotSpotView != null) {
			shadeView.setVisibility(GONE);
			removeView(activeHotSpotView);
			activeHotSpotView = null;
		}
	}


	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Hot spot views added without params get WRAP_CONTENT, not FrameLayout's MATCH_PARENT, so
		// they measure to their content.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// FrameLayout places all children first; the hot spot views are then laid out again over
		// that placement.
		super.onLayout(changed, left, top, right, bottom);

		View container = null;
		if (hotspotContainerId != 0) {
			container = findViewById(hotspotContainerId);
		}
		// Falls back to the first child other than the shade and the hot spot views, then to this
		// layout itself, as the area that hot spot locations are mapped into.
		for (int i = 0; container == null && i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != shadeView && child != activeHotSpotView && !inactiveHotSpotViews.containsValue(child)) container = child;
		}
		ViewUtils.viewop(container != null ? container : this).rectInView(this, containerRect);

		for (Map.Entry<HotSpot,View> entry : inactiveHotSpotViews.entrySet()) {
			layoutHotSpotView(entry.getKey(), entry.getValue(), false);
		}
		// The active view is placed after the inactive ones, using its active anchor.
		if (activeHotSpot != null && activeHotSpotView != null) {
			layoutHotSpotView(activeHotSpot, activeHotSpotView, true);
		}
	}

	@Override
	public void onClick(View v) {
		deactivate();
	}

	public void layoutHotSpotView(HotSpot spot, View view, boolean active) {
		// With no data source there are no bounds to scale against, so the view keeps the position
		// FrameLayout gave it.
		if (dataSource == null) return;

		Point point = spot.getLocation();
		int hotPointPixelX = point.x, hotPointPixelY = point.y;

		Point locationBounds = dataSource.getLocationBounds();
		int boundsWidth = locationBounds.x, boundsHeight = locationBounds.y;

		// Scale the location from the data source's bounds to the container's size
		if (boundsWidth > 0) hotPointPixelX *= ((double) containerRect.width() / (double) boundsWidth);
		// With location (50, 20), bounds (100, 40) and a 400×200 container, x becomes 50×4.0 = 200
		// and y becomes 20×5.0 = 100. The compound assignment truncates back to int, and a zero
		// bound leaves that axis unscaled.
		if (boundsHeight > 0) hotPointPixelY *= ((double) containerRect.height() / (double) boundsHeight);

		Anchor anchor = spot.getAnchor(this, view, active, 0, 0);
		// The anchor's corner of the view's own measured box is the point placed on the scaled
		// location, so l and t are offset back by it.
		Point anchorPoint = anchor.cornerOf(new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()));
		int l = containerRect.left + hotPointPixelX - anchorPoint.x;
		int t = containerRect.top + hotPointPixelY - anchorPoint.y;

		int r = l + view.getMeasuredWidth();
		int b = t + view.getMeasuredHeight();

		// How far the view overflows the right/bottom edge, limited so it doesn't move past the left/top edge
		int shiftX = Math.min(Math.max(0, r - getWidth()), l);
		// Example: with width 500, l = 450 and view width 100, r = 550 and shiftX = min(50, 450) =
		// 50. A negative l yields a negative shift, which moves the view right onto the left edge.
		int shiftY = Math.min(Math.max(0, b - getHeight()), t);

		if (shiftX != 0 || shiftY != 0) {
			// The spot is asked again, this time with the overflow, and may choose an anchor that
			// fits; if it does, the position and shift are recomputed.
			Anchor shiftAnchor = spot.getAnchor(this, view, active, shiftX, shiftY);
			if (shiftAnchor != anchor) {
				anchorPoint = shiftAnchor.cornerOf(new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()));
				l = containerRect.left + hotPointPixelX - anchorPoint.x;
				t = containerRect.top + hotPointPixelY - anchorPoint.y;
				r = l + view.getMeasuredWidth();
				b = t + view.getMeasuredHeight();

				shiftX = Math.min(Math.max(0, r - getWidth()), l);
				shiftY = Math.min(Math.max(0, b - getHeight()), t);
			}

			if (shiftX != 0 || shiftY != 0) {
				// The spot decides whether to apply the shift; AbstractHotSpot applies it only to
				// active views.
				if (spot.constrainToBounds(HotSpotLayout.this, view, active, shiftX, shiftY)) {
					l -= shiftX;
					t -= shiftY;
					r -= shiftX;
					b -= shiftY;
				}
			}

			measureChild(view,
					MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
			);
		}

		ViewUtils.printIfDebugTag(HotSpotLayout.this,
				"Hotspot at: %d, %d [bounds: %d, %d], anchor: %s, layed out at: l=%d, t=%d, r=%d, b=%d",
				point.x, point.y, boundsWidth, boundsHeight, anchor, l, t, r, b);

		view.layout(l, t, r, b);
	}

	/**
	 * shiftX and shiftY are 0 on the first getAnchor call and hold the overflow on the retry. A
	 * null view from getView means the spot shows nothing in that state.
	 */
	public static interface HotSpot {

		View    getView(HotSpotLayout layout, boolean active);

		Point   getLocation();

		Anchor  getAnchor(HotSpotLayout layout, View view, boolean active, int shiftX, int shiftY);

		boolean constrainToBounds(HotSpotLayout layout, View view, boolean active, int shiftX, int shiftY);

	}

	/**
	 * Hot spots are created on the first getHotSpots call and the same collection is returned
	 * afterwards. Location bounds give the size of the location coordinate space; a non-positive
	 * axis is not scaled.
	 */
	public static abstract class DataSource<H extends HotSpot> {

		private Collection<H> hotSpots;

		public Collection<H> getHotSpots() {
			if (hotSpots == null) hotSpots = createHotSpots();
			return hotSpots;
		}

		protected abstract Collection<H> createHotSpots();

		public abstract Point getLocationBounds();

	}

	public static abstract class AbstractHotSpot implements HotSpot {

		private View activeView;
		private View inactiveView;
		private Point location;

		protected abstract View createView(HotSpotLayout layout, boolean active);

		protected abstract Point createLocation();

		@Override
		public View getView(HotSpotLayout layout, boolean active) {
			// Caching keeps the view identity stable, so updateHotSpots finds oldView == newView
			// and does not re-add or rewire it.
			if (active) return activeView != null ? activeView : (activeView = createView(layout, true));
			return inactiveView != null ? inactiveView : (inactiveView = createView(layout, false));
		}

		@Override
		public Point getLocation() {
			if (location == null) location = createLocation();
			return location;
		}

		@Override
		public Anchor getAnchor(HotSpotLayout layout, View view, boolean active, int shiftX, int shiftY) {
			return Anchor.CENTER;
		}

		@Override
		public boolean constrainToBounds(HotSpotLayout layout, View view, boolean active, int shiftX, int shiftY) {
			return active;
		}

		/**
		 * After reset the next getView creates new views, and updateHotSpots then swaps the old
		 * inactive view, or a different active view, for the new one.
		 */
		public void reset() {
			activeView = null;
			inactiveView = null;
			location = null;
		}

	}

}
