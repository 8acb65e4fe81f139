/*
 * Animates a LinearLayout's children between consecutive layouts. Each onLayout compares every
 * child's new position with the rect recorded in the previous pass and starts a TranslateAnimation
 * from the old place to the new one. Children being removed shrink the running offset so later
 * siblings slide into their space, and new children slide out from behind the preceding child with
 * canvas clipping. Callers flag a change with shouldAnimate, animateRemove or animateChild, which
 * request a layout, and the flag is cleared at the end of that layout. Offsets caused by size
 * changes are pushed up to enclosing instances through their layout params.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.brisalio.util.Animations;
import com.brisalio.util.ViewUtils;

import java.util.HashMap;

/**
 * A version of LinearLayout that supports smart animations for various 
 * transitions in its contents (existence, position changes, etc.)
 */
public class AnimatedLinearLayout extends LinearLayout implements TristanScrollView.IAnimatedView {
	/**
	 * Duration of every animation started here, in milliseconds, returned by getDuration.
	 */
	public static final int K_DEFAULT_ANIMATION_DURATION = 200;
	/**
	 * Set by shouldAnimate and cleared at the end of each onLayout, so only the next layout pass
	 * animates.
	 */
	protected boolean animate = false;
	
	/*** TRANSIENT STATS ***/
	private HashMap<View, Rect> view_to_location = new HashMap<View, Rect>();
	/**
	 * Maps drawing position to child index. It is rebuilt in every onLayout and used only when it
	 * covers all children.
	 */
	private int[]               drawing_order = null;
	
	/**
	 * Shared, stateless task that hides a child instead of removing it.
	 */
	private static final ViewUtils.WeakRunnable<View> hideViewTask = new ViewUtils.WeakRunnable<View>() {
		@Override
		public void run(View data) {
			data.setVisibility(GONE);
		}
	};
	
	/**
	 * Not static because it removes the view from this particular layout.
	 */
	private final ViewUtils.WeakRunnable<View> removeViewTask = new ViewUtils.WeakRunnable<View>() {
		@Override
		public void run(View data) {
			AnimatedLinearLayout.this.removeView(data);
		}			
	};
	
	/**
	 * Per-child animation state. dxTo/dyTo hold the offset a child reports to its parent, and
	 * clipX/clipY mark where drawing of the child starts.
	 */
	public static class LayoutParams extends android.widget.LinearLayout.LayoutParams {
		/**
		 * Pending removal task. It runs when the removal animation ends, when the child becomes
		 * GONE, or when shouldAnimate flushes it.
		 */
		public ViewUtils.WeakRunnable<View> onRemove  = null;
		public int                dxTo      = 0;
		public int                dyTo      = 0;
		public int                clipX     = 0;
		public int                clipY     = 0;
		public Animation          animation = null;
		
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
		
		public LayoutParams(int width, int height, float weight) {
			super(width, height, weight);
		}
		
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams params) {
			super(params);
		}
		
		public LayoutParams(android.widget.LinearLayout.LayoutParams source) {
			super((android.view.ViewGroup.MarginLayoutParams) source);
			weight = source.weight;
			gravity = source.gravity;
		}
		
