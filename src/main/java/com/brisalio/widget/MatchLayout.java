package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.util.ViewOperator;
import com.brisalio.util.ViewUtils;

import javax.annotation.Nullable;

/**
 * The MatchLayout sets its size to the size of the view set in the XML, plus its padding and
 * that view's margins. If that view isn't found, the MatchLayout uses its exact measure specs,
 * falling back to its suggested minimum size for any dimension that isn't exact.
 *
 * If the MatchLayout is set with a forcedBoundsAspectRatio and exactly one dimension is exact,
 * it sets up the other bound according to that aspect ratio and the specified bound.
 *
 * Attributes:
 *      matchView - The View to match this layout's size to.
 *      forcedBoundsAspectRatio - The height:width ratio of the frame. For example, if you wanted the
 *          height to be 0.8 times the width you would set this to 0.8.
 */
public class MatchLayout extends FrameLayout {
	/**
	 * 0 when matchView is not set.
	 */
	private final int matchId;
    /**
     * 0 means not set and disables the aspect-ratio branch, which also avoids division by zero.
     */
    private final float forcedBoundsAspectRatio;

	public MatchLayout(Context context) {
		this(context, null);
	}

	public MatchLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MatchLayout);
        matchId = a.getResourceId(R.styleable.MatchLayout_matchView, 0);
        forcedBoundsAspectRatio = a.getFloat(R.styleable.MatchLayout_forcedBoundsAspectRatio, 0);
        a.recycle();
	}

	/**
	 * Every path ends with both specs EXACTLY, so the FrameLayout measures at a fixed size.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final ViewOperator match = ViewUtils.viewop(this, matchId);
		if (match.found()) {
			// Measured against this layout's own specs; the resulting size then replaces those
			// specs.
			measureChildWithMargins(
				match.get(),
				widthMeasureSpec, 0, 
				heightMeasureSpec, 0);

			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
				getPaddingLeft() + match.getMarginWidth() + match.get().getMeasuredWidth() + getPaddingRight(),
				MeasureSpec.EXACTLY);

			heightMeasureSpec = MeasureSpec.makeMeasureSpec(
				getPaddingTop() + match.getMarginHeight() + match.get().getMeasuredHeight() + getPaddingBottom(),
				MeasureSpec.EXACTLY);
		}
        else if ((MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ^
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) &&
                forcedBoundsAspectRatio != 0) {

            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                // For example width 400 with ratio 0.8 asks for height 320, which resolveSize then
                // limits by the height spec.
                float availableHeight = MeasureSpec.getSize(widthMeasureSpec) * forcedBoundsAspectRatio;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize((int) availableHeight, heightMeasureSpec), MeasureSpec.EXACTLY);
            }
            else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                float availableWidth = MeasureSpec.getSize(heightMeasureSpec) / forcedBoundsAspectRatio;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize((int) availableWidth, widthMeasureSpec), MeasureSpec.EXACTLY);
            }
		}

        // Covers a missing matchView and the case where no aspect ratio applies.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(getSuggestedMinimumWidth(), MeasureSpec.EXACTLY);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(getSuggestedMinimumHeight(), MeasureSpec.EXACTLY);
        }
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
