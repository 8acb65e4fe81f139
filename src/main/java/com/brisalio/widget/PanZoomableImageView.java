package com.brisalio.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

/**
 * A raster image, such as a site map, shown in a {@link PanZoomView}. Its content size is the
 * image file's own pixel size, so positions given in image pixels stay right whatever size the
 * bitmap is decoded at; it can zoom in to the zoom factor times the size that fits the view, and
 * at least to the image's own pixels.
 */
public class PanZoomableImageView extends FileImageView implements PanZoomDelegate {
    /**
     * Zoom reaches this many times the fitted size. The same factor also raises the decode size.
     */
    private float zoomFactor = 4.0f;
    private boolean changed = true;
    private int contentWidth, contentHeight;

    public PanZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
        changed = true;
    }

    @Override
    protected int getDesiredWidth() {
        // decode the bitmap large enough to stay sharp at full zoom
        return (int) (super.getDesiredWidth() * zoomFactor);
    }

    @Override
    protected int getDesiredHeight() {
        return (int) (super.getDesiredHeight() * zoomFactor);
    }

    @Override
    protected synchronized void endLoading() {
        super.endLoading();
        ViewParent parent = getParent();
        // contentWidth and contentHeight hold the size last reported through getContentSize(), so
        // this compares against what the PanZoomView was last told.
        if (getOriginalWidth() != contentWidth || getOriginalHeight() != contentHeight) {
            // a new image size: the PanZoomView works out its scales again at its next layout
            changed = true;
            requestLayout();
        } else if (parent instanceof PanZoomView) {
            // Same size, so only the bitmap changed, and the current scroll and zoom are applied
            // to it right away.
            onPanZoom((PanZoomView) parent);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean hasChanged() {
        return changed;
    }

    @Override
    public void resetChanged() {
        changed = false;
    }

    @Override
    public PointF getAnnotationSize() {
        return getContentSize();
    }

    @Override
    public PointF getContentSize() {
        // Records the reported size, which endLoading() compares against.
        contentWidth = getOriginalWidth();
        contentHeight = getOriginalHeight();
        return new PointF(contentWidth, contentHeight);
    }

    @Override
    public PointF getScreenSizeForMinZoom(float width, float height) {
        return new PointF(width, height);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float width, float height) {
        PointF contentSize = getContentSize();
        // At least the image's own pixels, per axis. A 1000x800 view with factor 4 allows
        // 4000x3200, and a 6000x4000 image raises that to 6000x4000.
        return new PointF(Math.max(contentSize.x, width * zoomFactor), Math.max(contentSize.y, height * zoomFactor));
    }

    @Override
    public void onPanZoom(PanZoomView panZoomView) {
        Drawable drawable = getDrawable();
        // Nothing to map before a bitmap is shown and a content size has been reported. This also
        // avoids dividing by zero.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || contentWidth == 0) {
            return;
        }
        Matrix m = new Matrix();
        // the bitmap, whatever its decoded size, is scaled to content units, scrolled, then zoomed
        m.postScale(contentWidth / (float) drawable.getIntrinsicWidth(), contentHeight / (float) drawable.getIntrinsicHeight());
        m.postTranslate(-panZoomView.scrollPointContentX(), -panZoomView.scrollPointContentY());
        m.postScale(panZoomView.zoomScale(), panZoomView.zoomScale());
        setImageMatrix(m);
    }
}
