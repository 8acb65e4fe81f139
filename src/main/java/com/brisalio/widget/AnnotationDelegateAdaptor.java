package com.brisalio.widget;

import android.view.View;

/**
 * An {@link AnnotationDelegate} with defaults for the optional parts: activation does nothing,
 * there is no shade view, nothing zooms, and every annotation is centered on its own position.
 */
public abstract class AnnotationDelegateAdaptor implements AnnotationDelegate {
    @Override
    public void onAnnotationActivated(int type, int index, View view) {
    }

    @Override
    public boolean isZoomableAnnotation(int type, int index) {
        return false;
    }

    @Override
    public View getShadeView() {
        return null;
    }

    @Override
    public int getPairedAnnotationType() {
        // Matters only for non-center annotations. This adaptor has none unless
        // isNotCenterAnnotationType is overridden.
        return 0;
    }

    @Override
    public boolean isNotCenterAnnotationType(int type, int index) {
        return false;
    }
}