		public LayoutParams(android.view.ViewGroup.MarginLayoutParams source) {
			super(source);
		}
	}
	
	/**
	 * Slides the child out, then detaches it from this layout.
	 */
	public void animateRemove( View v ) {
		animateRemove(v, removeViewTask);
	}
	
	public void animateHide( View v )  {
		animateRemove(v, hideViewTask);
	}
	
	/**
	 * Does not remove the child right away. The next layout animates it away and runs the task
	 * afterwards.
	 */
	public void animateRemove( View v, ViewUtils.WeakRunnable<View> remove_task ) {
		shouldAnimate();
		
		((LayoutParams) v.getLayoutParams()).onRemove = remove_task;
		
		this.requestLayout();
	}
	
	/**
	 * The given animation is combined with the positional translation in the next layout.
	 */
	public void animateChild( View v, Animation button_anim ) {
		((LayoutParams) v.getLayoutParams()).animation = button_anim;
		
		shouldAnimate();
		
		requestLayout();
	}
	
	/**
	 * Only the first call since the last layout flushes state. Pending removals finish immediately
	 * and running animations are cleared, so the next pass starts from settled positions.
	 */
	public void shouldAnimate() {
		if( !animate ) {
			for( int i = 0; i < this.getChildCount(); ++i ) {
				View 		 click_button = this.getChildAt(i);
				LayoutParams params		  = ((LayoutParams) click_button.getLayoutParams() );
				
				if( params.onRemove != null ) {
					params.onRemove.run(click_button);
					params.onRemove = null;
				}
				click_button.setAnimation(null);
			}
		}
		
		// Propagates upward. The nearest enclosing AnimatedLinearLayout also animates, or the
		// nearest TristanScrollView delays its autoscroll by one animation duration.
		animate = true;

		/*** scroll view autoscroll delay ***/
		for( ViewParent parent = this.getParent(); parent != null; parent = parent.getParent() ) {				
			if( parent instanceof AnimatedLinearLayout ) {
				((AnimatedLinearLayout) parent).shouldAnimate();
				break;
			}
			else if( parent instanceof TristanScrollView ) {				
				((TristanScrollView) parent).anchorNextLayout(getDuration());
				break;
			}
		}			
	}
	
	/**
	 * Needed so that getChildDrawingOrder is consulted.
	 */
	protected void init() {
		setChildrenDrawingOrderEnabled(true);
	}
	
	public AnimatedLinearLayout(Context context) {
		super(context);
		
		init();
	}
	
	public AnimatedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public AnimatedLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof AnimatedLinearLayout.LayoutParams;
	}
	
    @Override
    protected AnimatedLinearLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
      return new AnimatedLinearLayout.LayoutParams(super.generateLayoutParams(p));
    }
	
	@Override
	public AnimatedLinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}
	
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		/*** SORT ANIMATED VIEWS BOTH FRONT AND BACK ***/
		if( drawing_order != null && drawing_order.length >= childCount ) {
		  // The array must cover every child, or the default order is used.
		  return drawing_order[i];
		} else {
		  return i;
		}
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		LayoutParams params = (LayoutParams) child.getLayoutParams();
		
		if( params.clipX > 0 || params.clipY > 0 ) {
			/*** CLIP ANIMATED VIEWS TO KEEP THEM FROM OVERLAPPING ***/
			int save_count = canvas.save();
			
			// Hides whatever part of the child lies left of clipX or above clipY, so a sliding
			// child does not draw over the sibling it comes out from.
			canvas.clipRect(
			    params.clipX, 
			    params.clipY, 
			    getWidth(),
			    getHeight()
			    );
			
			boolean k = super.drawChild(canvas, child, drawingTime);
			canvas.restoreToCount(save_count);
			
			return k;
		}
		else {
			return super.drawChild(canvas, child, drawingTime);
		}
	}

	/**
	 * Records each child's final rect for the next pass and animates any child whose rect changed
	 * since then.
	 */
	@Override
	protected void onLayout(boolean changed,
			int left, int top, int right, int bottom) {
	    
		/*** RESET VIEW OFFSETS, CLIPPING THAT WILL BE SET IN ON LAYOUT ***/
	    for( int i = 0; i < getChildCount(); ++i ) {
	      View v = getChildAt(i);
	      LayoutParams p =
	          (LayoutParams) v.getLayoutParams();
	      
	      // Cleared before super.onLayout, so any nonzero value afterwards was set during this
	      // pass by a nested instance whose size changed.
	      p.dyTo = 0;
	      p.dxTo = 0;
	      
	      // If you have an animation then do not clip y or x.
	      if( v.getAnimation() == null || v.getAnimation().hasEnded() ) {
	        // Clipping is kept while an animation still runs, so it is not cut off halfway.
	        p.clipY = 0;
	        p.clipX = 0;
	      }
	    }
	    
		super.onLayout(changed, left, top, right, bottom);
		
		boolean animate = this.animate;
		
		// Even without an explicit request, a nested instance reporting an offset forces this
		// layout to animate.
		if( !animate ) {
      for( int j = 0; j < getChildCount(); ++j ) { 
        View _v = getChildAt(j);
        if( _v.getVisibility() == View.GONE ) continue;
        
        LayoutParams p = (LayoutParams) _v.getLayoutParams();
        
        if( p.dxTo != 0 || p.dyTo != 0 ) {
          animate = true;
          break;
        }
      }
		}
		
		HashMap<View, Rect> new_location = new HashMap<View,Rect>();
		
		// Grown only when too small. Each child is written exactly once below, filling indices 0
		// to childCount-1.
		if( drawing_order == null || drawing_order.length < getChildCount() ) {
			drawing_order = new int[getChildCount()];
		}
		
		// hackish, but recycle drawing order array for now.
		int last_element = getChildCount() - 1;
		
		/*** FIRST PASS: ANIMATE CHILDREN ***/
		int front_ord = 0;
		int x_offset = 0;
		int y_offset = 0;
		int width_removed = 0;
		int height_removed = 0;
		// x_offset/y_offset accumulate the shift of all earlier children, which is negative for
		// removed children. width_removed/height_removed hold the previous right/bottom edge of
		// the last child that had a recorded rect.
		for( int i = 0; i < getChildCount(); ++i ) {	
			View v = getChildAt(i);
			LayoutParams p = (LayoutParams) v.getLayoutParams();
			
			// GONE children take up no space, so a pending removal runs immediately.
			if( v.getVisibility() == View.GONE ) {
				drawing_order[front_ord] = i;
				front_ord += 1;
				
	      if( p.onRemove != null ) {
	        p.onRemove.run(v);
	        p.onRemove = null;
	      }
				
				continue;
			}
			
			if( animate ) {
				Rect old_location = view_to_location.get(v);
				
				int transX = 0, transY = 0;
				
				// An existing child starts at its old place. It is placed at the back of the
				// drawing order and so is drawn over new children.
				if( old_location != null ) {
					transX = (old_location.left - v.getLeft()); 
					transY = (old_location.top - v.getTop());
					
					width_removed = old_location.right;
					height_removed = old_location.bottom;
					
					drawing_order[last_element--] = i;		
				}
				else {
					// A new child starts with its right (or bottom) edge at the preceding child's
					// old edge. Example: width_removed 100 and getRight 160 give transX -60.
					transX = this.getOrientation() == VERTICAL ? 0 : width_removed - v.getRight(); 
					transY = this.getOrientation() == VERTICAL ? height_removed - v.getBottom() : 0;
					
					// Clipping at that old edge hides the part still tucked behind the previous
					// child.
					p.clipX = this.getOrientation() == VERTICAL ? 0 : width_removed + x_offset;      
					p.clipY = this.getOrientation() == VERTICAL ? height_removed + y_offset : 0;
					
					drawing_order[front_ord] = i;
					front_ord += 1;
				}
				
				// A child being removed collapses. Its full size including margins is subtracted
				// from the offset, so every later child slides back by that amount.
				if( p.onRemove != null ) {
					p.clipX = this.getOrientation() == VERTICAL ? 0 : v.getLeft() - p.leftMargin + x_offset; 
					p.clipY = this.getOrientation() == VERTICAL ? v.getTop() - p.topMargin + y_offset : 0;
					
					int width = this.getOrientation() == VERTICAL ? 0 : v.getWidth() + p.leftMargin + p.rightMargin;
					int height = this.getOrientation() == VERTICAL ? v.getHeight() + p.topMargin + p.bottomMargin : 0;
					
					x_offset -= width;
					y_offset -= height;
				}
				
				Animation clk_trans = null;
				// Every translation ends at the accumulated offset, which is where later children
				// will appear once the removed views are gone.
				if( transX != 0 || transY != 0 || x_offset != 0 || y_offset != 0 || p.animation != null || p.onRemove != null ) {
					clk_trans = new TranslateAnimation(
							transX, 
							x_offset,
							transY,
							y_offset
							);
					clk_trans.setDuration(getDuration());
				}
				else {
					clk_trans = null;
				}
								
				// The extra animation is used only once and then cleared.
				if( p.animation != null ) {
					AnimationSet as = new AnimationSet(false);
					as.addAnimation(clk_trans);
					as.addAnimation( p.animation );
					as.setDuration(getDuration());
					
					p.animation = null;
					
					clk_trans = as;
				}				
				
				if( clk_trans != null ) {
          Animations.AnimationBuilder baseAnim = Animations.serial(clk_trans);
          
          if( p.onRemove != null ) {
            baseAnim.afterwards( new Animations.AnimationEvent() {
    
              @Override
              public void fired(Animation animation, final View child) {
                final ViewUtils.WeakRunnable<View> onRemove = p.onRemove;
                if( onRemove != null ) {
                  ViewUtils.postOrCleanup( child,  new Runnable() {
                    
                    @Override
                    public void run() {
                      LayoutParams p2 =
                          (LayoutParams) child.getLayoutParams();
                      
                      // The task runs only if it has not been replaced or already run since the
                      // animation started.
                      if( p2.onRemove == onRemove ) {
                        onRemove.run(child);
                      }
                      p2.onRemove = null;
                    }
                  });
                }
              }
            });
          }
          
          baseAnim.start( v );
				}
			}
			else {
				drawing_order[front_ord] = i;
				front_ord += 1;
			}
			
			// Removed children get no recorded rect, so a child with the same identity re-added
			// later counts as new.
			if( p.onRemove == null ) {
				new_location.put(
						v, 
						new Rect(
								v.getLeft() + x_offset, 
								v.getTop() + y_offset,
								v.getRight() + x_offset,
								v.getBottom() + y_offset
								)
						);
			}
			
			int previous_x_offset = x_offset;
			int previous_y_offset = y_offset;
			
			// The child's own reported offset shifts only the siblings after it.
			x_offset += p.dxTo;
			y_offset += p.dyTo;
			
			p.dxTo = x_offset - previous_x_offset;
			p.dyTo = y_offset - previous_y_offset;
		}
		
		// The total shift is written into the params of this view and of each ancestor whose
		// parent is an AnimatedLinearLayout. setLayoutParams makes them lay out again and animate
		// their following children.
		if( (x_offset != 0 || y_offset != 0) ) {
			for( View _v = this; _v != null; _v = _v.getParent() instanceof View ? (View) _v.getParent() : null ) {
				if( _v.getParent() instanceof AnimatedLinearLayout ) {
					LayoutParams p2 =
							(LayoutParams) _v.getLayoutParams();
					
					p2.dxTo = x_offset;
					p2.dyTo = y_offset;
					
					_v.setLayoutParams( (ViewGroup.LayoutParams) p2 );
				}
			}
		}
				
		this.animate = false;
		
		// Rects are stored with offsets applied, so the next pass compares against where children
		// ended up visually.
		view_to_location = new_location;
	}

	/**
	 * For the current layout, returns the child's rect shifted by its reported offset and clipped.
	 * It returns null while the child is being removed or is not visible.
	 */
	@Override
	public Rect getChildRectForAutoscroll(View v, boolean fromLastLayout) {
    LayoutParams params = (LayoutParams) v.getLayoutParams();
		
		if( !fromLastLayout ) {
			// Only show the white space if the item is visible
      if( params.onRemove == null && v.getVisibility() == VISIBLE ) {
				return new Rect(
				    Math.max( params.clipX, v.getLeft() + params.dxTo ),
				    Math.max( params.clipY, v.getTop() + params.dyTo ),
				    v.getRight() + params.dxTo,
				    v.getBottom() + params.dyTo
				    );
			}
			else {
				return null;
			}			
		}
		else {
			// May be null for children that were removed or not yet laid out while visible.
			return view_to_location.get(v);
		}
	}
	
	protected int getDuration() {
		return K_DEFAULT_ANIMATION_DURATION;
	}
}
