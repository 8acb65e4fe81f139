package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A ViewGroup that implements left/right sliding menus.
 * 
 * Uses a delegate, which provides views for 2 positions:  Left and Right
 * and uses the bounds of the ViewGroup as the front.
 */
public class SlidingViewGroup extends FrameLayout implements GestureDetector.OnGestureListener {
	
	public enum Side { FRONT, LEFT, RIGHT }
	
	public interface Delegate {
		/**
		 * Returns the {@code View} that is revealed when the user drags and/or slides to the left/right/front.
		 * @param slider - the slider that is requesting the view
		 * @param side - the {@code Side} that is revealed after sliding
		 * @param command - the Object passed in with slideToRevealSide, or null
		 * @return the view to be displayed when showing the given side, or null if no view exists for the given side.
		 */
		View sliderViewToReveal(SlidingViewGroup slider, Side side, Object command);
		
		/**
		 * Determines whether a left/right gesture position should be allowed.  Used any time the FRONT is showing
		 * @param slider - the {@code SlidingViewGroup}
		 * @param side - either Side.LEFT or Side.RIGHT depending upon the side that the user is previewing
		 * @return true to allow user to drag to the given side from the front.  false to force the view to show the front.
		 */
		boolean sliderShouldListenForSwipeGestures(SlidingViewGroup slider, Side side);
		
		/**
		 * Returns the shadow drawable to use with the given side.  The shadow drawable is displayed immediately to the left/right of the front view
		 * @param slider - the {@code SlidingViewGroup}
		 * @param side - the {@code Side} for which we need a shadow image
		 * @return the resource id of the drawable to use, or a value not greater than 0 if no drawable is needed.
		 */
		int sliderResourceIdForFrontShadow(SlidingViewGroup slider, Side side);
		
		/**
		 * Called whenever a slide has completed
		 * @param slider - the {@code SlidingViewGroup}
		 * @param toSide - the {@code Side} that is the destination of the slide
		 * @param isFrontHidden - true if the front is completely hidden, false otherwise
		 * @param command - the Object passed in with the slide request
		 */
		void onSlideComplete(SlidingViewGroup slider, Side toSide, boolean isFrontHidden, Object command);
	}
	
	/**
	 * A delegate that is informed whenever the front view changes position
	 * due to a drag, an animated slide, or a tap/fling.
	 */
	public interface PositionDelegate extends Delegate {
		/**
		 * Called whenever the front view changes position due to a drag, animated slide, or tap/fling.
		 * @param slider - the {@code SlidingViewGroup}
		 * @param sliding - the moving {@code View}
		 * @param xPosition - the x-offset position of the view, relative to the outside bounds of the {@code SlidingViewGroup}
		 */
		void onFrontViewMoved(SlidingViewGroup slider, View sliding, int xPosition);
	}
	
	//customize these attributes
	private long K_SLIDE_DURATION = 250; //how fast it animates to the requested side
	private long K_SMALL_SLIDE_DURATION = 100; //so it doesn't look slow if animating back after a short drag
	
	private GestureDetector gestureDetector;
	private Delegate delegate = null;
	
	private View frontView = null;
	private ImageView frontViewCache = null; // bitmap snapshot of the front view, shown while sliding to a side.
	private View underView = null;
	private ImageView shadowLeft = null;
	private ImageView shadowRight = null;
	private Side sideShowing = Side.FRONT;
	private Side sideRevealingWithGesture = sideShowing; //the side being revealed while the user is dragging from the front
	private boolean frontHidden = false;
	private boolean childTouchEventsDisabled = false; //True during the slide animation, so that we can lock the user out from interacting.
	private boolean dontShowEmptySpace = false; //True to stop the front view from being dragged further away while a side is showing
	private int slideMargin = 50;
	private ArrayList<Runnable> onLayoutQueue = new ArrayList<Runnable>();
	private int xFront = 0;
	
