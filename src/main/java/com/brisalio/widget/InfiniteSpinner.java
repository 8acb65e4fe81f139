package com.brisalio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewParentCompat;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.google.common.collect.Lists;
import com.brisalio.util.Accessibility;
import com.brisalio.util.StringUtils;
import com.brisalio.util.ViewOperator;
import com.brisalio.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
* InfiniteSpinner
*
* Features:
* - Arbitrary-length list of views
* - Supports any size items (including items larger then the InfiniteSpinner width)
* - Items do not need to be the same width
* - Optional arrows drawn over the spinner
* - Flings through items and auto-centers: like galleries and horizontal scrollview
* - Extensible and configurable -- see the Delegate and Config classes
*
**/
public class InfiniteSpinner extends PanSwipeView
{
	/** Delegate interface for InfiniteSpinner.
	 * Must be set with InfiniteSpinner.setDelegate(Delegate)
	 * Optional Config is another delegate that handles more complex setup issues */
	public interface Delegate
	{
		/** Gets the view for the specified item */
		public View getSpinnerItemView(InfiniteSpinner spinner, int index);

		/** Gets the number of valid index values.
		 * Note: it is possible to have more than two item views with the same index in some cases (see Config)*/
		public int getSpinnerItemCount(InfiniteSpinner spinner);

		/** Callback when a selection is made/changed */
		public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view);

