package com.brisalio.component;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.HashMap;
import java.util.Iterator;

/**
 * AccordionFoldAnimation folds a view like an accordion: the view's edges are pulled in
 * horizontally by a given offset while its height is squashed, so that consecutive views
 * fold into (or unfold out of) each other.
 */
public class AccordionFoldAnimation extends Animation {

	public static interface Delegate {
		enum AccordionAnimationState {
			ACCORDION_TOP,
			ACCORDION_BOTTOM,
			ACCORDION_MOVING
		}
		
		void onAccordionStartedForView(View v, AccordionAnimationState state, boolean expanding);
		void onAccordionFinishedForView(View v, AccordionAnimationState state, boolean expanding);
		void onAccordionFinished(boolean expanding);
	}
	
	private static class AccordionListener implements AnimationListener {
		
		private static class ViewHolder {
			public View view;
			public Delegate.AccordionAnimationState state;
		}
		
		private HashMap<Animation, ViewHolder> animation_to_view;
		private Delegate delegate;
		private boolean expanding;
		
		public AccordionListener(Delegate delegate, boolean expanding) {
			this.delegate = delegate;
			this.expanding = expanding;
			animation_to_view = new HashMap<Animation, ViewHolder>();
		}
		
		public void addAnimationToView(Animation anim, View v, Delegate.AccordionAnimationState state) {
			anim.setAnimationListener(this);
			ViewHolder h = new ViewHolder();
			h.view = v;
			h.state = state;
			animation_to_view.put(anim, h);
			v.startAnimation(anim);
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			ViewHolder h = animation_to_view.get(animation);
			if(delegate != null)
				delegate.onAccordionStartedForView(h.view, h.state, expanding);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			ViewHolder h = animation_to_view.get(animation);
			if(delegate != null)
				delegate.onAccordionFinishedForView(h.view, h.state, expanding);
			animation_to_view.remove(animation);
			// Completion of the whole accordion is the moment the map empties; views whose
			// animations never end keep it from firing.
			if(animation_to_view.size() == 0) {
				if(delegate != null)
					delegate.onAccordionFinished(expanding);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// do nothing...
		}
	}
	
	/**
	 * Internal function to change the given Matrix m to represent
	 * a matrix that will represent an accordion animation.
	 * 
	 * @param m
	 * @param interpolatedTime
	 * @param xOffset
	 * @param direction
	 * @param width
	 * @param height
	 */
	public static void matrixAccordion(Matrix m, float interpolatedTime, int xOffset, boolean direction, int width, int height) {
		// Source quad is the view's own rectangle, listed in the same l-t, l-b, r-b, r-t order as
		// the destination points so corners map to their partners.
		float[] src = new float[] {
				0.0f, 0.0f, 					// l, t
				0.0f, height,					// l, b
				width, height,					// r, b
				width, 0.0f						// r, t
		};
		matrixAccordion(m, interpolatedTime, width, height, xOffset, direction, src);
	}
	
	private static void matrixAccordion(Matrix m, float interpolatedTime, int width, int height, 
			int xOffset, boolean direction, float[] srcPoly) {

		// Squashed height grows linearly with time: at t=0 the bottom edge sits at y=0, at t=1 it
		// reaches the full height, e.g. height 200 and t=0.25 gives 50.
		float tr = height * interpolatedTime;
		// The inward pull on the edges shrinks as the view opens: xOffset 40 gives 40 at t=0, 20
		// at t=0.5 and 0 at t=1, leaving an unskewed rectangle.
		float offset = xOffset * (1.0f - interpolatedTime);
		float[] dst;
		// direction true narrows the top edge and keeps the bottom full width; false does the
		// opposite, so alternating views form the zigzag of a fold.
		if(direction) {
			dst = new float[] {
					offset, 0.0f,					// l, t
					0.0f, tr,						// l, b
					width, tr,						// r, b
					width - offset, 0.0f			// r, t
			};
		}
		else {
			dst = new float[] {
					0.0f, 0.0f,						// l, t
					offset, tr,						// l, b
					width - offset, tr,				// r, b
					width, 0.0f						// r, t
			};
		}
		// At t=0 all four destination points lie on two lines and no mapping exists; scaling to
		// zero then hides the view instead of leaving the matrix unchanged.
		if(!m.setPolyToPoly(srcPoly, 0, dst, 0, 4))
			m.setScale(0.0f, 0.0f);
	}

	private int widthFull, heightFull, xOffsetFull;
	private float[] srcPoly;
	private boolean stretchTop;
	private boolean expanding;
	
	/**
	 * Construct an AccordionFold animation with the given horizontal offset
	 * @param xOffset
	 */
	private AccordionFoldAnimation(int xOffset, boolean stretchTop, boolean expanding) {
		this.xOffsetFull = xOffset;
		this.stretchTop = stretchTop;
		this.expanding = expanding;
	}
	
