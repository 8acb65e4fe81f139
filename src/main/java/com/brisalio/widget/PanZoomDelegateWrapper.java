/*
 * Every call reaches the one inner delegate fixed at construction, so a subclass that overrides
 * one method keeps all the others. The change flag stays the inner delegate's own, since both
 * hasChanged and resetChanged reach it.
 */
package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * Passes every call on to another {@link PanZoomDelegate}; subclass it to add to single calls.
 */
public class PanZoomDelegateWrapper implements PanZoomDelegate {
    /**
     * Never replaced; a null delegate fails only when a method is first called.
     */
    private final PanZoomDelegate delegate;

    public PanZoomDelegateWrapper(PanZoomDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View getView() {
        // The zoomed child is the inner delegate's view, because the wrapper is not a view itself.
        return delegate.getView();
    }

    @Override
    public boolean hasChanged() {
        return delegate.hasChanged();
    }

    @Override
    public void resetChanged() {
        delegate.resetChanged();
    }

    @Override
    public PointF getAnnotationSize() {
        return delegate.getAnnotationSize();
    }

    @Override
    public PointF getContentSize() {
        return delegate.getContentSize();
    }

    @Override
    public PointF getScreenSizeForMinZoom(float width, float height) {
        return delegate.getScreenSizeForMinZoom(width, height);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float width, float height) {
        return delegate.getScreenSizeForMaxZoom(width, height);
    }

    @Override
    public void onPanZoom(PanZoomView panZoomView) {
        // An override that skips super leaves the inner content unmoved by scroll and zoom.
        delegate.onPanZoom(panZoomView);
    }
}