		/** Callback when an existing selection is no longer active */
		public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view);
	}

	/** Delegate interface for InfiniteSpinner accessibility texts.
	 * Must be set with InfiniteSpinner.setSpinnerAccessibilityDelegate(SpinnerAccessibilityDelegate) */
	public static interface SpinnerAccessibilityDelegate {
		/** Returns some localized string of the form "label x of y" */
		String getSpinnerLabelXOfYString(InfiniteSpinner spinner);
		
		/** Gets the accessibility description for a spinner item */
		CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index);
	}

	/** Alternate configuration interface for InfiniteSpinner.
	 * Optionally submitted via InfiniteSpinner.setConfig(Config).
	 * The default implementation sets the spinner to be: scroll-able, cyclic and auto-centering on the selected item. */
	public static class Config
	{
		/** Speficies whether other views should also be preloaded before/past the visible area */
		public int extraViewsToPreload(InfiniteSpinner spinner)
		{ return 0; }

		/** Initial item -- should be a view that exists in the delegate -- if shouldInitiallySelectMiddleItem returns false */
		public int initiallySelectedItem(InfiniteSpinner spinner)
		{ return 0; }

		/** Specifies whether the selected item is scrolled back to the center after a drag */
		public boolean shouldAutoCenterOnSelectedItem(InfiniteSpinner spinner)
		{ return true; }

		/** Specifies whether the spinner can be scrolled by touch */
		public boolean shouldScroll(InfiniteSpinner spinner)
		{ return true; }
		
		/** Will repeat items cyclically if true */
		public boolean shouldRepeatItems(InfiniteSpinner spinner)
		{ return true; }

		/** Specifies whether items are laid out right to left (default: follows the locale) */
		public boolean shouldLayoutRightToLeft()
		{return StringUtils.isLocaleRightToLeft(); }

		/** Returns whether to initially select the middle item in the spinner */
		public boolean shouldInitiallySelectMiddleItem(InfiniteSpinner spinner)
		{ return false; }

		/** Returns whether to allow touches on all items -- will retag other items ambiguously and send to the wrong target */
		public boolean shouldAllowTouchesOnAllItems(InfiniteSpinner spinner)
		{ return false; }

		/** Returns the width of the view item, including margins.
			Override this if you are animating or translating a container view instead of the actual target view */
		public int getItemWidth(InfiniteSpinner spinner, int index, View view)
		{ return view.getMeasuredWidth() + ViewUtils.viewop(view).getMarginWidth(); }

		/** Returns an additional amount of padding to put between each view in pixels (default: 0) */
		public int getInterItemPadding()
		{ return 0; }
		
		/** Returns a MeasureSpec to be given to a particular child for the purpose of measuring a known parent width
		 *@param spinner spinner object
		 *@param parentWidth the width of the spinner
		 *@param index the child's index
		 *@param view the child view
		 *@return a MeasureSpec to be used with view.measure() */
		public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int parentWidth, int index, View view)
		{ 
			return ViewGroup.getChildMeasureSpec(
					View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
					ViewUtils.viewop(view).getMarginWidth(), view.getLayoutParams().width
				); 
		}
	}

	protected Delegate delegate = new EmptyDelegate();
	protected Config config = new Config();
	protected final List<View> itemViews = new ArrayList<View>();
	protected int itemCount;
	protected ItemTag tagItemSelected;

	/**Current X offset from the item */
	protected int xOffset;
	private boolean selectionHasChanged = false;
	protected static final long K_ANIMATION_DURATION = 200;
	private int idDrawableWidth = 0;
	private int idDrawableHeight = 0;
	protected Drawable drawableArrow = null;
	private int centerXOffset = 0;
	protected boolean arrowOnTop = true;
	protected boolean animating = false;
	private AccessHelper accessHelper;
	protected SpinnerAccessibilityDelegate accessibilityDelegate;

	public InfiniteSpinner(Context context) {
		super(context);
		init();
	}

	public InfiniteSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromXML(attrs);
	}

	public InfiniteSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromXML(attrs);
	}

	private void initFromXML(AttributeSet attrs)
	{
		TypedArray a = getContext().obtainStyledAttributes(
				attrs,
                R.styleable.InfiniteSpinner);

		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i)
		{
			int attr = a.getIndex(i);
			if (attr == R.styleable.InfiniteSpinner_forceWidthToDrawable)
				idDrawableWidth = a.getResourceId(attr, 0);
			else if (attr == R.styleable.InfiniteSpinner_forceHeightToDrawable)
				idDrawableHeight = a.getResourceId(attr, 0);
			else if (attr == R.styleable.InfiniteSpinner_arrowDrawable)
			{
				int id = a.getResourceId(attr, 0);
				if (id > 0)
					drawableArrow = getContext().getResources().getDrawable(id);
				else
					drawableArrow = null;
			}
			else if(attr == R.styleable.InfiniteSpinner_arrowOnTop)
			{
				arrowOnTop = a.getBoolean(attr, true);
			}
			else if(attr == R.styleable.InfiniteSpinner_centerXOffset)
			{
				centerXOffset = a.getDimensionPixelOffset(attr, 0);
			}				
		}
		init();
	}

	protected void init()
	{
		if (!isInEditMode()) {
			accessHelper = new AccessHelper(this);
			ViewCompat.setAccessibilityDelegate(this, accessHelper);
		}
	}

	public void setDelegate(Delegate delegate)
	{ 
		// A null delegate is swapped for an empty one with zero items, so the rest of the class
		// never checks it.
		this.delegate = (delegate == null) ? new EmptyDelegate() : delegate; 
		reloadData();
	}

	/** Sets the delegate for accessibility text for this object, enabling accessibility */
	public void setSpinnerAccessibilityDelegate(SpinnerAccessibilityDelegate accessibilityDelegate) { 
		this.accessibilityDelegate = accessibilityDelegate; 
	}

	public void setConfig(Config config) { 
		this.config = config; 
	}

	// Called when the delegate changes data about the list
	public void reloadData()
	{
		if(delegate != null)
			itemCount = delegate.getSpinnerItemCount(this);
		else
			itemCount = 0;
		tagItemSelected = null;

		itemViews.clear();
		// All views go because their tags refer to the old item list.
		removeAllViews();
		requestLayout();
	}	

	public static class Widths
	{
		public int wStart = 0;
		public int wEnd = 0;
		public int wCenter = 0;
		public int iviewMiddle = 0;
		public View viewMiddle = null;
	}

	/**
	 * Invalidates the item count and adjusts the loaded views to account for the new item count
	 */
	public void invalidateItemCount() {
		int itemCount = delegate.getSpinnerItemCount(this);
		// If the selected item is no longer available, selected the last valid item
		if (tagItemSelected != null &&
			tagItemSelected.index >= itemCount) {
			// When itemCount falls to zero the selection is cleared instead.
			if (itemCount > 0)
				selectIndex(itemCount - 1);
			else
				tagItemSelected = null;
		}
		this.itemCount = itemCount;

		// Remove views that are no longer valid in the list
		Iterator<View> iter = itemViews.iterator();
		while (iter.hasNext()) {
			View v = iter.next();
			// Removing views past the end may leave gaps in the repetition sequence that
			// itemViewIndexForTag relies on.
			if (getTag(v).index >= this.itemCount) {
				removeView(v);
				iter.remove();
			}
		}
	}

	/**
	 * Selects a new index in the list. This calls onSpinnerItemSelected on the Delegate registered with this object,
	 * and it changes internal tags and user interfaces representing the current selection.
	 */
	public void selectIndex(int index) {
		ItemTag tagNextSel;
		if ( config.shouldRepeatItems(this) && tagItemSelected != null) {
			int itemDiff = index - tagItemSelected.index;
			// If the difference is greater than half the number of items in the spinner,
			// calculate the shorter difference -- that is, the distance to the other end.
			// We don't want to interpret the index that jumps the greatest number of boundaries
			// as the direction for this jump.
			if (itemDiff >= 0) {
				int shorterItemDiff = itemDiff - itemCount;
				// If the distance in the negative direction is shorted, use that
				if (Math.abs(itemDiff) > Math.abs(shorterItemDiff))
					itemDiff = shorterItemDiff;
			}				
			else {
				int shorterItemDiff = itemCount + itemDiff;
				// The >= here and the > in the positive branch break a tie toward a positive diff:
				// with itemCount 10 both +5 and -5 resolve to +5.
				if (Math.abs(itemDiff) >= Math.abs(shorterItemDiff))
					itemDiff = shorterItemDiff;
			}
			// The target keeps the current repetition cycle, so the chosen repeated copy is the
			// one nearest the current selection.
			tagNextSel = tagItemSelected.add(itemDiff, itemCount);
		}
		else
			tagNextSel = new ItemTag(index, 0);

		// Make sure the specified view is loaded
		ensureView(tagNextSel, false);
		changeSelection(tagNextSel);
		animateToZeroOffset(true);
	}

	/**
	 * Returns the currently selected index.
	 * @return The index of the currently selected item, or `config.initiallySelectedItem()` if no item is selected yet.
	 */
	public int getSelectedIndex() {
		if (tagItemSelected != null)
			return tagItemSelected.index;
		else
			return config.initiallySelectedItem(this);
	}

	protected void animateToZeroOffset(boolean easeInAndOut)
	{
		// At offset zero there is nothing to animate and the layout stays as is.
		if (xOffset == 0) return;
		animating = true;
		cleanupViews();
		ensureViewsToSelectItem(tagItemSelected, 0);
		int xPrevOffset = xOffset;
		// The layout is moved to its final place at once, then each view is animated from its
		// previous offset back to zero.
		xOffset = 0;
		ensureViewsAndLayoutChildren();
		BaseInterpolator interpolator = easeInAndOut ? new AccelerateDecelerateInterpolator() : new DecelerateInterpolator();
		for(final View v : itemViews)
		{
			TranslateAnimation ta = new TranslateAnimation(xPrevOffset, 0, 0, 0);
			ta.setInterpolator(interpolator);
			ta.setDuration(K_ANIMATION_DURATION);
			ta.setAnimationListener(new Animation.AnimationListener() {
				@Override
				@TargetApi(11)
				public void onAnimationEnd(Animation animation) {
					// Only the first finished animation clears the flag and requests layout.
					if (animating)
					{
						animating = false;
						requestLayout();
					}
					v.setTranslationX(0);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			v.startAnimation(ta);
		}
	}

	protected static ItemTag getTag(View v)
	{
		return (v == null) ? null : (ItemTag)v.getTag(R.id.spinner_item_tag);
	}

	protected static class ItemTag implements Comparable<ItemTag>
	{
		public int index;
		public int repetition;
		public ItemTag(int index, int repetition)
		{ this.index = index; this.repetition = repetition; }

		public ItemTag add(int distance, int modulo)
		{
			if (modulo == 0)
				return this;
			// Floor-division wrap: with modulo 5, index 1, distance -3 gives i = -2 % 5 = -2 and r
			// = repetition + 0, then r drops by one and i becomes 3, so [1,0] plus -3 is [3,-1].
			int i = (index+distance) % modulo;
			int r = repetition + (index+distance) / modulo;
			// Java integer division truncates toward zero, so a negative remainder needs one repetition
			// subtracted here to keep the tag on the correct cycle.
			if (i < 0)
				r -= 1;
			if (i < 0) i += modulo;
			return new ItemTag(i, r);
		}

		public int distanceTo(ItemTag other, int modulo)
		{
			// Tags map to one linear position, repetition * modulo + index; with modulo 5, [3,-1]
			// to [1,0] is 1*5 + (1-3) = 3 steps forward.
			return (other.repetition - repetition) * modulo + (other.index - index);
		}

		/**
		 * Hash and equality both use index and repetition, so two views for the same item in
		 * different cycles are distinct tags.
		 */
		@Override public int hashCode() { return (index + 31) * 31 + repetition; }

		/** {@inheritDoc} */
		@Override public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (ItemTag.class != obj.getClass()) {
				return false;
			}
			ItemTag oth = (ItemTag)obj;
			return compareTo(oth) == 0;
		}

		/** {@inheritDoc} */
		@Override public int compareTo(ItemTag rhs) {
			// Orders by repetition first, then by index within a repetition, which matches the
			// left-to-right order of itemViews.
			return repetition == rhs.repetition ? (index-rhs.index) : (repetition-rhs.repetition);
		}

		@Override public String toString() { return "[" + index + "," + repetition + "]"; }
	}

	private class EmptyDelegate implements Delegate
	{
		@Override
		public View getSpinnerItemView(InfiniteSpinner spinner, int index)
		{ return new View(getContext()); }
		@Override
		public int getSpinnerItemCount(InfiniteSpinner spinner)
		{ return 0; }
		@Override
		public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view)
		{ }
		@Override
		public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view)
		{ }
	}

	private void changeSelection(ItemTag tag)
	{
		if (tag == null)
			return;
		if (tag.equals(tagItemSelected))
			return;
		selectionHasChanged = true;

		// Requires the tag to be loaded already; callers run ensureView first or pass a tag read
		// from a loaded view.
		View view = itemViews.get(itemViewIndexForTag(tag));
		delegate.onSpinnerItemSelected(this, tag.index, view);
		if (accessHelper != null) {
			accessHelper.invalidateRoot();
			accessHelper.requestAccessibilityFocus(tag.index);
		}
		int offsetDelta = 0;
		if (tagItemSelected != null)
		{
			// Converts the selection change into pixels so that xOffset still holds the old visual
			// position; animateToZeroOffset then slides from there to the new centre.
			offsetDelta = distance(tagItemSelected, 0, tag, 0);
			int indexPrevSel = itemViewIndexForTag(tagItemSelected);
			if (indexPrevSel >= 0)
			{
				view = itemViews.get(indexPrevSel);
				delegate.onSpinnerItemDeselected(this, tagItemSelected.index, view);
			}
		}
		tagItemSelected = tag;
		xOffset += offsetDelta;
	}

	protected int getWidthOfItem(View view)
	{
		return config.getItemWidth(this, getTag(view).index, view);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params)
	{
		return params instanceof ViewGroup.MarginLayoutParams;
	}

	@Override
	protected FrameLayout.LayoutParams generateDefaultLayoutParams()
	{
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Returns the pixel distance between the centers of tag and tag2, adjusted by ivStart - start */
	private int distance(ItemTag tag, int start, ItemTag tag2, int ivStart)
	{
		int ivi = itemViewIndexForTag(tag);
		int ivi2 = ivi + tag.distanceTo(tag2, itemCount);
		int itd = Integer.signum(ivi2-ivi);
		int d = ivStart - start;
		// Walks from one view to the other in the direction of itemd, counting half widths at both
		// ends; for widths 100, 60, 80 from the first to the third the distance is 50 + 60 + 40 =
		// 150. The bounds check stops at the ends of itemViews.
		for(int i=ivi; i!=ivi2+itd && 0 <= i && i < itemViews.size(); i+=itd)
		{
			int w = getWidthOfItem(itemViews.get(i));
			if (i==ivi || i==ivi2)
				w /= 2;
			d += w*itd;
		}
		if (config.shouldLayoutRightToLeft())
			return -d;
		return d;
	}

	private int itemViewIndexForTag(ItemTag tag)
	{
		if (itemCount == 0) return -1;
		if (itemViews.size() == 0) return -1;
		ItemTag firstTag = getTag(itemViews.get(0));
		// Valid only because itemViews always holds consecutive tags with no gaps; the distance
		// from the first tag is then the list position. A tag before the first view gives a
		// negative result, which is returned as is.
		int i = firstTag.distanceTo(tag, itemCount);
		return (i < itemViews.size()) ? i : -1;
	}

	// The item view represents an index -- if there are more then one view, an arbitrary one is selected
	protected Widths ensureView(ItemTag tag, boolean notifySelectedItem)
	{
		Widths widths = new Widths();
			
		if (itemCount == 0) return widths;

		// Check for the item among existing views
		for(View view : itemViews)
		{
			int comp = getTag(view).compareTo(tag);
			if (comp < 0)
			{
				widths.wStart += getWidthOfItem(view);
				widths.iviewMiddle += 1;
			}
			else if (comp > 0)
				widths.wEnd += getWidthOfItem(view);
			else
			{
				widths.wCenter = getWidthOfItem(view);
				widths.viewMiddle = view;
			}
		}

		// Item isn't currently loaded, center around the side with the requested size
		if (widths.viewMiddle == null)
		{
			// A nonzero wStart means every loaded view is before the tag, because any view at or
			// after it would add to wCenter or wEnd.
			if (widths.wStart > 0)
			{
				// Add items from start to end
				ItemTag tagEnd = getTag(itemViews.get(itemViews.size()-1));
				// Fills the gap one tag at a time so itemViews stays consecutive; the loop ends on
				// the requested tag, which becomes the middle view.
				while(tagEnd.compareTo(tag) < 0)
				{
					tagEnd = tagEnd.add(1, itemCount);
					widths.viewMiddle = addViewWithTag(tagEnd);
					itemViews.add(widths.viewMiddle);
				}
				widths.iviewMiddle = itemViews.size()-1;
			}
			else if (widths.wEnd > 0)
			{
				// Add items from end to start
				ItemTag tagStart = getTag(itemViews.get(0));
				while(tagStart.compareTo(tag) > 0)
				{
					tagStart = tagStart.add(-1, itemCount);
					widths.viewMiddle = addViewWithTag(tagStart);
					itemViews.add(0, widths.viewMiddle);
				}
				widths.iviewMiddle = 0;
			}
			else
			{
				// No items preloaded yet -- load an arbitrary one
				widths.viewMiddle = addViewWithTag(tag);
				itemViews.add(widths.viewMiddle);
				widths.iviewMiddle = 0;
			}
			widths.wCenter = getWidthOfItem(widths.viewMiddle);

			if (notifySelectedItem)
			{
				// Uses tagItemSelected, not the tag argument, so callers passing true must request
				// the selected tag.
				delegate.onSpinnerItemSelected(this, tagItemSelected.index, widths.viewMiddle);
				if (accessHelper != null) {
					// Must invalidate hierarchy because the child count has changed, and then request accessibility focus
					//  on the new element
					accessHelper.invalidateRoot();
					accessHelper.requestAccessibilityFocus(tagItemSelected.index);
				}
			}
		}
		return widths;
	}

	/** Ensures views are loaded to fill the visible area around the given tag, centered with the given offset.
	    Returns the index in itemViews of the view for the tag, or -1 if there are no items. */
	protected int ensureViewsToSelectItem(ItemTag tag, int offset)
	{
		// Bulk load all intermediate views
		if (itemCount == 0) return -1;
		Widths widths = ensureView(tag, true);

		boolean useRightToLeft = config.shouldLayoutRightToLeft();

		// Determine the ideal position of the item view (all calculations are useLTR calculations)
		int xLeft;
		int xRight;
		// centerXOffset and the drag offset both move the target centre; the free space each side
		// is measured from it.
		int xCenter = getCenterX() + offset;
		if (useRightToLeft) {
			xLeft = getWidth() - xCenter - widths.wCenter/2;
			xRight = xCenter - widths.wCenter/2;
		}
		else {
			xLeft = xCenter - widths.wCenter/2;
			xRight = getWidth() - xCenter - widths.wCenter/2;
		}

		// Load views on each side until the space on that side is filled
		while (widths.wStart < xLeft && addItemToStart(widths)) {
		}
		while (widths.wEnd < xRight && addItemToEnd(widths)) {
		}

		// Counts the number of views off screen to account for any extra views loaded for visibility reasons
		int startViewsOffscreen = 0;
		int endViewsOffscreen = 0;
		int numPx = 0;
		// Counts how many views lie wholly beyond the visible edge so that extraViewsToPreload
		// adds only what is still missing.
		for(int i=widths.iviewMiddle-1; i>=0; --i)
		{
			View view = itemViews.get(i);
			if (numPx >= xLeft)
			{
				startViewsOffscreen = i+1;
				break;
			}
			numPx += getWidthOfItem(view);
		}
		numPx = 0;
		for(int i=widths.iviewMiddle+1; i<itemViews.size(); ++i)
		{
			View view = itemViews.get(i);
			if (numPx >= xRight)
			{
				endViewsOffscreen = itemViews.size() - i;
				break;
			}
			numPx += getWidthOfItem(view);
		}

		// Add more views to account for any views we want to appear just offscreen
		int extra = config.extraViewsToPreload(this);
		int n = extra - startViewsOffscreen;
		while(n > 0 && addItemToStart(widths))
			--n;
		n = extra - endViewsOffscreen;
		while(n > 0 && addItemToEnd(widths))
			--n;

		// Return the index of view that is at idealPos
		return widths.iviewMiddle;
	}

	protected boolean addItemToEnd(Widths widths)
	{
		ItemTag tagLast = getTag(itemViews.get(itemViews.size()-1));
		ItemTag tagNext = tagLast.add(1, itemCount);
		View view = addViewWithTag(tagNext);
		if (view == null)
			return false;
		widths.wEnd += getWidthOfItem(view);
		itemViews.add(view);
		return true;
	}

	protected boolean addItemToStart(Widths widths)
	{
		ItemTag tagFirst = getTag(itemViews.get(0));
		ItemTag tagNext = tagFirst.add(-1, itemCount);
		View view = addViewWithTag(tagNext);
		if (view == null)
			return false;
		widths.wStart += getWidthOfItem(view);
		itemViews.add(0, view);
		widths.iviewMiddle += 1;
		return true;
	}

	// Adds a view to the ViewGroup and sets the appropriate tag
	protected View addViewWithTag(ItemTag tag)
	{
		// Without repetition only cycle zero exists, so null marks the end of the list in both
		// directions.
		if (!config.shouldRepeatItems(this) && tag.repetition != 0)
			return null;
		View view = delegate.getSpinnerItemView(this, tag.index);
		// Item views are hidden from accessibility because AccessHelper reports each item as a
		// virtual child of this view.
		Accessibility.hideViewAndChildren(view);

		addView(view);
		// The tag is set after addView and before measuring because getItemWidth overrides and
		// later lookups read it from the view.
		view.setTag(R.id.spinner_item_tag, tag);
		ViewOperator viewop = ViewUtils.viewop(view);
		
		int heightMS = 0;
		// With WRAP_CONTENT the spinner has no height to hand down, so 0, an UNSPECIFIED spec,
		// lets the child choose its own height.
		if (getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			heightMS = getChildMeasureSpec(
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY),
				getPaddingTop()+getPaddingBottom()+viewop.getMarginHeight(),
				view.getLayoutParams().height
			);
		}
		int spinnerMeasuredWidth = getMeasuredWidth()-getPaddingLeft()-getPaddingRight();
		view.measure(config.getViewWidthMeasureSpec(this, spinnerMeasuredWidth, tag.index, view), heightMS);
		return view;
	}

	protected void cleanupViews()
	{
		boolean useRTL = config.shouldLayoutRightToLeft();
		int xVisibleBegin = useRTL ? getWidth() : 0;
		int xVisibleEnd = useRTL ? 0 : getWidth();
		int iviewPastEnd = -1;
		int iview0Hidden = -1;
		for(int i=0; i<itemViews.size(); ++i)
		{
			View view = itemViews.get(i);

			int xViewBegin = useRTL ? view.getRight() : view.getLeft();
			int xViewEnd = useRTL ? view.getLeft() : view.getRight();
			boolean needsCleanup = useRTL ? xVisibleBegin < xViewEnd : xViewEnd < xVisibleBegin;
			boolean isPastEnd = useRTL ? xViewBegin < xVisibleEnd : xVisibleEnd < xViewBegin;

			if (needsCleanup)
				iview0Hidden = i;
			if (isPastEnd)
			{
				iviewPastEnd = i;
				break;
			}
		}
		// Remove items after the visible range, keeping the preloaded ones
		if (iviewPastEnd >= 0)
		{
			// Views after the first one past the visible end are removed, keeping
			// extraViewsToPreload of them.
			int numKeep = iviewPastEnd + config.extraViewsToPreload(this);
			while (itemViews.size() > numKeep)
			{
				View view = itemViews.get(numKeep);
				itemViews.remove(numKeep);
				removeView(view);
			}
		}
		// Remove items before the visible range, keeping the preloaded ones
		int numRemove = iview0Hidden - config.extraViewsToPreload(this);
		if (numRemove >= 0)
		{
			for(int i=0; i<= numRemove; ++i)
			{
				View view = itemViews.get(0);
				itemViews.remove(0);
				removeView(view);
			}
		}
	}

	public int getCenterXOffset()
	{
		return centerXOffset;
	}

	public void setCenterXOffset(int centerXOffset)
	{
		this.centerXOffset = centerXOffset;
	}

	// Gets the x,y position conceptually in the center of the ViewGroup
	public int getCenterX()
	{
		return getWidth()/2+centerXOffset;
	}

	public int getCenterY()
	{
		return getHeight()/2;
	}

	protected int indexMiddle;

	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		ensureViewsAndLayoutChildren(false);
	}

	protected void ensureViewsAndLayoutChildren()
	{
		ensureViewsAndLayoutChildren(true);
	}

	protected void relayout(View view, int l, int t, int r, int b, boolean remeasure)
	{
		if (remeasure) {
			view.measure(MeasureSpec.makeMeasureSpec(r-l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b-t, MeasureSpec.EXACTLY));
		}
		view.layout(l,t,r,b);
	}

	protected void relayout(View view, int posX, int posY, boolean remeasure)
	{
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		int l = posX-width/2;
		// The odd pixel goes on the right and bottom so that an odd width of 5 spans exactly 5
		// pixels: l = x-2, r = x+3.
		int r = posX+width/2+width%2;
		int t = posY-height/2;
		int b = posY+height/2+height%2;
		relayout(view, l, t, r, b, remeasure);
	}

	protected void ensureViewsAndLayoutChildren(boolean remeasureItemViews)
	{
		boolean bCenterViewChanged = false;

		if (tagItemSelected == null)
		{
			xOffset = 0;
			if (!config.shouldInitiallySelectMiddleItem(this))
			{
				int indexSelected = config.initiallySelectedItem(this);
				// Must use data source's itemCount -- can't invalidate yet
				if (indexSelected < 0 || indexSelected >= delegate.getSpinnerItemCount(this))
					indexSelected = 0;
				tagItemSelected = new ItemTag(indexSelected, 0);
			}
			else {
				// Middle of the list; for 4 items this is index 1, the left one of the two middle
				// items.
				tagItemSelected = new ItemTag((itemCount-1)/2, 0);
				if (!config.shouldAutoCenterOnSelectedItem(this) || !config.shouldScroll(this))
					bCenterViewChanged = true;
			}
		}

		// Load/find the view to the left of the center (or wCenter of a two-view middle)
		indexMiddle = ensureViewsToSelectItem(tagItemSelected, xOffset);

		// Offset the items so that the whole row of loaded views is centered
		if (bCenterViewChanged)
		{
			int wLeft = 0;
			int wTotal = 0;
			for(int i=0; i<itemViews.size(); ++i)
			{
				int w = getWidthOfItem(itemViews.get(i));

				wTotal += w;
				if (i < indexMiddle)
					wLeft = wTotal;
				else if (i == indexMiddle)
					wLeft += w/2;
			}
			// Shifts the row so its whole span is centred; with widths 100, 60, 80 and middle
			// index 1 it gives wLeft 130, wTotal 240 and xOffset 10.
			xOffset = wLeft - wTotal/2;
		}
		int y = getCenterY();

		if (indexMiddle >= 0)
		{
			// Render the middle view
			View view = itemViews.get(indexMiddle);
			int x = getCenterX() + xOffset;
			relayout(view, x, y, remeasureItemViews);

			int endcapWidth = config.getInterItemPadding();
			int dir = config.shouldLayoutRightToLeft() ? -1 : 1; // Which direction to draw in: 1 for left-to-right or -1 for right-to-left
			// Stack items on the left
			for(int i=indexMiddle-1; i>=0; --i)
			{
				// Each step moves by half of the current view and half of the next plus padding,
				// so centres of items of different widths line up edge to edge.
				x -= getWidthOfItem(view)*dir/2;
				view = itemViews.get(i);
				x -= getWidthOfItem(view)*dir/2 + endcapWidth*dir;
				relayout(view, x, y, remeasureItemViews);
			}

			// Stack items on the right
			view = itemViews.get(indexMiddle);
			x = getCenterX() + xOffset;
			for(int i=indexMiddle+1; i<itemViews.size(); ++i)
			{
				x += getWidthOfItem(view)*dir/2;
				view = itemViews.get(i);
				x += getWidthOfItem(view)*dir/2 + endcapWidth*dir;
				relayout(view, x, y, remeasureItemViews);
			}
		}

		// Layout the arrow
		if (drawableArrow != null)
		{
			int wView = drawableArrow.getIntrinsicWidth();
			int hView = drawableArrow.getIntrinsicHeight();
			int xLeft = getCenterX() - wView/2;
			int yTop = arrowOnTop ? 0 : (getHeight()-hView);
			drawableArrow.setBounds(xLeft, yTop, xLeft+wView, yTop+hView);
		}
		// While the slide animation runs, views are still drawn at their old translated positions,
		// so they must not be removed yet.
		if (!animating)
			cleanupViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// If the user set width to a bitmap, keep that size
		int wSpec = widthMeasureSpec;
		int hSpec = heightMeasureSpec;
		Drawable drawableW = null;
		Drawable drawableH = null;
		if (idDrawableWidth != 0)
		{
			drawableW = getResources().getDrawable(idDrawableWidth);
			wSpec = MeasureSpec.makeMeasureSpec(drawableW.getIntrinsicWidth(), MeasureSpec.EXACTLY);
			drawableH = drawableW;
		}
		// When both attributes name the same drawable, the width drawable already set the height.
		if (idDrawableHeight != idDrawableWidth)
			drawableH = (idDrawableHeight != 0) ? getResources().getDrawable(idDrawableHeight) : null;
		if (drawableH != null)
			hSpec = MeasureSpec.makeMeasureSpec(drawableH.getIntrinsicHeight(), MeasureSpec.EXACTLY);

		int wRequested = FrameLayout.getDefaultSize(getSuggestedMinimumWidth(), wSpec);
		int hRequested = 0;
		int wAvailable = wRequested - getPaddingLeft() - getPaddingRight();
		for(View view : itemViews)
		{
			ViewOperator op = ViewUtils.viewop(view);
			int hOverhead = getPaddingTop() + getPaddingBottom() + op.getMarginHeight();
			view.measure(
				config.getViewWidthMeasureSpec(this, wAvailable, getTag(view).index, view),
				getChildMeasureSpec(hSpec, hOverhead, view.getLayoutParams().height)
			);
			hRequested = Math.max(hRequested, view.getMeasuredHeight() + op.getMarginHeight());
		}
		// A second pass, because MATCH_PARENT children can take the height only once every child
		// has been measured.
		for(View view : itemViews)
		{
			// Views filling the parent's height get the height of the tallest item
			if (view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT)
			{
				int h = hRequested - ViewUtils.viewop(view).getMarginHeight();
				view.measure(config.getViewWidthMeasureSpec(this, wAvailable, getTag(view).index, view), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(wRequested, FrameLayout.resolveSize(hRequested+getPaddingTop()+getPaddingBottom(), hSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawableArrow != null)
			drawableArrow.draw(canvas);
	}
	
	private View itemViewAtX(int xScreen) {
		// Searched from the end so that where two views touch, the later one wins.
		for (View v : Lists.reverse(itemViews)) {
			if (v.getLeft() < xScreen && xScreen <= v.getRight())
				return v;
		}
		return null;
	}

	@Override
	protected boolean shouldScroll() {
		return config.shouldScroll(this);
	}

	@Override
	protected void onTouchGestureBegin() {
		super.onTouchGestureBegin();
		selectionHasChanged = false;
	}

	@Override
	protected void onDrag(float totalDeltaX, float lastDeltaX) {
		// Uses the position the centre will reach after this drag step so the selection follows
		// the item passing under it.
		changeSelection(getTag(itemViewAtX(getCenterX() + (int)lastDeltaX)));
		xOffset -= lastDeltaX;
		ensureViewsAndLayoutChildren();
	}

	@Override
	protected void onDragEnd(int advanceViews) {
		if (config.shouldAutoCenterOnSelectedItem(this))
		{
			// A fling advances by advanceViews only when the drag did not already move the
			// selection, so items are not skipped twice.
			if (advanceViews != 0 && !selectionHasChanged) {
				advanceViews *= config.shouldLayoutRightToLeft() ? -1 : 1;
				ItemTag nextTag = tagItemSelected.add(advanceViews, itemCount);
				// Without repetition a fling past either end is ignored and the spinner settles
				// back on the current item.
				if (config.shouldRepeatItems(this) || nextTag.repetition == 0) {
					ensureView(nextTag, false);
					changeSelection(nextTag);
				}
			}
			// A plain release eases in and out; after a fling, deceleration carries the motion on.
			animateToZeroOffset(advanceViews == 0);
		}
	}

	@Override
	protected void onTap(int xViewport) {
		changeSelection(getTag(itemViewAtX(xViewport)));
		animateToZeroOffset(true);
	}

	@Override
	protected boolean shouldBlockChildTouchEvents(int xViewport) {
		if (!config.shouldAllowTouchesOnAllItems(this)) {
			// Allowing only the center view to receive gestures is necessary because
			//  the InfiniteSpinner with repeating views might retag a
			//  view that is about to receive an ACTION_UP event. This will permanently
			//  change the view's tag as seen by the InfiniteSpinner, and the up gesture
			//  will apply to an existing view with the newly changed tag.
			int idx = itemViewIndexForTag(tagItemSelected);
			if (idx >= 0) {
				View v = itemViews.get(idx);
				// Touches outside the selected view are blocked; with no loaded selected view all
				// touches are blocked.
				if (xViewport < v.getLeft() || xViewport > v.getRight())
					return true;
			}
			else {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchHoverEvent(MotionEvent event) {
		if (accessHelper != null && accessHelper.dispatchHoverEvent(event))
			return true;
		return super.dispatchHoverEvent(event);
	}

	/** Uses hitrects to manage accessibility interactions for child elements */
	private class AccessHelper extends AccessibilityDelegateCompat
	{
		private static final int INVALID_ID = Integer.MIN_VALUE;
		private int focusedVirtualViewId = INVALID_ID;
		private int hoveredVirtualViewId = INVALID_ID;
		private AccessNodeProvider nodeProvider;
		private AccessibilityManager manager;
		private View view;

		public AccessHelper(android.view.View parentView)
		{
			this.view = parentView;
			if (!parentView.isInEditMode())
				manager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		}
		private class AccessNodeProvider extends AccessibilityNodeProviderCompat {
			/** {@inheritDoc}*/
			@Override
			public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
				return createNode(virtualViewId);
			}

			/** {@inheritDoc}*/
			@Override
			public boolean performAction(int virtualViewId, int action,
					Bundle arguments) {
				return AccessHelper.this.performAction(virtualViewId, action, arguments);
			}
		}

		@Override
		public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
			if (nodeProvider == null)
				nodeProvider = new AccessNodeProvider();
			return nodeProvider;
		}
		private boolean isImportantForAccessibility()
		{
			final int important = ViewCompat.getImportantForAccessibility(InfiniteSpinner.this);
			return important == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES
					|| important == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
		}

		/**
		 * Updates the hovered virtual view from hover {@link MotionEvent}s when
		 * the Explore by Touch feature is enabled. Hovering anywhere over the
		 * spinner hovers the selected item.
		 * @param event The hover event to dispatch to the virtual view hierarchy.
		 * @return Whether the hover event was handled (always false).
		 */
		public boolean dispatchHoverEvent(MotionEvent event) {
			if (!manager.isEnabled())
				return false;
			                         
			if (AccessibilityManagerCompat.isTouchExplorationEnabled(manager) && isImportantForAccessibility()) {
				final int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_HOVER_ENTER:
				case MotionEvent.ACTION_HOVER_MOVE: {
					// Any hover lands on the selected item; virtual view ids are item indices.
					updateHoveredVirtualView(tagItemSelected.index);
					// False lets the hover event go on to the normal view dispatch.
					return false;// Returning 'true' indicates that the containing node was processed
				}
				case MotionEvent.ACTION_HOVER_EXIT: {
					updateHoveredVirtualView(INVALID_ID);
					return false;	// Returning 'true' indicates that the containing node was processed
				}
				}
			}
			return false; // Returning 'true' indicates that the containing node was processed
		}

		/**
		 * Changes the hovered virtual view, sending hover enter and exit events.
		 */
		private void updateHoveredVirtualView(int virtualViewId) {
			if (hoveredVirtualViewId == virtualViewId)
				return;

			final int previousVirtualViewId = hoveredVirtualViewId;
			hoveredVirtualViewId = virtualViewId;
			// Enter is sent for the new view before exit for the old one.
			if (virtualViewId != INVALID_ID) {
				sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
			}
			if (previousVirtualViewId != INVALID_ID) {
				sendEventForVirtualView(previousVirtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
			}
		}

		public void invalidateRoot() {
			sendEventForVirtualView(AccessibilityNodeProviderCompat.HOST_VIEW_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
			view.invalidate();
		}

		private AccessibilityEvent createEvent(int virtualViewId, int eventType) {
			switch (virtualViewId) {
			case AccessibilityNodeProviderCompat.HOST_VIEW_ID:
				return createEventForHost(eventType);
			default:
				return createEventForChild(virtualViewId, eventType);
			}
		}

		/**
		 * Creates an {@link AccessibilityEvent} for the host.
		 *
		 * @param eventType The type of event to create.
		 * @return An event for the host.
		 */
		private AccessibilityEvent createEventForHost(int eventType) {
			final AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
			ViewCompat.onInitializeAccessibilityEvent(view, event);
			return event;
		}

		/**
		 * Creates an {@link AccessibilityEvent} for the specified virtual view.
		 *
		 * @param virtualViewId The virtual view id for which to create an event.
		 * @param eventType The type of event to create.
		 * @return An event for the virtual view.
		 */
		private AccessibilityEvent createEventForChild(int virtualViewId, int eventType) {
			final int virtualViewIdFinal = virtualViewId;
			final AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
			event.setEnabled(true);
			event.setClassName(view.getClass().getName());
			event.setContentDescription(getDescription(virtualViewIdFinal));
			event.setPackageName(view.getContext().getPackageName());

			// Setting the view and the virtual view ID references
			//	 must be done by RecordCompat.
			final AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
			record.setSource(view, virtualViewId);
			return event;
		}

		/**
		 * Requests that an {@link AccessibilityEvent} be sent for the specified
		 * virtual view.
		 *
		 * @param virtualViewId The virtual view id for which to create an event.
		 * @param eventType The type of event to create.
		 * @return Whether the event was sent successfully.
		 */
		public boolean sendEventForVirtualView(int virtualViewId, int eventType) {
			// Every event is dropped when accessibility is off, so this can be called freely.
			if (!manager.isEnabled())
				return false;

			// Make sure our parent is important for accessibility, as well.
			// If the parent of the virtual view is not important for
			// accessibility, the system will prevent the event from being sent.
			if (!isImportantForAccessibility())
				return false;

			final ViewParent parent = view.getParent();
			if (parent == null)
				return false;
			final AccessibilityEvent event = createEvent(virtualViewId, eventType);
			return ViewParentCompat.requestSendAccessibilityEvent(parent, view, event);
		}

		private AccessibilityNodeInfoCompat createNode(int virtualViewId) {
			switch (virtualViewId) {
			case AccessibilityNodeProviderCompat.HOST_VIEW_ID:
				return createNodeForHost();
			default:
				return createNodeForChild(virtualViewId);
			}
		}

		/**
		 * Returns the parent's accessibility node.
		 *
		 * @return A populated {@link AccessibilityNodeInfoCompat} that
		 * represents the host view.
		 */
		private AccessibilityNodeInfoCompat createNodeForHost() {
			final AccessibilityNodeInfoCompat infoCompat = AccessibilityNodeInfoCompat.obtain(view);
			ViewCompat.onInitializeAccessibilityNodeInfo(view, infoCompat);

			// Add the virtual children of the host.
			final int n = delegate.getSpinnerItemCount(InfiniteSpinner.this);
			// Every item becomes a virtual child, whether loaded or not.
			for (int i = 0; i < n; i++) {
				infoCompat.addChild(view, i);
			}

			return infoCompat;
		}

		/**
		 * Fills in the bounds of an item, centered in the spinner.
		 *
		 * @param index the item index from which to get the bounds
		 * @param bounds to be filled for an element
		 */
		private void rectForIndex(int index, Rect bounds) {
			// Items that are not loaded get the full spinner size, centred.
			int l = 0;
			int t = 0;
			int r = InfiniteSpinner.this.getWidth();
			int b = InfiniteSpinner.this.getHeight();

			for (View view : itemViews) {
				ItemTag tag = (ItemTag)view.getTag(R.id.spinner_item_tag);
				if (index == tag.index) {
					r = view.getWidth();
					b = view.getHeight();
					break;
				}
			}

			l = (InfiniteSpinner.this.getWidth() - r)/2;
			t = (InfiniteSpinner.this.getHeight() - b)/2;
			r = l + r;
			b = t + b;

			bounds.left = l;
			bounds.top = t;
			bounds.right = r;
			bounds.bottom = b;

		}
		private final Rect mTempScreenRect = new Rect();
		private final Rect mTempParentRect = new Rect();
		private final Rect mTempVisibleRect = new Rect();
		private final int[] mTempGlobalRect = new int[2];

		/**
		 * Creates the node for the UI element with VirtualViewId idTarget
		 *
		 * @param idTarget
		 * @return AccessibilityNodeInfo
		 */
		private AccessibilityNodeInfoCompat createNodeForChild(int idTarget) {
			if (!isImportantForAccessibility())
				return null;
			AccessibilityNodeInfoCompat infoCompat = AccessibilityNodeInfoCompat.obtain();
			infoCompat.setContentDescription(getDescription(idTarget));
			infoCompat.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
			rectForIndex(idTarget, mTempVisibleRect);
			infoCompat.setBoundsInParent(mTempVisibleRect);

			infoCompat.setEnabled(true);
			infoCompat.setClassName(view.getClass().getName());
			infoCompat.setPackageName(view.getContext().getPackageName());
			infoCompat.setSource(view, idTarget);
			infoCompat.setParent(view);
			if (focusedVirtualViewId == idTarget) {
				infoCompat.setAccessibilityFocused(true);
				infoCompat.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
			} else {
				infoCompat.setAccessibilityFocused(false);
				infoCompat.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
			}
			infoCompat.setVisibleToUser(true);

			infoCompat.getBoundsInParent(mTempParentRect);
			view.getLocationOnScreen(mTempGlobalRect);
			final int offsetX = mTempGlobalRect[0];
			final int offsetY = mTempGlobalRect[1];
			mTempScreenRect.set(mTempParentRect);
			mTempScreenRect.offset(offsetX, offsetY);
			infoCompat.setBoundsInScreen(mTempScreenRect);

			return infoCompat;
		}

		/**
		 * Gets the text description used for the specified index, in the form "Label X of Y.".
		 */
		private CharSequence getDescription(int index)
		{
			if (accessibilityDelegate == null)
				return "";

			// The label string is a format taking a 1-based position and the total count; with
			// index 2 of 5 it gets 3 and 5.
			String formatString = String.format(Locale.US, accessibilityDelegate.getSpinnerLabelXOfYString(InfiniteSpinner.this), index + 1, delegate.getSpinnerItemCount(InfiniteSpinner.this));
			CharSequence contentDescription = accessibilityDelegate.getSpinnerItemContentDescription(InfiniteSpinner.this, index);
			if (contentDescription == null || contentDescription.length() == 0) {
				return formatString;
			}
			// With an item description the result reads like "Item name. label 3 of 5".
			return contentDescription + ". " + formatString;
		}

		private boolean performAction(int virtualViewId, int action, Bundle arguments) {
			switch (virtualViewId) {
			case AccessibilityNodeProviderCompat.HOST_VIEW_ID:
				return performActionForHost(action, arguments);
			default:
				return performActionForChild(virtualViewId, action, arguments);
			}
		}

		/**
		 * Performs an accessibility action on the host view.
		 *
		 * @param action
		 * @param arguments
		 * @return Whether the action was performed.
		 */
		private boolean performActionForHost(int action, Bundle arguments) {
			return ViewCompat.performAccessibilityAction(view, action, arguments);
		}

		/**
		 * Performs an accessibility action on ChildId.
		 *
		 * @param idTarget The id of the virtual view on which to perform the action.
		 * @param action
		 * @param arguments
		 * @return Whether the action was performed.
		 */
		private boolean performActionForChild(int idTarget, int action, Bundle arguments) {
			switch (action) {
			case AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS:
				if (requestAccessibilityFocus(idTarget)) {
					// Moving accessibility focus to an item also selects it and scrolls it to the
					// centre.
					selectIndex(idTarget);
					return true;
				}
				return false;
			case AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
				return clearAccessibilityFocus(idTarget);
			}
			return false;
		}
		/**
		 * Attempts to give accessibility focus to a virtual view.
		 *
		 * @return Whether this host has requested focus.
		 */
		public boolean requestAccessibilityFocus(int idTarget) {
			if (!manager.isEnabled())
				return false;

			if (!AccessibilityManagerCompat.isTouchExplorationEnabled(manager) || !isImportantForAccessibility())
				return false;

			// Returns false when the item already has focus, so selection is not repeated.
			if (!isAccessibilityFocused(idTarget)) {
				focusedVirtualViewId = idTarget;
				view.invalidate();
				sendEventForVirtualView(idTarget, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
				return true;
			}
			return false;
		}

		/**
		 * Attempts to clear accessibility focus from a virtual view.
		 *
		 * @return Whether focus has been cleared from the virtual view.
		 */
		private boolean clearAccessibilityFocus(int idTarget) {
			if (isAccessibilityFocused(idTarget)) {
				// Sets -1, not INVALID_ID, so a focus on virtual view -1 would compare as focused.
				focusedVirtualViewId = -1;
				view.invalidate();
				sendEventForVirtualView(idTarget, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
				return true;
			}
			return false;
		}

		/**
		 * Returns whether the specified virtual view holds accessibility focus.
		 */
		private boolean isAccessibilityFocused(int idTarget) {
			return (focusedVirtualViewId == idTarget);
		}
	}
}
