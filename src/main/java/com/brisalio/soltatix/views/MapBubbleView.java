/*
 * A map callout bubble that pins every child to the top-left, except the arrow image. The arrow is
 * centred horizontally, shifted by a one-shot offset, clamped 10dp inside the edges, and drawn at
 * the bottom or, when flipped, at the top. setOffscreenOffset must be called before the next
 * layout pass, which uses the values and then resets them.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.soltatix.R;
import com.brisalio.util.Platform;

public class MapBubbleView extends FrameLayout
{
	private int dx;
	private boolean arrowOnTop;

	public MapBubbleView(Context context)
	{
		super(context);
		this.init();
	}
	
	public MapBubbleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init();
	}

	private void init()
	{
		inflate(this.getContext(), R.layout.map_bubble, this);
		
		// Lets children, such as the arrow, draw beyond the bubble's bounds.
		setClipChildren(false);
	}
	
	public void setOffscreenOffset(int dx, boolean arrowOnTop)
	{
		this.dx = dx;
		this.arrowOnTop = arrowOnTop;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		for(int i = 0; i < this.getChildCount(); i++)
		{
			View child = this.getChildAt(i);
			if(child.getId() != R.id.bubble_arrow)
			{
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			}
			else
			{
				int width = right - left;
				
				int offset = (width - child.getMeasuredWidth()) / 2 + this.dx;
				int y = 0;
				
				if(!this.arrowOnTop)
				{
					y = bottom - top - child.getMeasuredHeight();
				}
				
				int inset = Platform.pxFromDp(10, getContext());
				
				// Example: with width 200, arrow 20, dx 100 and a 30px inset, 90 + 100 = 190 is
				// clamped to 200 − 20 − 30 = 150.
				offset = Math.min(Math.max(offset, inset), width - child.getMeasuredWidth() - inset);
				
				child.layout(offset, y, offset + child.getMeasuredWidth(), y + child.getMeasuredHeight());

				Matrix matrix = new Matrix();
				
				if(this.arrowOnTop)
				{
					// Flipping about y = 0 moves the image above its box, so translating by its
					// height brings it back into view.
					matrix.postScale(1.0f, -1.0f);
					matrix.postTranslate(0, child.getMeasuredHeight());
				}

				((ImageView)child).setImageMatrix(matrix);
				
				// Resetting makes the offset apply to this layout only.
				this.dx = 0;
				this.arrowOnTop = false;
			}
		}
	}
}
