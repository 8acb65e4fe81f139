/*
 * Stacks location alert views in a pile aligned to the bottom right, which the user swipes away
 * one at a time. Child 0 is the front alert, drawn on top, and later children peek out behind it,
 * smaller by one inset per layer. PanSwipeView touch callbacks turn a drag into the shared delta,
 * clamped to left or up. onMeasure and onLayout read delta to move the front alert and grow the
 * one behind it. onDragEnd then either animates a dismissal, which ends by clicking the front
 * alert's close button, or springs the alert back.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.brisalio.soltatix.R;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.util.Platform;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.PanSwipeView;

public class LocationAlertsContainer extends PanSwipeView {
	public static final int DIRECTION_UNKNOWN = 0;
	public static final int DIRECTION_HORIZONTAL = 1;
	public static final int DIRECTION_VERTICAL = 2;

	/**
	 * Axis chosen from the first movement of a gesture and kept until delta returns to 0.
	 */
	private int direction = DIRECTION_UNKNOWN;
	/**
	 * Drag offset in pixels along that axis; onDrag keeps it at 0 or below, so only left or upward
	 * drags move the front alert.
	 */
	private int delta = 0;
	/**
	 * True while the front alert animates; drawChild then skips its clip and onMeasure adds extra
	 * height.
	 */
	private boolean animating;

	public LocationAlertsContainer(Context context) {
		super(context);

		init();
	}

	public LocationAlertsContainer(Context context, AttributeSet set) {
		super(context, set);

		init();
	}

	protected void init() {
		setChildrenDrawingOrderEnabled(true);
	}

	/**
	 * Reversing the order draws child 0 last, so the front alert covers the ones stacked behind
	 * it.
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return childCount - 1 - i;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Child 1 is drawn with child 0's rectangle cut out, except a 2dp strip at its right and
		// bottom edges, so it only shows around the front alert. While animating the cut is
		// skipped, so child 1 stays whole as the front alert moves away.
		if(!animating && getChildCount() > 1 && child == getChildAt(1)) {
			int layer = canvas.save();

			View persistentPreview = getChildAt(0);
			int inset = Platform.pxFromDp(2, getContext());
			canvas.clipRect(persistentPreview.getLeft(), persistentPreview.getTop(), persistentPreview.getRight() - inset, persistentPreview.getBottom() - inset, Region.Op.DIFFERENCE);

			boolean toReturn = super.drawChild(canvas, child, drawingTime);
			canvas.restoreToCount(layer);
			return toReturn;
		}

		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int inset = Platform.pxFromDp(5, getContext());
		int y = 0, x = 0;

		int previousChildHeight = 0;
		for(int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			int childHeight = 0;
			if(i == 0) {
				// A spec of 0 is UNSPECIFIED, so alerts are measured at their natural size;
				// subtracting the negative delta widens or heightens the container so the dragged
				// alert still fits.
				child.measure(0, 0);
				childHeight = child.getMeasuredHeight();
				x = child.getMeasuredWidth() - (direction == DIRECTION_HORIZONTAL ? delta : 0);
				y = child.getMeasuredHeight() - (direction == DIRECTION_HORIZONTAL ? 0 : delta);
			} else {
				// stack views
				if(i == 1) {
					child.measure(0, 0);
					// Child 1 starts two insets shorter and grows to full height as the front
					// alert is dragged out. With inset 10px, a 100px alert and vertical delta -45:
					// base 80, range 100 - 10 = 90, fraction 45 / 90 = 0.5, giving 80 + 20 * 0.5 =
					// 90px; at -90 or beyond it reaches 100.
					childHeight = child.getMeasuredHeight() - inset * 2;
					float extent = direction == DIRECTION_HORIZONTAL ? child.getMeasuredWidth() : child.getMeasuredHeight();
					float animationRemaining = extent - inset;
					float maxAnimation = -delta < animationRemaining ? -delta / animationRemaining : 1;
					childHeight = (int)((childHeight) + (child.getMeasuredHeight() - (childHeight)) * maxAnimation);
					child.measure(0, MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
				} else {
					// Each deeper alert is two insets shorter than the one before it, so a 90px
					// child 1 gives 70px here.
					childHeight = previousChildHeight - 2 * inset;
					child.measure(0, MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
				}

				// Every alert after the first widens the container by one inset so the peeking
				// edges fit.
				x += inset;
			}

			previousChildHeight = childHeight;
		}

		if(animating && getChildCount() > 0) {
			// to prevent collapse in the animation
			y += getChildAt(0).getMeasuredHeight();
		}

		// Width is capped by the parent's offered size; height is child 0's height plus its
		// vertical drag offset.
		setMeasuredDimension(Math.min(maxWidth, x), y);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int outerWidth = r - l;
		int outerHeight = b - t;
		int inset = Platform.pxFromDp(5, getContext());
		int x = 0, y = 0;

		for(int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			if(i == 0) {
				// The front alert is right-aligned with room for one inset per alert behind it and
				// bottom-aligned; delta then moves it left or up.
				x = outerWidth - childWidth - ((getChildCount() - 1) * inset) + (direction == DIRECTION_HORIZONTAL ? delta : 0);
				y += outerHeight - childHeight + (direction == DIRECTION_HORIZONTAL ? 0 : delta);
			} else {
				if(i == 1) {
					// animate the entire margin area scaled by child peeking
					float extent = direction == DIRECTION_HORIZONTAL ? child.getMeasuredWidth() : child.getMeasuredHeight();
					float animationRemaining = extent - inset;
					float maxAnimation = -delta < animationRemaining ? -delta / animationRemaining : 1;
					float startX = outerWidth - childWidth - ((getChildCount() - 1) * inset);
					float startY = outerHeight - childHeight;
					// Child 1 rests one inset right of and above the front alert's resting spot,
					// and slides into that spot as the same fraction used in onMeasure goes from 0
					// to 1.
					x = (int)(startX + inset - maxAnimation * inset);
					y = (int)(startY - (inset - maxAnimation * inset));
				} else {
					// the third view is placed past the second one
					if(i == 2) {
						x += getChildAt(1).getMeasuredWidth() - Platform.pxFromDp(2, getContext());
					} else {
						x += inset;
					}

					// Each deeper alert also steps one inset lower than the one before it.
					y += inset;
				}
			}

			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean shouldBlockChildTouchEvents(int childIndex) {
		return false;
	}

	@Override
	protected boolean isHorizontal() {
		return direction == DIRECTION_HORIZONTAL;
	}

	/**
	 * Locks the axis on the first call of a gesture by the larger of the raw horizontal and
	 * vertical movement, then returns the signed movement along that axis; negative means left or
	 * up.
	 */
	protected float distance(MotionEvent start, MotionEvent end, int direction) {
		float x1 = start.getRawX();
		float x2 = end.getRawX();
		float y1 = start.getRawY();
		float y2 = end.getRawY();

		if(this.direction == DIRECTION_UNKNOWN) {
			if(Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
				this.direction = DIRECTION_HORIZONTAL;
			} else {
				this.direction = DIRECTION_VERTICAL;
			}
		}

		return this.direction == DIRECTION_HORIZONTAL ? x2 - x1 : y2 - y1;
	}

	@Override
	protected void onTap(int childIndex) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A gesture that starts from rest clears the axis so it can choose its own.
		if(delta == 0) {
			direction = DIRECTION_UNKNOWN;
		}

		float distance = distance(e1, e2, direction);
		boolean drag = Math.abs(distance) >= getDistanceToActivateDrag();
		// When not intercepting, or once movement passes the drag threshold, this view takes the
		// gesture and stops the parent from intercepting; otherwise it declines and blocks the
		// parent only while the boolean-argument distance stays under the threshold.
		if(!isIntercepting || drag) {
			getParent().requestDisallowInterceptTouchEvent(true);
			onDrag(distance, distanceX);
			return true;
		} else {
			getParent().requestDisallowInterceptTouchEvent(Math.abs(distance(e1, e2, !isHorizontal())) < getDistanceToActivateDrag());
			return false;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		getParent().requestDisallowInterceptTouchEvent(false);
		if(isIntercepting) {
			return false;
		}

		float velocity = direction == DIRECTION_HORIZONTAL ? velocityX : velocityY;
		if(Math.abs(velocity) > getVelocityToActivateSwipe()) {
			// A fast fling left or up has negative velocity and becomes +1, which onDragEnd treats
			// as a dismissal; a fling right or down becomes -1 and springs back, and a slow
			// release passes 0.
			onDragEnd(-Integer.signum((int)velocity));
		} else {
			onDragEnd(0);
		}

		return true;
	}

	@Override
	protected void onDrag(float distanceX, float distanceY) {
		// Positive movement is clamped to 0, and requestLayout makes onMeasure and onLayout apply
		// the new offset.
		delta = (int)(Math.min(distanceX, 0));
		requestLayout();
	}

	@Override
	protected void onDragEnd(int direction) {
		if(getChildCount() == 0) {
			return;
		}

		boolean dismiss = direction > 0;
		boolean animate = false;
		// A slow release still dismisses when the front alert was dragged past the left edge, or
		// clear of the alert behind it (or of its resting slot when alone).
		if(direction == 0) {
			if(this.direction == DIRECTION_HORIZONTAL) {
				animate = getChildAt(0).getLeft() <= 0
					|| getChildAt(0).getRight() < (getChildCount() > 1 ? getChildAt(1).getLeft() : getWidth() - getChildAt(0).getWidth());
			} else {
				animate = getChildAt(0).getBottom() < (getChildCount() > 1 ? getChildAt(1).getTop() : getHeight() - getChildAt(0).getHeight());
			}
		}

		Animation animation;
		if(animate || dismiss) {
			AnimationSet toAnimate;
			animation = toAnimate = new AnimationSet(true);
			if(direction != 0){
				// A fling pushes the layout a further max(80dp, child 1's natural width) away, and
				// the translation starts at that same offset, so the alert carries on from where
				// it was instead of jumping.
				int offset = Platform.pxFromDp(80, getContext());
				if(getChildCount() > 1) {
					getChildAt(1).measure(0, 0);
					offset = Math.max(getChildAt(1).getMeasuredWidth(), offset);
				}

				delta -= offset;
				if (this.direction == DIRECTION_HORIZONTAL) {
					toAnimate.addAnimation(new TranslateAnimation(offset, 0, 0, 0));
				} else {
					toAnimate.addAnimation(new TranslateAnimation(0, 0, offset, 0));
				}
			}

			// Both dismissal cases fade the front alert out.
			toAnimate.addAnimation(new AlphaAnimation(1, 0));
			toAnimate.setAnimationListener(new AnimationListenerBase(null) {
				@Override
				public void onAnimationEnd(Animation animation) {
					// At the end the offset is reset and removal is left to the alert's close
					// button, clicked through ViewUtils.postOrCleanup; an alert without that
					// button stays.
					animating = false;
					delta = 0;
					View dismissButton = getChildAt(0).findViewById(R.id.close_button);
					if (dismissButton == null) {
						return;
					}
					ViewUtils.postOrCleanup(dismissButton, new Runnable() {
						@Override
						public void run() {
							dismissButton.performClick();
						}
					});
				}
			});
		} else {
			// A release short of the alert's full width springs back: delta returns to 0 so the
			// layout goes back to rest, and the translation starts at the dragged offset so the
			// move is animated. Past that width it snaps back without animation.
			if(-delta < getChildAt(0).getWidth()) {
				int finalOffset = delta;
				delta = 0;
				if (this.direction == DIRECTION_HORIZONTAL) {
					animation = new TranslateAnimation(finalOffset, 0, 0, 0);
				} else {
					animation = new TranslateAnimation(0, 0, finalOffset, 0);
				}

				animation.setAnimationListener(new AnimationListenerBase(null) {
					@Override
					public void onAnimationEnd(Animation animation) {
						animating = false;
						ViewUtils.postRequestLayout(LocationAlertsContainer.this);
					}
				});
			} else {
				delta = 0;
				animation = null;
			}
		}

		if(animation != null) {
			// Set before starting so drawChild and onMeasure switch mode for the whole 300ms run;
			// each listener clears it at the end.
			animating = true;
			animation.setDuration(300);
			getChildAt(0).startAnimation(animation);
		}

		// Apply the changed delta right away.
		requestLayout();
	}
}
