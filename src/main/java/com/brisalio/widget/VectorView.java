/*
 * Shows a VectorImage inside a pan-and-zoom host by acting as its PanZoomDelegate. loadMap parses
 * a file and flags new content; onLayout then allocates an off-screen bitmap the size of the view,
 * sizes the image to the view times a zoom multiplier and notifies the content listener. The host
 * reports scale and scroll through onPanZoom, and onDraw paints the background and the image into
 * the bitmap under a matrix built from them, then copies the bitmap to the screen canvas.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** VectorView renders instances of VectorImage in PanZoomView.  Methods assume Ui Thread has
 * been acquired.
 */
public class VectorView extends FrameLayout implements PanZoomDelegate {
    //region Interfaces
    public interface ContentChangeListener {
        /** Called after content has changed after a layout operation. */
        void onContentChanged();
    }

    public interface VectorViewDelegate {
        float getZoomMultiplier();
        int getInitialPadding();
        int getDynamicPadding();
    }
    //endregion

    //region Management
    public VectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VectorView(Context context) {
        super(context);
        initView(context);
    }

    public void setDelegate(VectorViewDelegate delegate) {
        m_delegate = delegate;
        // The multiplier is read once here, so a delegate returning a different value later has no
        // effect until setDelegate runs again; without a delegate the default of 5 applies.
        m_zoomMultiplier = m_delegate.getZoomMultiplier();
    }

    private void initView(Context context) {
        setWillNotDraw(false);
    }
    //endregion

