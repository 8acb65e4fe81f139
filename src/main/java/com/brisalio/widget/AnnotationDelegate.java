package com.brisalio.widget;

import android.graphics.Point;
import android.view.View;

/**
 * Data source of an {@link AnnotationLayout}: annotations are grouped by type and indexed within
 * their type. Positions are in annotation coordinates, which the layout scales to the content.
 */
public interface AnnotationDelegate {
    /** The annotation's view was tapped. */
    void onAnnotationActivated(int type, int index, View view);

    /**
     * The number of annotation groups; each type is then asked for its own count.
     */
    int getNumberOfAnnotationTypes();

    int getNumberOfAnnotations(int type);

    /** Creates the view of a new annotation. */
    View getAnnotationView(int type, int index);

    /** Fills a new or reused view with the annotation's data. */
    void loadAnnotationView(int type, int index, View view);

    /** Refreshes a view before it is measured, with the anchor it is placed by and the zoom. */
    void updateAnnotationView(int type, int index, View view, Anchor anchor, float zoomScale);

    /**
     * True when the annotation's view should follow the zoom.
     */
    boolean isZoomableAnnotation(int type, int index);

    /** @return a view shown over the annotations while one is activated, or null */
    View getShadeView();

    /**
     * In annotation coordinates, not view pixels; the layout scales them to the content.
     */
    Point getAnnotationPosition(int type, int index);

    /**
     * @return the type beside whose annotations the non-center annotations are placed (the one
     * with the same index)
     */
    int getPairedAnnotationType();

    /** @return true to place the annotation beside its paired annotation instead of centered */
    boolean isNotCenterAnnotationType(int type, int index);
}