	@Override
	public void initialize(int thisWidth, int thisHeight, int parentWidth, int parentHeight) {
		this.heightFull = thisHeight;
		this.widthFull = thisWidth;
		
		// Built here rather than in the constructor because the view size is only known once the
		// animation is initialized.
		srcPoly = new float[] {
				0.0f, 0.0f, 					// l, t
				0.0f, heightFull,				// l, b
				widthFull, heightFull,			// r, b
				widthFull, 0.0f					// r, t
		};
		
		super.initialize(thisWidth, thisHeight, parentWidth, parentHeight);		
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float ti;
		// Collapsing runs the same fold backwards, so time 0 shows the view fully open and time 1
		// fully folded.
		if(!expanding) {
			// invert the time when collapsing
			ti = 1.0f - interpolatedTime;
		}
		else {
			ti = interpolatedTime;
		}
		matrixAccordion(t.getMatrix(), ti, widthFull, heightFull, xOffsetFull, stretchTop, srcPoly);
	}
	
	public static void applyToViews(long duration, int xOffset, boolean expanding, 
			final Iterable<View> views, int split, Delegate delegate) {
		
		// set the duration and add listeners to all of the animations:
		AccordionListener listener = new AccordionListener(delegate, expanding);
		
		int offset = 0;
		int i = 0;
		boolean stretchTop = false;
		for(View v : views) {
			AnimationSet anim = new AnimationSet(true);
			boolean addFold = false;
			// Only the first split views fold; the rest just slide to follow the shrinking or
			// growing stack above them.
			if(i < split) {
				// add the accordion animation:
				addFold = true;
			}
			if(addFold) 
				anim.addAnimation(new AccordionFoldAnimation(xOffset, stretchTop, expanding));
			// the view's measured height will be the full height of the view but the accordion
			// transformation squashes the folded views -- translating each view by the accumulated
			// height of the folded views before it keeps it in the proper spot for the accordion
			if(expanding) {
				// Expanding starts each view shifted up by the summed height of the folded views
				// above it and slides it down to its laid-out place; collapsing does the reverse.
				anim.addAnimation(new TranslateAnimation(0.0f, 0.0f, -offset, 0.0f));
			}
			else {
				anim.addAnimation(new TranslateAnimation(0.0f, 0.0f, 0.0f, -offset));
			}
			// Filling before and after keeps the first and last frame applied outside the run, so
			// views do not flash at full size before starting or snap back after ending.
			anim.setFillBefore(true);
			anim.setFillAfter(true);
			anim.setDuration(duration);
			// Registering sets the shared listener and starts the animation; the delegate's final
			// callback fires once every registered animation has ended.
			listener.addAnimationToView(anim, v, 
					addFold ? (stretchTop ? Delegate.AccordionAnimationState.ACCORDION_BOTTOM : Delegate.AccordionAnimationState.ACCORDION_TOP) : Delegate.AccordionAnimationState.ACCORDION_MOVING);
			if(addFold) {
				// Toggled after use so the next folded view bends the opposite way from this one.
				stretchTop = !stretchTop;
				// measure only the views affected by the accordion:
				v.measure(0, 0);
				offset += v.getMeasuredHeight();
			}
			i++;
		}
	}
	
	public static void applyToViews(long duration, int xOffset, boolean expanding, 
			final ViewGroup page, int startIndex, int split, final Delegate delegate) {
		
		Iterable<View> views = ViewGroupIterator.iterable(page, startIndex);
		applyToViews(duration, xOffset, expanding, views, split, delegate);
		
	}
	
	public static class ViewGroupIterator implements Iterator<View>
	{
		private ViewGroup viewgroup;
		private int iview;
		
		public ViewGroupIterator(ViewGroup viewgroup, int iview) 
		{
			this.viewgroup = viewgroup;
			// Stored one before the start so the first next() lands on the start index.
			this.iview = iview - 1;
		}
		
		@Override
		public boolean hasNext()
		{
			return iview + 1 < viewgroup.getChildCount();
		}

		@Override
		public View next()
		{
			iview++;
			return viewgroup.getChildAt(iview);
		}

		@Override
		public void remove()
		{
			viewgroup.removeViewAt(iview);
			// Stepping back keeps the next call to next() on the child that moved into the removed
			// slot.
			iview--;
		}
		
		public static Iterable<View> iterable(final ViewGroup viewgroup, final int indexStart) 
		{
			return new Iterable<View>() {
				@Override
				public Iterator<View> iterator()
				{
					return new ViewGroupIterator(viewgroup, indexStart);
				}
			};
		}
	}
}
