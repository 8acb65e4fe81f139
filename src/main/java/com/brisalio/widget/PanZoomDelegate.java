package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * The content of a {@link PanZoomView}: it reports its sizes, from which the view works out its
 * zoom range, and draws itself for each scroll and zoom the view hands it.
 */
public interface PanZoomDelegate {
    /** @return the view the PanZoomView holds as its zoomed child */
    View getView();

    /** @return true when the sizes changed since {@link #resetChanged()}, so scales are recalculated */
    boolean hasChanged();

    /**
     * Called once the new sizes have been taken in. hasChanged() then returns false until the
     * sizes change again.
     */
    void resetChanged();

    /** @return the size of the coordinate system annotation positions are given in */
    PointF getAnnotationSize();

    /** @return the size of the content, in content units */
    PointF getContentSize();

    /** @return the on-screen size the content has at minimum zoom, for a view of the given size */
    PointF getScreenSizeForMinZoom(float width, float height);

    /** @return the on-screen size the content has at maximum zoom, for a view of the given size */
    PointF getScreenSizeForMaxZoom(float width, float height);

    /** Called after each change of scroll or zoom. */
    void onPanZoom(PanZoomView panZoomView);
}