    //region Events
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rebuild the buffer when the layout changed or new content was loaded.
        if ((changed || hasChanged()) && (m_vectorImage != null)) {
            // The old bitmap is recycled before any replacement; a zero-size layout leaves no
            // buffer, and onDraw then draws nothing.
            if (m_buffer != null) {
                m_buffer.recycle();
                m_buffer = null;
                m_bufferCanvas = null;
            }
            final int width = right - left;
            if (width > 0) {
                final int height = bottom - top;
                if (height > 0) {
                    // ARGB_4444 takes two bytes per pixel, so a 1080x1920 view needs about 4 MB.
                    m_buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                    m_bufferCanvas = new Canvas(m_buffer);
                    // A 1000x800 view with multiplier 5 fits the image within 5000x4000; the
                    // pan-zoom scale multiplies that size again in onDraw.
                    m_vectorImage.setDimensions(width * m_zoomMultiplier, height * m_zoomMultiplier);
                    if (m_contentChangeListener != null) {
                        m_contentChangeListener.onContentChanged();
                    }
                }
            }
        }
    }
    //endregion

    //region Methods
    public void setContentChangeListener(ContentChangeListener contentChangeListener) {
        m_contentChangeListener = contentChangeListener;
    }

    public void loadMap(File file) throws IOException {
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // If parsing throws, the field keeps the previous image and the changed flag is not
            // set.
            m_vectorImage = new VectorImage(dis);
        } finally {
            dis.close();
        }
        // The flag makes the next onLayout rebuild even with unchanged bounds; it stays set until
        // resetChanged, so every layout until then rebuilds the buffer.
        m_changed = true;
        requestLayout();
    }
    //endregion

    //region Events
    @Override protected void onDraw(Canvas canvas) {
        if (m_vectorImage == null) {
            return;
        }
        if ((m_buffer == null) || (m_buffer.getWidth() == 0) || (m_buffer.getHeight() == 0)) {
            return;
        }
        // A zero or infinite scale would make the visible-rectangle divisions below meaningless,
        // so drawing is skipped.
        if ((m_zoomScale == 0.0f) || (Float.isInfinite(m_zoomScale))) {
            return;
        }
        // Resetting the matrix lets the background fill the buffer in pixel coordinates before the
        // image transform applies.
        m_bufferCanvas.setMatrix(null);
        final Drawable background = getBackground();
        if (background == null) {
            m_bufferCanvas.drawColor(Color.WHITE);
        } else {
            // A non-opaque background would blend over the previous frame still in the buffer, so
            // the buffer is cleared first.
            if (background.getOpacity() != PixelFormat.OPAQUE) {
                m_bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            background.draw(m_bufferCanvas);
        }
        final float translateX = m_scrollX;
        final float translateY = m_scrollY;
        final float mapZoomWidth = m_vectorImage.getWidth() * m_zoomScale;
        final float mapZoomHeight = m_vectorImage.getHeight() * m_zoomScale;

        final Matrix xform = new Matrix();

        // Scaling comes before translation: image x 0.5 with a 4000-pixel zoomed width and
        // translateX -1000 lands at pixel 1000.
        xform.setScale(mapZoomWidth, mapZoomHeight);
        xform.postTranslate(translateX, translateY);

        // Map the [0..1] image space onto the visible part of the buffer.
        m_bufferCanvas.setMatrix(xform);

        // Optimization: find visible bounds in terms of [0..1] before drawing. The object to be
        // drawn at [0..1] is larger in pixels in the buffer than we can display, and most of it
        // will be off-screen at bottom and right.
        RectF visibleRect = new RectF();
        // With translateX -500, zoomed width 5000 and a 1000-pixel buffer, the visible range is
        // 0.1 to 0.3; a positive translation clamps the left edge to 0.
        visibleRect.left = Math.max(-translateX, 0) / mapZoomWidth;
        visibleRect.top = Math.max(-translateY, 0) / mapZoomHeight;
        visibleRect.right = visibleRect.left + m_buffer.getWidth() / mapZoomWidth;
        visibleRect.bottom = visibleRect.top + m_buffer.getHeight() / mapZoomHeight;
        m_vectorImage.draw(m_bufferCanvas, visibleRect);
        final Matrix identity = new Matrix();
        // Copied with an identity matrix, so the buffer covers the view from its top-left corner.
        canvas.drawBitmap(m_buffer, identity, new Paint());
    }
    //endregion

    //region PanZoomView
    public PointF getScreenSizeForMinZoom(float padX, float padY) {
        return PanZoomView.screenSizeForZoomMinCentered(this, padX, padY);
    }

    /**
     * Scaled by the same multiplier that sized the image in onLayout.
     */
    public PointF getScreenSizeForMaxZoom(float padX, float padY) {
        PointF screenSize = PanZoomView.screenSizeForZoomMinFill(this, padX, padY);
        return new PointF(screenSize.x * m_zoomMultiplier, screenSize.y * m_zoomMultiplier);
    }

    public PointF getContentSize() {
        return (m_vectorImage != null)
                ? new PointF(m_vectorImage.getWidth(), m_vectorImage.getHeight())
                : new PointF(0.0f, 0.0f);
    }

    /**
     * Annotations share the image's fitted size, which is 0x0 before an image is loaded or before
     * its first layout.
     */
    public PointF getAnnotationSize() {
        return getContentSize();
    }

    public void onPanZoom(PanZoomView pzv) {
        m_zoomScale = pzv.zoomScale();
        // Negates the position of scrollX & scrollY converted to page scale.
        m_scrollX = -pzv.scrollPointContentX() * m_zoomScale;
        m_scrollY = -pzv.scrollPointContentY() * m_zoomScale;
        invalidate();
    }
    //endregion

    //region Lifecycle
    public boolean hasChanged() {
        // Set by loadMap and cleared only by resetChanged; onLayout reads it to decide whether to
        // rebuild.
        return m_changed;
    }

    public void resetChanged() {
        m_changed = false;
    }

    public View getView() {
        return this;
    }
    //endregion

    //region Member variables
    private static final float DEFAULT_ZOOM_MULTIPLIER = 5.0f;
    private VectorImage m_vectorImage;
    private Bitmap m_buffer;
    private Canvas m_bufferCanvas;
    private float m_scrollX;
    private float m_scrollY;
    private float m_zoomMultiplier = DEFAULT_ZOOM_MULTIPLIER;
    private float m_zoomScale = 1.0f;
    private boolean m_changed;
    private ContentChangeListener m_contentChangeListener;
    private VectorViewDelegate m_delegate;
    //endregion
}
