package com.brisalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link PanZoomView} showing a map, with an {@link AnnotationLayout} over it whose pins and
 * bubbles follow every pan and zoom of the map. PanZoomView keeps every touch to itself (its
 * children see none), so a single tap is handed on here: to the topmost annotation under the
 * finger that listens for clicks, else to the map.
 */
public class MapView extends PanZoomView {
    private final AnnotationLayout annotationLayout;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        annotationLayout = new AnnotationLayout(context);
        addView(annotationLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setDoubleTapListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                View tapped = annotationAt((int) e.getX(), (int) e.getY());
                if (tapped == null) {
                    tapped = getZoomedView();
                }
                return tapped != null && tapped.performClick();
            }
        });
    }

    private View annotationAt(int x, int y) {
        Rect bounds = new Rect();
        // Last child first: later children are drawn on top, so the topmost annotation under the
        // finger wins.
        for (int i = annotationLayout.getChildCount() - 1; i >= 0; i--) {
            View child = annotationLayout.getChildAt(i);
            child.getHitRect(bounds);
            // Annotations without a click listener let the tap fall through to those below, or to
            // the map.
            if (child.getVisibility() == VISIBLE && child.hasOnClickListeners() && bounds.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    public AnnotationLayout getAnnotationLayout() {
        return annotationLayout;
    }

    @Override
    protected void onPanZoom() {
        super.onPanZoom();
        annotationLayout.onPanZoom(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // the map (the delegate's view, always child 0) is laid out and rescaled first
        super.onLayout(changed, l, t, r, b);
        // Laid out after super, so the map is already rescaled. Spanning the whole view from 0,0
        // keeps the tap coordinates and the annotations' hit rects in one space.
        annotationLayout.layout(0, 0, r - l, b - t);
    }
}
