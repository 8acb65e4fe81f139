/*
 * Measures like a FrameLayout, then re-measures each child to keep the width-to-height ratio of
 * its own unconstrained size. A wrap_content width is derived from the child's height, a
 * wrap_content height from its width, and otherwise the child is fitted as large as it can be
 * inside the padded space. The layout keeps the size super.onMeasure gave it.
 */
package com.brisalio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AspectLayout extends FrameLayout {

	public AspectLayout(Context context) {
		super(context);
	}

	public AspectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		for (int i = 0; i < getChildCount(); i++) {
			
			View child = getChildAt(i);
			// Children must carry margin layout params, as FrameLayout's own do, or this cast
			// fails.
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			
			int oldW = child.getMeasuredWidth();
			int oldH = child.getMeasuredHeight();
			
			int xPadding = getPaddingLeft() + getPaddingRight()
					+ lp.leftMargin + lp.rightMargin;
			int yPadding = getPaddingTop() + getPaddingBottom()
					+ lp.topMargin + lp.bottomMargin;;
					
			int maxW = getMeasuredWidth() - xPadding;
			int maxH = getMeasuredHeight() - yPadding;
			
			// Specs of 0 mean size 0 in UNSPECIFIED mode, so the child reports its natural size; a
			// zero width or height gives ratio 0 and the child gets back its earlier size.
			child.measure(0, 0);
			
			double aspect = (child.getMeasuredHeight() == 0 
					? 0
					: (double)child.getMeasuredWidth() / (double)child.getMeasuredHeight());
			
			if (aspect == 0) {
				child.measure(View.MeasureSpec.makeMeasureSpec(oldW, MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(oldH, MeasureSpec.EXACTLY));
				continue;
			} 
			
			int widthSpec = View.MeasureSpec.makeMeasureSpec(oldW,
					MeasureSpec.EXACTLY);
			
			int heightSpec = View.MeasureSpec.makeMeasureSpec(oldH,
					MeasureSpec.EXACTLY);
			
			if (lp.width == LayoutParams.WRAP_CONTENT
					&& lp.height != LayoutParams.WRAP_CONTENT) {
				
				widthSpec = FrameLayout.getChildMeasureSpec(widthMeasureSpec,
						xPadding, (int) (oldH * aspect));
				
			} else if (lp.height == LayoutParams.WRAP_CONTENT
						&& lp.width != LayoutParams.WRAP_CONTENT) {
				
				heightSpec = FrameLayout.getChildMeasureSpec(heightMeasureSpec,
						yPadding, (int) (oldW / aspect));
				
			} else {// everything's an exact size, set by this layout or the outer one
				
				// With maxW 300, maxH 200 and ratio 2, w is 400 and h is 150; w is too wide, so w
				// becomes 300, giving 300 by 150. With ratio 1, h is 300 and so becomes 200.
				int w = (int)(maxH * aspect);
				int h = (int)(maxW / aspect);
				
				if (w > maxW) {
					
					w = (int)(h * aspect);
					
				} else if (h > maxH) {
					
					h = (int)(w / aspect);
				}
				
				widthSpec = View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
				heightSpec = View.MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
				
			}
			
			child.measure(widthSpec, heightSpec);
		}
		
	}
	
}
