package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A {@link PanZoomView} showing a map, with an {@link AnnotationLayout} over it whose pins and
 * bubbles follow every pan and zoom of the map.
 */
public class MapView extends PanZoomView {
    private final AnnotationLayout annotationLayout;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        annotationLayout = new AnnotationLayout(context);
        addView(annotationLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
        annotationLayout.layout(0, 0, r - l, b - t);
    }
}
