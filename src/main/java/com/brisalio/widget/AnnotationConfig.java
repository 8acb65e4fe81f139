package com.brisalio.widget;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Controls the placement and scaling of annotation views.
 * These are the default values, subclass to customize.
 */
public class AnnotationConfig {
    /**
     * Immutable size and center of one annotation view; every change yields a new instance.
     */
    public static class AnnotationPlacement {
        public AnnotationPlacement(int width, int height, float xCenter, float yCenter) {
            this.width = width;
            this.height = height;
            this.xCenter = xCenter;
            this.yCenter = yCenter;
        }

        // offset of paired annotation where it is not centered.
        public final float xOffset = 20;
        public final float yOffset = 20;

        public final int width;
        public final int height;
        /**
         * Center is measured from the view's top-left corner, not in layout coordinates.
         */
        public final float xCenter;
        public final float yCenter;
    }

    /**
     * Smallest scale of an annotation; defaults to
     * {@link AnnotationConfig#maxAnnotationScale(int,int)}.
     */
    public float minAnnotationScale (int type, int index) {
        // With the default max of 1, min is also 1, so pctScale has no effect unless a subclass
        // overrides one of them.
        return maxAnnotationScale(type, index);
    }

    /**
     * This is the default width of your custom annotation views.
     * @return measured width of a view
     */
    public int annotationWidth(int type, int index, View view) {
        return view.getMeasuredWidth();
    }

    /**
     * This is the default height of your custom annotation views.
     * @return measured height of a view
     */
    public int annotationHeight(int type, int index, View view) {
        return view.getMeasuredHeight();
    }

    /**
     * This is the point around which the view will be centered.
     */
    public PointF annotationCenterPoint (int type, int index, View view) {
        // Example: a 40x30 view is centered at (20, 15), so its middle sits on the annotation
        // position.
        return new PointF(annotationWidth(type, index, view) / 2.0f, annotationHeight(type, index, view) / 2.0f);
    }

    public AnnotationPlacement annotationPlacement(int type, int index, View view) {
        PointF centerPt = annotationCenterPoint(type, index, view);
        return new AnnotationPlacement(annotationWidth(type, index, view), annotationHeight(type, index, view), centerPt.x, centerPt.y);
    }

    /**
     * Called when an annotation would be placed outside the visible bounds,
     * so subclasses can reposition it.
     *
     * @return new view placement values; by default shifted by dx and dy.
     */
    public AnnotationPlacement  annotationUpdateOffscreenPlacement(int type, int index, View view, AnnotationPlacement placement, int dx, int dy) {
        // dx and dy are added to the center; a positive dx moves the center right, which shifts
        // the view left when placed.
        return new AnnotationPlacement (placement.width, placement.height, placement.xCenter + dx, placement.yCenter + dy);
    }

    /**
     * Placement bounds covering the whole layout
     */
    public Rect screenPlacementRect(AnnotationLayout annotationLayout) {
        return new Rect(0, 0, annotationLayout.getWidth(), annotationLayout.getHeight());
    }

    /**
     * Placement bounds of the layout inset by the parent's padding
     */
    protected Rect screenPlacementRectParentPadding(AnnotationLayout annotationLayout) {
        // Assumes the parent is a ViewGroup; a layout with no parent fails on the padding calls.
        ViewGroup parent = (ViewGroup) annotationLayout.getParent();
        return new Rect(parent.getPaddingLeft(), parent.getPaddingTop(), annotationLayout.getWidth() - parent.getPaddingRight(), annotationLayout.getHeight() - parent.getPaddingBottom());
    }

    /**
     * @return the view that will route onClicks
     */
    public View annotationViewForClickListener (final int type, final int annotationIndex, View annotationView) {
        // Returning null leaves the annotation without a click listener.
        return annotationView;
    }

    /**
     * This is largest size you might want to display your annotation.
     * If you return 1, the size will be what your views request.
     */
    public float maxAnnotationScale(int type, int index) {
        // The applied scale runs from the min at pctScale 0 to the max at pctScale 1.
        return 1;
    }
}