	public SlidingViewGroup(Context context, AttributeSet attributes) {
		super(context, attributes);
		init();
	}
	
	public SlidingViewGroup(Context context, AttributeSet attributes, int style) {
		super(context, attributes, style);
		this.init();
	}
	
	public SlidingViewGroup(Context context) {
		super(context);
		init();
	}
	
	protected void init() {
		gestureDetector = new GestureDetector(getContext(), this);
	}
	
	private ImageView addShadowImage(Side side) {
		int resourceId = this.delegate.sliderResourceIdForFrontShadow(this, side);
		if (resourceId > 0) {
			ImageView image = new ImageView(getContext());
			image.setImageResource(resourceId);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			this.addView(image, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			return image;
		}
		return null;
	}
	
	// Runs the given block at the start of the next layout pass.
	public void queueOnLayout(Runnable block) {
		this.onLayoutQueue.add(block);
		// Guarantees that onLayout will be called, so our action will actually be run.
		this.requestLayout();
	}
	
	public Side getSideShowing() {
		return sideShowing;
	}
	
	public void setDelegate(Delegate controller) {
		// Clears every child, including the old shadows, front and cache, before rebuilding for
		// the new delegate. With a null delegate the group is left empty.
		removeAllViews();
		delegate = controller;
		if (controller != null) {
			this.shadowLeft = addShadowImage(Side.LEFT);
			this.shadowRight = addShadowImage(Side.RIGHT);
			
			frontView = delegate.sliderViewToReveal(this, Side.FRONT, null);
			addView(frontView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The cache is added after the front view so it is drawn on top and hides the live
			// view while a slide is shown.
			if (this.frontViewCache != null) {
				addView(frontViewCache, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			sideShowing = Side.FRONT;
			sideRevealingWithGesture = sideShowing;
			frontHidden = false;
		}
	}
	
	public void setDelegate(Delegate controller, ViewGroup shadowContainer) {
		removeAllViews();
		// The shadows go into shadowContainer in place of its old children.
		shadowContainer.removeAllViews();
		delegate = controller;
		if (controller != null) {
			this.shadowLeft = addShadowImage(Side.LEFT);
			this.shadowRight = addShadowImage(Side.RIGHT);
			for (ImageView shadow : new ImageView[] {shadowLeft, shadowRight}) {
				if (shadow != null) {
					removeView(shadow);
					shadowContainer.addView(shadow, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
			}
			
			frontView = delegate.sliderViewToReveal(this, Side.FRONT, null);
			addView(frontView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (this.frontViewCache != null) {
				addView(frontViewCache, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			sideShowing = Side.FRONT;
			sideRevealingWithGesture = sideShowing;
			frontHidden = false;
		}
	}
	
	public void setDontShowEmptySpace(boolean doNotShowEmptySpace) {
		dontShowEmptySpace = doNotShowEmptySpace;
	}
	
	public void setFrontCacheEnabled(boolean enabled) {
		// The cache is a child only while a delegate is set, so it is added or removed only in
		// that case.
		if (!enabled && (this.frontViewCache != null)) {
			if (this.delegate != null) {
				removeView(this.frontViewCache);
			}
			this.frontViewCache = null;
		} else if (enabled && (this.frontViewCache == null)) {
			this.frontViewCache = new ImageView(getContext());
			this.frontViewCache.setVisibility(View.GONE);
			if (this.delegate != null) {
				addView(frontViewCache, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		}
	}
	
	public void setSlideMargin(int widthInPx) {
		this.slideMargin = widthInPx;
	}
	
	public int getSlideMargin() {
		return this.slideMargin;
	}
	
	private void showCachedFront(boolean enable) {
		if (this.frontView != null && this.frontViewCache != null) {
			if (enable) {
				// Snapshots the front view's drawing cache, so the slide shows a still image, not
				// live content.
				frontView.buildDrawingCache();
				Bitmap bmp = frontView.getDrawingCache();
				frontViewCache.setImageBitmap(bmp);
				frontViewCache.setVisibility(View.VISIBLE);
			} else {
				// Clears the bitmap before destroying the drawing cache, so the ImageView no
				// longer draws the released bitmap.
				frontViewCache.setImageBitmap(null);
				frontView.destroyDrawingCache();
				frontViewCache.setVisibility(View.GONE);
			}
		}
	}
	
	public void slideToRevealSide(final Side sideToReveal, final Object command) {
		slideToRevealSide(sideToReveal, command, true);
	}
	
	public void slideToRevealSide(final Side sideToReveal, final Object command, boolean animated) {
		if (sideToReveal != Side.FRONT) {
			// Asks for the destination side's view before the slide, so it is already under the
			// front while it moves away.
			this.setUnderView(delegate.sliderViewToReveal(this, sideToReveal, command));
		}
		
		if ((sideShowing == Side.FRONT) && (sideToReveal != Side.FRONT)) {
			// Show a cached bitmap of the front view while it slides away.
			showCachedFront(true);
		}
		animateSlide(sideToReveal, animated ? K_SLIDE_DURATION : 0, false, command);
	}
	
	public void hideFrontCompletely(Object command) {
		// When already hidden, nothing moves, but the completion callback still fires with the
		// current side.
		if (frontHidden) {
			// Already hidden; still give the completion notification.
			this.delegate.onSlideComplete(this, sideShowing, true, command);
		} else {
			showCachedFront(true);
			animateSlide(sideShowing, K_SMALL_SLIDE_DURATION, true, command);
		}
	}
	
	//Pass in null to remove the view
	protected void setUnderView(View view) {
		if (underView != null) {
			removeView(underView);
		}
		
		underView = view;
		if (view != null) {
			// The under view is added last, then the front, cache and shadows are raised back
			// above it, keeping it drawn beneath them.
			addView(underView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (frontView != null) {
				frontView.bringToFront();
			}
			if (frontViewCache != null) {
				frontViewCache.bringToFront();
			}
			if (this.shadowLeft != null) {
				this.shadowLeft.bringToFront();
			}
			if (this.shadowRight != null) {
				this.shadowRight.bringToFront();
			}
		}
	}
	
	/**
	 * Sliding to LEFT moves the front view right, leaving slideMargin pixels of it showing. With
	 * width 480 and margin 50, LEFT gives 430 and RIGHT gives -430.
	 */
	protected int xFrontDestinationForSide(Side side) {
		int xTo = 0; // neutral, FRONT / default
		if (side == Side.LEFT) {
			xTo = getWidth() - this.slideMargin;
		} else if (side == Side.RIGHT) {
			xTo = -getWidth() + this.slideMargin;
		}
		return xTo;
	}
	
	protected void beginAnimateSlide() {
		childTouchEventsDisabled = true;
	}
	
	protected void endAnimateSlide() {
		childTouchEventsDisabled = false;
		
		// After returning to the front, the under view is removed so it no longer takes layout or
		// touches.
		if (sideShowing == Side.FRONT) {
			setUnderView(null);
		}
	}
	
	protected void animateSlide(final Side side, final long duration, final boolean hideFront, final Object command) {
		// A pending layout means getWidth and getLeft may be stale, so the slide waits for
		// onLayout to compute its destination.
		if (this.isLayoutRequested()) {
			queueOnLayout(new Runnable() {
				@Override
				public void run() {
					doAnimateSlide(side, duration, hideFront, command);
				}
			});
		} else {
			doAnimateSlide(side, duration, hideFront, command);
		}
	}
	
	protected void doAnimateSlide(final Side side, final long duration, final boolean hideFront, final Object command) {
		beginAnimateSlide();
		
		int xTo = 0;
		if (!hideFront) {
			xTo = xFrontDestinationForSide(side);
		} else if (sideShowing == Side.LEFT) {
			xTo = getWidth();
		} else { // sideShowing == Side.RIGHT
			xTo = -getWidth();
		}

		if (delegate instanceof PositionDelegate) {
			((PositionDelegate) delegate).onFrontViewMoved(this, frontView, xTo);
		}
		final int xFrontNew = xTo; // final copy for use inside the Runnable
		
		// The same Runnable runs at once for a zero duration, so the side and frontHidden state,
		// re-layout and completion callback follow the same path with or without animation.
		final Runnable onAnimationEnd = new Runnable() {
			public void run() {
				sideShowing = side;
				frontHidden = hideFront;
				
				frontView.setAnimation(null);
				if (frontViewCache != null) {
					frontViewCache.setAnimation(null);
				}
				if (shadowLeft != null) {
					shadowLeft.setAnimation(null);
				}
				if (shadowRight != null) {
					shadowRight.setAnimation(null);
				}
				
				// Re-position the views at the animation's end position.
				layoutFrontView(xFrontNew);
				
				endAnimateSlide();
				
				if (sideShowing == Side.FRONT) {
					// Drop the cached bitmap so the live front view is shown again.
					showCachedFront(false);
				}
				
				// Called only after endAnimateSlide, so the delegate sees touches re-enabled and,
				// for FRONT, the under view already removed.
				delegate.onSlideComplete(SlidingViewGroup.this, side, hideFront, command);
			}
		};
		
		if (duration > 0) {
			TranslateAnimation animation = createFrontTranslateAnimation(xFrontNew, duration);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Post to the UI queue instead of finishing directly inside the animation callback.
					post(onAnimationEnd);
				}
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
			});
			frontView.startAnimation(animation);
			if (frontViewCache != null) {
				frontViewCache.startAnimation(createFrontTranslateAnimation(xFrontNew, duration));
			}
			if (shadowLeft != null) {
				shadowLeft.startAnimation(createFrontTranslateAnimation(xFrontNew, duration));
			}
			if (shadowRight != null) {
				shadowRight.startAnimation(createFrontTranslateAnimation(xFrontNew, duration));
			}
		} else {
			onAnimationEnd.run();
		}
	}
	
	private TranslateAnimation createFrontTranslateAnimation(int xFrontNew, long duration) {
		// The translation is relative to the view's current laid-out left edge. With the front at
		// 0 and a target of 350, it moves by 350; starting at 120 after a drag, it moves by 230.
		int xAnim = xFrontNew - frontView.getLeft();
		TranslateAnimation animation = new TranslateAnimation(0, xAnim, 0, 0);
		animation.setDuration(duration);
		// Fill-after holds the view at the end offset until the end Runnable clears the animation
		// and lays the view out at the same x, so it does not jump back for a frame.
		animation.setFillEnabled(true);
		animation.setFillAfter(true);		
		return animation;
	}
	
	protected int screenXFrontView() {
		int[] offset = new int[2];
		this.frontView.getLocationOnScreen(offset);
		return offset[0];
	}
	
	protected boolean isScreenXInFrontView(float screenX) {
		// Screen coordinates are compared with the raw touch x, since the front view may be offset
		// within this group.
		int startX = screenXFrontView();
		int endX = startX + this.frontView.getWidth();
		return (screenX >= startX) && (screenX <= endX); 
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes every event during a slide, so children get no input until the animation finishes.
		if (childTouchEventsDisabled) {
			return true;
		} else {
			if (sideShowing == Side.FRONT) {
				return feedGestureDetector(ev);
			} else {
				// While a side is showing, take touches that start on the visible part of the front view.
				if ((ev.getAction() == MotionEvent.ACTION_DOWN) && isScreenXInFrontView(ev.getRawX())) {
					return true;
				}
				return super.onInterceptTouchEvent(ev);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (childTouchEventsDisabled) {
			return true;
		} else {
			// Do not handle ACTION_DOWN outside of the visible bounds of the front view.
			if ((ev.getAction() == MotionEvent.ACTION_DOWN) && !isScreenXInFrontView(ev.getRawX())) {
				return false;
			} else {
				// The gesture detector handles scrolls and flings. An ACTION_UP it does not
				// consume ends a drag with no fling, so it is settled by position.
				if (!feedGestureDetector(ev)) {
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						onDragUp(ev);
					}
				}
				return true;
			}
		}
	}
	
	protected boolean feedGestureDetector(MotionEvent ev) {
		return gestureDetector.onTouchEvent(ev);
	}
	
	@Override
	public void onShowPress(MotionEvent e) {}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Close the open side when the front is tapped.
		if (sideShowing != Side.FRONT) {
			slideToRevealSide(Side.FRONT, null);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
		float screenX = move.getRawX() - down.getRawX();
		// A side is locked when the opposite side is open, or when the delegate refuses it while
		// the front is showing.
		boolean leftLocked = (sideShowing == Side.RIGHT) || ((sideShowing == Side.FRONT) && (!delegate.sliderShouldListenForSwipeGestures(this, Side.LEFT)));
		boolean rightLocked = (sideShowing == Side.LEFT) || ((sideShowing == Side.FRONT) && (!delegate.sliderShouldListenForSwipeGestures(this, Side.RIGHT)));
		boolean canMove = true;
		if ((sideShowing == Side.FRONT) && (sideRevealingWithGesture == Side.FRONT)) {
			// Don't move until the drag is long enough, and not at all if both sides are locked.
			canMove = Math.abs(screenX) > getResources().getDimensionPixelSize(R.dimen.drag_distance_activate) && !(leftLocked && rightLocked); 
		}
		// Don't scroll the front view further out if dontShowEmptySpace is set to true
		if (dontShowEmptySpace && ((sideShowing == Side.RIGHT && screenX < 0) || (sideShowing == Side.LEFT && screenX > 0))) {
			canMove = false;
		}
		if (canMove) {
			// Move in the opposite direction you've scrolled:
			int xFrontNew = frontView.getLeft() - (int)distanceX;
			
			//Apply a dead-zone if the user is not allowed to move that way.
			if ((leftLocked) && (xFrontNew > 0)) xFrontNew = 0;
			if ((rightLocked) && (xFrontNew < 0)) xFrontNew = 0;
			
			//Set up underView only when the revealed side changes.
			if (sideShowing == Side.FRONT) {
				Side sideUnder = sideRevealingWithGesture;
				if ((xFrontNew < 0) && (!rightLocked))
					sideUnder = Side.RIGHT;
				else if ((xFrontNew > 0) && (!leftLocked)) {
					sideUnder = Side.LEFT;
				}
				// Asks the delegate for a new under view only when the revealed side changes, not
				// on every scroll event.
				if (sideUnder != sideRevealingWithGesture) {
					sideRevealingWithGesture = sideUnder;
					setUnderView(delegate.sliderViewToReveal(this, sideUnder, null));
				}
			}
				
			layoutFrontView(xFrontNew);
		}
		return canMove;
	}

	@Override
	public boolean onFling(MotionEvent down, MotionEvent move, float velocityX, float velocityY) {
		// Before any side is revealed, a fling is left unhandled so the drag does not slide.
		if ((sideShowing == Side.FRONT) && (sideRevealingWithGesture == Side.FRONT)) {
			return false;
		} else {
			if (Math.abs(velocityX) < getResources().getDimensionPixelSize(R.dimen.fling_velocity_activate)) {
				onDragUp(move);
			} else {
				Side sideToShow = sideShowing;
				if (sideToShow == Side.FRONT) {
					sideToShow = sideRevealingWithGesture;
				}
				// The fling goes to the front when it moves against the revealed side. For LEFT,
				// the front sits to the right, so a leftward (negative) velocity closes it.
				boolean gotoFront = ((sideToShow == Side.LEFT ? velocityX < 0 : velocityX > 0));
				onDragFinished(gotoFront);
			}
			return true;
		}
	}
	
	@Override
	public void onLongPress(MotionEvent e) {}
	
	protected void onDragUp(MotionEvent up) {
		Side sideToShow = sideShowing;
		boolean showFront = false;
		if (sideToShow == Side.FRONT) {
			sideToShow = sideRevealingWithGesture;
		}
		// Halfway point of the open travel distance. With width 480 and margin 50, LEFT closes
		// when the front's left edge is under 215, and RIGHT closes when its right edge is over
		// 265.
		int leftEdge = (getWidth() - this.slideMargin) / 2;
		if ((sideToShow == Side.LEFT) && (frontView.getLeft() < leftEdge)) {
			showFront = true;
		} else if ((sideToShow == Side.RIGHT) && (frontView.getRight() > leftEdge + this.slideMargin)) {
			showFront = true;
		}
		onDragFinished(showFront);
	}
	
	protected void onDragFinished(boolean goToFront) {
		if (goToFront) {
			slideToRevealSide(Side.FRONT, null);
		} else {
			// Bounce back to the side the user was revealing.
			if (sideShowing == Side.FRONT) {
				sideShowing = sideRevealingWithGesture;
			}
			animateSlide(sideShowing, K_SMALL_SLIDE_DURATION, false, null);
		}
		// Always resets, so the next drag from the front has to pass the activation distance
		// again.
		sideRevealingWithGesture = Side.FRONT;
	}
	
	private void layoutFrontView(int xPosition) {
		this.xFront = xPosition;
		this.requestLayout();
	}
	
	/**
	 * Runs queued slide requests before positioning children, so a slide asked for while a layout
	 * was pending starts from measured sizes and current child bounds. The queue is copied and
	 * cleared before the blocks run; a block queued while they run waits for the next layout
	 * pass.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		ArrayList<Runnable> queued = new ArrayList<Runnable>(this.onLayoutQueue);
		this.onLayoutQueue.clear();
		for (Runnable queuedBlock : queued) {
			queuedBlock.run();
		}
		
		int w = r - l;
		int h = b - t;
		
		if (frontView != null) {
			int xFrontNew = xFront;
			// Clamps the front view to at most one full width off either edge. With w = 400, an
			// xFront of -520 is laid out at -400.
			if (xFrontNew < -w) xFrontNew = -w;
			if (xFrontNew > w) xFrontNew = w;
			if (frontView != null)
				frontView.layout(xFrontNew, 0, xFrontNew + w, h);
			if (frontViewCache != null) {
				frontViewCache.layout(xFrontNew, 0, xFrontNew + w, h);
			}
			if (this.shadowLeft != null) {
				// The left shadow sits just outside the front view's left edge, and the right
				// shadow sits just outside its right edge, so both move with the front view.
				this.shadowLeft.layout(xFrontNew - this.shadowLeft.getMeasuredWidth(), 0, xFrontNew, h);
			}
			if (this.shadowRight != null) {
				this.shadowRight.layout(xFrontNew + w, 0, xFrontNew + w + this.shadowRight.getMeasuredWidth(), h);
			}
			// While an animation is attached, the final position was already reported when the
			// slide began, so only drag and settled positions are reported here.
			if ((frontView != null) && (delegate instanceof PositionDelegate) && (frontView.getAnimation() == null)) {
				// Report the new position when the front view is not animating.
				((PositionDelegate)delegate).onFrontViewMoved(this, frontView, xFrontNew);
			}
		}
		if (underView != null) {
			ViewGroup.LayoutParams params = underView.getLayoutParams();

			//Fall back to our own size when the child has no explicit size
			int wChild = params.width;
			// LayoutParams width and height of MATCH_PARENT or WRAP_CONTENT are not positive, so
			// those views take this group's full width or height.
			if (wChild <= 0)
				wChild = w;
			int hChild = params.height;
			if (hChild <= 0)
				hChild = h;

			underView.layout(0, 0, wChild, hChild);
		}
	}
}
