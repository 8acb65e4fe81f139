/*
 * Abstract FrameLayout that turns touch streams into drag, tap and drag-end callbacks for
 * subclasses. Its own GestureDetector receives events from onInterceptTouchEvent when children may
 * keep touches at that point, and from onTouchEvent otherwise. The isIntercepting flag records
 * which path is active and decides whether a drag needs touch slop first and whether taps and
 * flings count. Subclasses choose the axis, thresholds and where children keep touches through the
 * protected hooks.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public abstract class PanSwipeView extends FrameLayout implements GestureDetector.OnGestureListener {
	
	/**
	 * Field initializers run after the superclass constructor, so getContext() already returns the
	 * context here.
	 */
	protected GestureDetector dragDetector = new GestureDetector(this.getContext(), this);
	/**
	 * True while events pass through onInterceptTouchEvent toward children; onTouchEvent clears
	 * it.
	 */
	protected boolean isIntercepting;
	
	protected boolean shouldScroll() {
		return true;
	}
	
	protected abstract void onDrag(float totalDragDistance, float frameDragDistance);
	protected abstract void onTap(int coordX);
	protected abstract void onDragEnd(int fling);
	
	protected int coordFromEvent(MotionEvent event) {
		return (int)(isHorizontal() ? event.getX() : event.getY());
	}
	
	protected int getDistanceToActivateDrag() {
		return ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	protected int getVelocityToActivateSwipe() {
		return getResources().getDimensionPixelSize(R.dimen.spinner_fling_velocity_activate);
	}

	protected boolean shouldBlockChildTouchEvents(int coordX) {
		return true;
	}

	protected void onTouchGestureBegin() { }
	
	public PanSwipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PanSwipeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PanSwipeView(Context context) {
		this(context, null, 0);
	}
	
	/**
	 * Raw screen coordinates keep the difference steady while this view itself moves during a
	 * drag. A positive result means b lies right of or below a.
	 */
	protected float distance(MotionEvent a, MotionEvent b, boolean horizontal) {
		float ea, eb;
		if (horizontal) {
			ea = a.getRawX();
			eb = b.getRawX();
		}
		else {
			ea = a.getRawY();
			eb = b.getRawY();
		}
		return eb - ea;
	}
	
	/**
	 * When children are blocked at this coordinate it returns true and takes the whole gesture;
	 * otherwise it feeds the detector and intercepts only once the detector reports a handled
	 * event, such as an activated drag.
	 */
	@Override public boolean onInterceptTouchEvent(MotionEvent e) {
		if (isEnabled() && shouldScroll()) {
			getParent().requestDisallowInterceptTouchEvent(true);
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				onTouchGestureBegin();
			}
			isIntercepting = !shouldBlockChildTouchEvents(coordFromEvent(e));
			if (isIntercepting) {
				return dragDetector.onTouchEvent(e);
			}
			return true;
		}
		return false;
	}
	
	@Override public boolean onTouchEvent(MotionEvent e) {
		if (isEnabled() && shouldScroll()) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				onTouchGestureBegin();
			}
			isIntercepting = false;
			// When the detector does not consume UP or CANCEL, the drag ends with a fling of 0 and
			// the parent may intercept again.
			if (!dragDetector.onTouchEvent(e)) {
				if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
					onDragFinished();
				}
			}
			return true;
		}
		return false;
	}

	protected boolean isHorizontal() {
		return true;
	}
	
	private void onDragFinished() {
		getParent().requestDisallowInterceptTouchEvent(false);
		onDragEnd(0);
	}

	/**
	 * Returning false leaves ACTION_DOWN unconsumed, so the intercept path does not take the
	 * gesture at its start.
	 */
	@Override public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override public void onShowPress(MotionEvent e) {
		
	}

	@Override public boolean onSingleTapUp(MotionEvent event) {
		if (!isIntercepting) {
			onTap(coordFromEvent(event));
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * On the intercept path a drag starts only once the main-axis distance from the down event
	 * reaches touch slop. Until then the parent is kept from intercepting while cross-axis drift
	 * stays under slop: with slop 16, a 10-pixel main drag and a 20-pixel cross drag let the
	 * parent take over. The frame distance passed on is the detector's distanceX, previous
	 * position minus current, so its sign is opposite to totalDrag.
	 */
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		final boolean horizontal = isHorizontal();
		final float totalDrag = distance(e1, e2, horizontal);
		final int thresholdDistance = getDistanceToActivateDrag();

		boolean activateDrag = false;
		if (isIntercepting) {
			if (Math.abs(totalDrag) >= thresholdDistance) {
				activateDrag = true;
			}
		}
		else {
			activateDrag = true;
		}
		
		if (activateDrag) {
			getParent().requestDisallowInterceptTouchEvent(true);
			onDrag(totalDrag, distanceX);
		}
		else {
			final float secondaryAxisDistance = distance(e1, e2, !horizontal);
			getParent().requestDisallowInterceptTouchEvent(Math.abs(secondaryAxisDistance) < thresholdDistance);
		}

		return activateDrag;
	}

	@Override public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * A main-axis fling faster than the threshold ends with the opposite sign of its velocity:
	 * with a threshold below 1200, a rightward 1200 px/s fling gives onDragEnd(-1), and slower
	 * flings give 0. Flings on the intercept path are ignored.
	 */
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		getParent().requestDisallowInterceptTouchEvent(false);
		if (isIntercepting) {
			return false;
		}
		final float velocity = isHorizontal() ? velocityX : velocityY;
		
		if (Math.abs(velocity) > getVelocityToActivateSwipe()) {
			onDragEnd(-Integer.signum((int)velocity));
		}
		else {
			onDragEnd(0);
		}
		return true;
	}

}
