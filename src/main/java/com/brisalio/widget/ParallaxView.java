/*
 * A horizontal paging container that shows pages supplied by a DataSource and keeps as children
 * only the views for pages next to the current and desired pages. Touches pass through a
 * GestureDetector into onScroll and onFling, which move offsetScrolled. setOffsetScrolled notifies
 * scroll listeners and re-measures and lays out at once, while the abstract methods map offsets to
 * pages and snap targets. When a drag or an offset animation ends, onScrollFinished snaps and
 * commits desiredPage as currentPage, and updateViewHierarchy then drops and adds page children.
 * An optional navigation indicator child is moved to the end after page views are added, and
 * onLayout fades and rotates it from the subclass's navigation rate.
 */
package com.brisalio.widget;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brisalio.util.Animations;
import com.brisalio.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * ParallaxView provides an abstract base class for parallaxed navigation.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class ParallaxView extends ViewGroup implements
        ScrollHost, GestureDetector.OnGestureListener,
        ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    /**
     * Durations in milliseconds for ValueAnimator.setDuration; snapTo uses SNAP_DURATION.
     */
    protected static final int SNAP_DURATION = 400;
    protected static final int NAVIGATE_DURATION = 1500;
    /**
     * Time window used by getFlingOffset to turn a fling velocity into a distance: 2000 px/s
     * projects 600 px.
     */
    private static final int FLING_DURATION = 300;
	/**
	 * onFling ignores a fling when more than this many milliseconds passed since the previous
	 * touch event, so a finger that pauses before lifting snaps instead of flinging.
	 */
	private static final long MAX_FLING_TIME = 50;

    /**
     * Used as a weak set: the values are placeholders, and a listener drops out once nothing else
     * holds it strongly.
     */
    private final WeakHashMap<ScrollHostListener, Object> scrollListeners = new WeakHashMap<ScrollHostListener, Object>(1);

    /**
     * One page: its page index, and each view shown for that page mapped to a Double factor. This
     * class adds the keys as children and reads only the page index, not the factors.
     */
    public static class Item {

        protected final int page;
        protected final Map<View, Double> viewsToParallax;

        public Item(int page, Map<View, Double> viewsToParallax) {
            this.page = page;
            this.viewsToParallax = viewsToParallax;
        }

        public int getPage() {
            return page;
        }

        public Map<View, Double> getViewsToParallax() {
            return viewsToParallax;
        }

        /**
         * Searches each page view's own subtree in map iteration order and returns the first
         * match, or null when none has the id.
         */
        public View findViewById(int id) {
            for (View v : viewsToParallax.keySet()) {
                View child = v.findViewById(id);
                if (child != null) {
                    return child;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{Item: page=%d}", page);
        }
    }

    /**
     * Used when setDataSource gets null. It reports zero items, so getItem rejects every index
     * before itemForPage could throw.
     */
    private static final DataSource EMPTY_DATA_SOURCE = new EmptyDataSource();

    /**
     * True only while onDown or animateScrollOffsetTo cancels the running animator. The cancel
     * still reaches onAnimationEnd, and this flag makes onScrollFinished return without snapping
     * or committing a page.
     */
    private boolean cancelling;
    /**
     * Event time of the previous event seen by onTouchEvent. It is updated after the detector
     * runs, so onFling compares against the event before the final one.
     */
    private long lastEventTime;

    private static class EmptyDataSource implements DataSource {
        @Override
        public Item itemForPage(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int itemCount() {
            return 0;
        }
    }

    /**
     * itemCount fixes the page count when setDataSource runs. getItem calls itemForPage lazily and
     * caches each non-null result until the next setDataSource.
     */
    public static interface DataSource {

        public Item itemForPage(int index);

        public int itemCount();

    }

    /**
     * onPageChange may get null for either item when an index is out of range, as with the first
     * change from page -1. A negative getPageSize result means use the viewport width.
     */
    public static interface Delegate {

        public void onPageChange(Item old_page, Item new_page);

        public void onPageScroll(Item current_page);

        public int getPageSize(int index);

    }

    private DataSource data_source;
    private Delegate delegate;

    /**
     * One slot per page, null until getItem loads it. pageSizes holds each page's measured width,
     * with 0 meaning unknown. childToItem maps each attached page view to its Item and never
     * contains the indicator.
     */
    protected final ArrayList<Item> items = Lists.newArrayList();
    protected final ArrayList<Integer> pageSizes = Lists.newArrayList();
    protected final Map<View, Item> childToItem = Maps.newHashMap();

    public DataSource getDataSource() {
        return data_source;
    }

    /**
     * Resets all per-page state. For itemCount 3, items becomes [null, null, null] and pageSizes
     * [0, 0, 0], and every child except the indicator is removed.
     */
    public void setDataSource(DataSource dataSource) {
        if (dataSource == null) {
            dataSource = EMPTY_DATA_SOURCE;
        }
        this.data_source = dataSource;

        final int item_count = dataSource.itemCount();
        items.clear();
        items.ensureCapacity(item_count);
        while (items.size() < item_count) {
            items.add(null);
        }
        items.trimToSize();

        pageSizes.clear();
        pageSizes.ensureCapacity(item_count);
        while (pageSizes.size() < item_count) {
            pageSizes.add(0);
        }
        pageSizes.trimToSize();

        childToItem.clear();

        removeAllViews();
        if (navigation_indicator != null) {
            addView(navigation_indicator);
        }

        // Causes redraw and triggers first page change
    	setOffsetScrolled(0);
        // currentPage is forced to -1 so the next call always sees a change: the delegate gets
        // onPageChange(null, item 0), and the views for pages -1..1 are requested.
        currentPage = -1;
        setCurrentPage(0);
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Read from android:gravity in the constructor. This class's own layout does not apply it.
     */
    protected int gravity = Gravity.CENTER;

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    private boolean snap_to_page;

    public boolean isSnapToPage() {
        return snap_to_page;
    }

    public void setSnapToPage(boolean snap_to_page) {
        this.snap_to_page = snap_to_page;
    }

    /**
     * When true, onMeasure passes spec 0, which is UNSPECIFIED with size 0, so page views pick
     * their own width. The height flag works the same way.
     */
    private boolean flexible_item_width;

    public boolean isFlexibleItemWidth() {
        return flexible_item_width;
    }

    public void setFlexibleItemWidth(boolean flexible_item_width) {
        this.flexible_item_width = flexible_item_width;
    }

    private boolean flexible_item_height;

    public boolean isFlexibleItemHeight() {
        return flexible_item_height;
    }

    public void setFlexibleItemHeight(boolean flexible_item_height) {
        this.flexible_item_height = flexible_item_height;
    }

    /**
     * Width set by the last onLayout, and the fallback page size in getPageSize.
     */
    protected int viewport;

    /**
     * Reused by onLayout as this view's own rectangle when placing the indicator with
     * Gravity.apply.
     */
    protected final Rect bounds = new Rect();
    protected final Rect childRect = new Rect();

    private View navigation_indicator;

    /**
     * Output rectangle of Gravity.apply for the indicator.
     */
    private final Rect indicator_rect = new Rect();

    public View getNavigationIndicator() {
        return navigation_indicator;
    }

    /**
     * Swaps the indicator child. updateViewHierarchy skips it, and setDataSource re-adds it after
     * clearing the children.
     */
    public void setNavigationIndicator(View indicator) {
        if (navigation_indicator != null) {
            removeView(navigation_indicator);
        }
        navigation_indicator = indicator;
        if (navigation_indicator != null) {
            addView(navigation_indicator);
        }
    }

    public ParallaxView(Context context) {
        this(context, null);
    }

    public ParallaxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Long press is turned off, and onLongPress does nothing. Missing attributes default to CENTER
     * gravity and to snapping on.
     */
    public ParallaxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.gd = new GestureDetector(context, this);
        gd.setIsLongpressEnabled(false);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ParallaxPagingView);
        setGravity(arr.getInt(R.styleable.ParallaxPagingView_android_gravity, Gravity.CENTER));
        setSnapToPage(arr.getBoolean(R.styleable.ParallaxPagingView_snapToPage, true));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs only when no data source was set. The XML children other than the indicator become
        // pages, page i being child i with factor 1.0. setDataSource then removes them all and
        // re-adds only those near page 0.
        if (getDataSource() == null) {
            // If we aren't using a data source, just use the children as the data source
            final ImmutableList.Builder<View> views = ImmutableList.builder();

            for (int i = 0, l = this.getChildCount(); i < l; i++) {
                final View child = this.getChildAt(i);
                if (child != navigation_indicator) {
                    views.add(child);
                }
            }
            setDataSource(new DataSource() {
                private final List<View> children = views.build();

                @Override
                public int itemCount() {
                    return children.size();
                }

                @Override
                public Item itemForPage(int target_page) {
                    return new Item(target_page, ImmutableMap.of(children.get(target_page), 1.0D));
                }
            });
        }
    }

    private final GestureDetector gd;
    /**
     * Set by onInterceptTouchEvent on a down and cleared by onTouchEvent, so onDown can tell
     * whether it was called from the intercept path.
     */
    private PointF intercept_point;
    protected boolean interacting;
    /**
     * Compared directly against the absolute x distance in pixels from the down point.
     */
    private float INTERCEPT_MOVE_DELTA_SQ = 50;

    /**
     * An up or cancel that the detector does not consume, which here is mainly one onFling did not
     * take, ends the interaction and snaps through onScrollFinished. A consumed fling ends through
     * the fling animation instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        intercept_point = null;
        final boolean handled = gd.onTouchEvent(event);
        if (!handled && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            interacting = false;
            onScrollFinished();
        }
        lastEventTime = event.getEventTime();
        return handled;
    }

    /**
     * The down is recorded and fed to the detector so onDown can stop a running animation while
     * children still receive the down. Later events are taken over once the horizontal travel from
     * the down exceeds the threshold, and onTouchEvent handles them after that.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            intercept_point = new PointF(event.getX(), event.getY());
            gd.onTouchEvent(event);
            return false;
        } else {
            return (event.getAction() == MotionEvent.ACTION_MOVE && intercept_point == null) || Math.abs(intercept_point.x - event.getX()) > INTERCEPT_MOVE_DELTA_SQ;
        }
    }

    /**
     * MarginLayoutParams is needed because measureChildWithMargins casts child params to that
     * type.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }

    /**
     * Measures this view from the specs, then for each page measures its children that request
     * layout and stores the widest as the page size. For example, widths 320 and 280 give
     * pageSizes[1] = 320. A page with no such child keeps its earlier cached size. The scan costs
     * pages times page children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        final int itemWidthMeasureSpec = flexible_item_width ? 0 : widthMeasureSpec;
        final int itemHeightMeasureSpec = flexible_item_height ? 0 : heightMeasureSpec;
        for (int idx = 0; idx < items.size(); ++idx) {
            int maxwidth = -1;
            for (Entry<View, Item> entry : childToItem.entrySet()) {
                if (entry.getValue().getPage() != idx) {
                    continue;
                }
                View child = entry.getKey();
                if (child.getVisibility() == View.GONE || !child.isLayoutRequested()) {
                    continue;
                }
                measureChildWithMargins(child, itemWidthMeasureSpec, 0, itemHeightMeasureSpec, 0);
                maxwidth = Math.max(maxwidth, child.getMeasuredWidth());
            }
            if (maxwidth >= 0) {
                pageSizes.set(idx, maxwidth);
            }
        }
        if (navigation_indicator != null) {
            measureChildWithMargins(navigation_indicator, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    /**
     * Children that do not request layout are skipped and keep their previous measured size, so
     * the forced re-measure in setOffsetScrolled stays cheap.
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        if (child.isLayoutRequested()) {
            super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if (child.isLayoutRequested()) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * Keeps onLayout reading the navigation rate after interacting turns false, while the rate is
     * between 0 and 1. It clears once the rate reaches 0.
     */
    private boolean pending_indicator_redraw;

    /**
     * Records the viewport and positions only the navigation indicator.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        bounds.set(0, 0, viewport = getWidth(), getHeight());
        if (navigation_indicator != null) {
            // The sign chooses the side: negative places the indicator centred vertically at the
            // left edge, positive at the right edge. Zero fades it out over 500 ms and then sets
            // it to GONE, unless it is already hidden or animating.
            final float offscreen = interacting || pending_indicator_redraw ? getPageNavigationRate(currentPage) : 0;

            final float rate = Math.abs(offscreen);
            final int direction = offscreen == 0 ? 0 : (offscreen < 0 ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            if (direction == 0) {
                pending_indicator_redraw = false;
                if (navigation_indicator.getVisibility() == View.VISIBLE && navigation_indicator.getAnimation() == null) {
                    Animations
                    .fadeOut()
                   .durationMillis(500)
                   .afterwards(new Animations.AnimationEvent() {
                        @Override
                        public void fired(Animation animation, View view) {
                            navigation_indicator.setVisibility(View.GONE);
                        }
                    })
                    .start(navigation_indicator);
                }
            } else {
            	Gravity.apply(direction, navigation_indicator.getMeasuredWidth(), navigation_indicator.getMeasuredHeight(), bounds, indicator_rect);
	
	            navigation_indicator.layout(indicator_rect.left, indicator_rect.top, indicator_rect.right, indicator_rect.bottom);
	
	            pending_indicator_redraw = rate < 1;
	
	            // Alpha is 3 × rate - 1 clamped to 0..1: invisible up to rate 1/3, opaque from
	            // 2/3, and 0.5 at rate 0.5.
	            final float a = Math.max(0, Math.min(1, (3 * rate) - 1));
	
	            // Rotation stays 0 up to rate 3/7, reaches 90 near 0.714 and 180 at rate 1. The
	            // left side mirrors it as 180 - r90, so rate 0.5 there gives 157.5.
	            final float r90 = Math.max(0, (rate * 315) - 135);
	            float actual_rotation = offscreen < 0 ? 180 - r90 : r90;
	
	            // Drops any running view animation, such as the fade-out above, before alpha and
	            // rotation are set directly.
	            navigation_indicator.clearAnimation();
	            navigation_indicator.setAlpha(a);
	            navigation_indicator.setRotation(actual_rotation);
	            navigation_indicator.setVisibility(View.VISIBLE);
            }
        }
    }

    protected int getPageSize(int index) {
        // A cached 0 means not yet measured and asks the delegate or falls back to the viewport
        // width.
        if (index >= 0 && index < pageSizes.size()) {
            final Integer cached = pageSizes.get(index);
            if (cached != null && cached > 0) {
                return cached;
            }
        }
        // For example, an index past the list with a delegate returning -1 yields the viewport
        // width.
        int size = -1;
        if (delegate != null) {
            size = delegate.getPageSize(index);
        }
        return size < 0 ? viewport : size;
    }

    /**
     * Cancels a running animation under the cancelling flag so its end callback does not snap.
     * interacting is set again because that callback clears it. Returning true lets the detector
     * track the rest of the gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        interacting = true;
        if (offsetAnimator != null && offsetAnimator.isRunning()) {
            cancelling = true;
            offsetAnimator.cancel();
            cancelling = false;
            interacting = true;
        }
        if (delegate != null && intercept_point == null) {
            delegate.onPageScroll(getItem(currentPage));
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Nothing to do
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * distanceX is the previous x minus the current x, so dragging left by 10 px raises the offset
     * by 10. The int cast drops fractional pixels on each event.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        setOffsetScrolled(offsetScrolled + (int) distanceX);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Nothing to do
    }

    /**
     * interacting is cleared first, so the fling animation no longer moves desiredPage and the
     * page committed at the end is the one the drag reached. If the projected offset is not its
     * own snap target, this snaps from the current offset; otherwise it animates to the
     * projection.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	long time = e2.getEventTime() - lastEventTime;
    	if (time > MAX_FLING_TIME) {
    		return false;
    	}
        interacting = false;

        int target_offset = getFlingOffset(velocityX, velocityY);

        int snap_target = getOffsetSnapTarget(target_offset);
        if (snap_target != target_offset) {
            onScrollFinished();
        } else {
            flingTo(target_offset);
        }
        return true;
    }

    /**
     * For example, offset 1000 and velocityX -2000 give 1000 - (-2000 × 300 / 1000) = 1600.
     */
    protected int getFlingOffset(float velocityX, float velocityY) {
        return (int) (offsetScrolled - (velocityX * FLING_DURATION / 1000f));
    }

    /**
     * Marks this as a scrolling container, so the framework delays children's pressed state in
     * case a touch turns into a scroll.
     */
    @SuppressLint("Override")
    @Override
	public boolean shouldDelayChildPressedState() {
		return true;
	}

    /**
     * Scroll position in pixels, set by dragging and by animators. desiredPage is the page the
     * offset points to during interaction, and setCurrentPage commits it.
     */
    protected int offsetScrolled;
    protected int desiredPage;

    /**
     * Listener keys are copied before iteration so a listener may add or remove itself inside
     * onScroll. The synchronous measure and layout reuse the current measured size as EXACTLY
     * specs.
     */
    protected void setOffsetScrolled(int offset) {
        offsetScrolled = offset;
        if (interacting) {
            setDesiredPage(getDesiredPageForOffsetScrolled(offset));
        }
        for (ScrollHostListener listener : new ArrayList<>(scrollListeners.keySet())) {
            listener.onScroll(this);
        }
        // Re-measure and lay out immediately so children follow the new offset
        forceLayout();
        measure(
                View.MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    public boolean isInteracting() {
        return interacting;
    }

    /**
     * Starts the snap animation, if needed, and commits desiredPage right away. When the snap
     * ends, this runs again, the offset normally equals the target, and only setCurrentPage runs,
     * which returns early if the page is unchanged.
     */
    private void onScrollFinished() {
        interacting = false;
        if (cancelling) {
            return;
        }
        final int snap_target = getOffsetSnapTarget(offsetScrolled);
        if (snap_target != offsetScrolled) {
            snapTo(snap_target);
        }
        setCurrentPage(desiredPage);
    }

    protected abstract int getDesiredPageForOffsetScrolled(int offset);

    protected void snapTo(int offset) {
        animateScrollOffsetTo(offset, SNAP_DURATION, new AccelerateInterpolator());
    }

    protected void flingTo(int offset) {
        // Scale the dp offset to a screen size independently value
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        // Three milliseconds per pixel times density: 200 px at density 2 gives 1200 ms.
        final int duration = (int) (Math.abs(offsetScrolled - offset) * displayMetrics.density * 3);
        animateScrollOffsetTo(offset, duration, new DecelerateInterpolator(5));
    }

    /**
     * Receives the page set from updateViewHierarchy, which can include -1 and itemCount. This
     * class ignores the return value.
     */
    protected abstract boolean addViewsForPages(Set<Integer> pages);

    /**
     * The one in-flight offset animation. This view is both its update listener and its lifecycle
     * listener.
     */
    protected ValueAnimator offsetAnimator;

    /**
     * Cancels any earlier animation under the cancelling flag, then animates from the current
     * offset. Each frame calls setOffsetScrolled and the end calls onScrollFinished. The animator
     * is returned so callers can attach more listeners.
     */
    protected ValueAnimator animateScrollOffsetTo(int offset, int duration, TimeInterpolator interpolator) {
        if (offsetAnimator != null && offsetAnimator.isRunning()) {
            cancelling = true;
            offsetAnimator.cancel();
            cancelling = false;
        }

        offsetAnimator = ValueAnimator.ofInt(offsetScrolled, offset).setDuration(duration);
        offsetAnimator.setInterpolator(interpolator);
        offsetAnimator.addUpdateListener(this);
        offsetAnimator.addListener(this);
        offsetAnimator.start();

        return offsetAnimator;
    }

    protected int currentPage;

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Clamps to the valid range, which gives 0 even when there are no items. The delegate is told
     * before the fields change, so getCurrentPage still returns the old page inside the callback.
     * desiredPage is aligned too. Returns whether the page changed.
     */
    protected boolean setCurrentPage(int index) {
        final int new_page = Math.max(0, Math.min(items.size() - 1, index));
        if (currentPage == new_page) {
            return false;
        }
        if (delegate != null) {
            delegate.onPageChange(getItem(currentPage), getItem(new_page));
        }
        currentPage = new_page;
        desiredPage = currentPage;
        updateViewHierarchy();
        return true;
    }

    /**
     * Clamps like setCurrentPage and notifies the delegate. A change seen here as desired is
     * reported again when setCurrentPage commits it from the old current page.
     */
    public void setDesiredPage(int index) {
        final int new_page = Math.max(0, Math.min(items.size() - 1, index));
        if (desiredPage == new_page) {
            return;
        }
        if (delegate != null) {
            delegate.onPageChange(getItem(desiredPage), getItem(new_page));
        }
        desiredPage = new_page;

        updateViewHierarchy();
    }

    /**
     * Keeps the children for pages within one of the current or desired page: current 3 and
     * desired 4 keep {2, 3, 4, 5}. Removals are collected first so child indices do not shift
     * during the scan.
     */
    private void updateViewHierarchy() {
        final HashSet<Integer> updated_pages = Sets.newHashSet(
            currentPage - 1,
            currentPage,
            currentPage + 1,
            desiredPage + 1,
            desiredPage,
            desiredPage - 1);

        final ImmutableList.Builder<View> to_remove = ImmutableList.builder();
        for (int i = 0, l = getChildCount(); i < l; i++) {
            final View child = getChildAt(i);
            if (child == null || child == navigation_indicator) {
                continue;
            }
            child.clearAnimation();
            final Item page = childToItem.get(child);
            if (page == null || !updated_pages.contains(page.getPage())) {
                to_remove.add(child);
            }
        }
        for (View v : to_remove.build()) {
            childToItem.remove(v);
            removeView(v);
        }
        addViewsForPages(updated_pages);
    }

    /**
     * Registers and inserts each view of the item. A negative start_index appends; otherwise the
     * page's views fill consecutive positions from start_index. Returns false when the item has no
     * views.
     */
    protected boolean addViewsForPage(Item d, int start_index) {
        boolean added = false;
        for (Entry<View, Double> parallax_entry : d.getViewsToParallax().entrySet()) {
            final View v = parallax_entry.getKey();
            childToItem.put(v, d);
            if (start_index < 0) {
                addView(v);
            } else {
                addView(v, start_index++);
            }
            if (v instanceof ViewGroup) {
                ViewUtils.requestLayoutAllChildren((ViewGroup) v);
            }
            added = true;
        }
        // Moving the indicator to the end keeps it drawn above the page views.
        if (navigation_indicator != null && indexOfChild(navigation_indicator) != getChildCount() - 1) {
            navigation_indicator.bringToFront();
        }
        return added;
    }

    /**
     * Linear scan that returns the child index of the page's first view, or -1.
     */
    protected int findFirstViewIndexForPage(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            final Item d = childToItem.get(getChildAt(i));
            if (null != d && d.getPage() == page) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Expects a page's views to be contiguous and returns the end of the first run. For children
     * [p1, p2, p2, indicator] and page 2, the indicator has no item, so the scan returns 2.
     */
    protected int findLastViewIndexForPage(int page) {
        int possible_index = -1;
        for (int i = 0; i < getChildCount(); i++) {
            final Item d = childToItem.get(getChildAt(i));
            if (null != d && d.getPage() == page) {
                possible_index = i;
            } else if (possible_index != -1) {
                // found next page view
                return possible_index;
            }
        }
        return possible_index;
    }

    /**
     * Returns the live list, whose entries stay null until getItem loads them.
     */
    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * The sign picks the indicator side, and the magnitude drives its fade and rotation in
     * onLayout.
     */
    protected abstract float getPageNavigationRate(int current_page);

    public abstract ValueAnimator navigateToPage(int page, boolean animate);

    /**
     * Returns the offset the scroll should settle at. A result equal to the input means no snap is
     * needed.
     */
    protected abstract int getOffsetSnapTarget(int offsetScrolled);

    @Override
    public void onAnimationStart(Animator animation) {
        // Nothing to do
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // Nothing to do
    }

    /**
     * Also reached after cancel, where the cancelling flag makes onScrollFinished only clear
     * interacting.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        setOffsetScrolled(offsetScrolled);
        onScrollFinished();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Nothing to do
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator was built with ofInt, so the animated value is an Integer.
        setOffsetScrolled((Integer) animation.getAnimatedValue());
    }

    /**
     * Loads items lazily and returns null out of range. A null from the data source is not cached,
     * so the next call asks again.
     */
    protected Item getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        Item item = items.get(index);
        if (item == null) {
            item = data_source.itemForPage(index);
            items.set(index, item);
        }
        return item;
    }

    @Override
    public boolean addScrollHostListener(ScrollHostListener listener) {
        // Returns true only for a new listener. Adding it again just replaces the placeholder
        // value.
        return scrollListeners.put(listener, new Object()) == null;
    }

    @Override
    public boolean removeScrollHostListener(ScrollHostListener listener) {
        // Returns true only if the listener was registered.
        return scrollListeners.remove(listener) != null;
    }
}
