package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image inside the initial padding at minimum zoom. It allows pinch and
 * double-tap zoom up to the minimum scale times the zoom factor, and clamps panning so the image
 * edges stay in the view.
 */
@Deprecated
public class ZoomableImageView extends ImageView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
    ScaleGestureDetector.OnScaleGestureListener {
  
  public interface ZoomableImageViewListener {
    public void onSingleTapConfirmed (MotionEvent e);
  }
  
  private static final float DEFAULT_ZOOM_FACTOR = 8.0f;

  private Matrix m_matrix = new Matrix();
  private Rect m_padding = new Rect();
  private GestureDetector m_gestureDetector;
  private ScaleGestureDetector m_scaleGestureDetector;
  private float m_zoomScale = 1.0f;
  private float m_minZoomScale = 1.0f;
  private float m_maxZoomScale = 1.0f;
  private float m_zoomFactor = DEFAULT_ZOOM_FACTOR;
  private float m_imageX = 0.0f;
  private float m_imageY = 0.0f;
  private Rect m_initialPadding = new Rect();
  private NinePatchDrawable m_background = null;
  private ZoomableImageViewListener m_listener;
  
  public ZoomableImageView (Context context) {
    super(context);
    initView(context);
  }

  public ZoomableImageView (Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  private void initView (Context context) {
    m_gestureDetector = new GestureDetector(context, this);
    m_scaleGestureDetector = new ScaleGestureDetector(context, this);
    setScaleType(ScaleType.MATRIX);
  }

  private float getImageWidth (float zoomScale) {
    return getDrawable() != null ? getDrawable().getIntrinsicWidth() * zoomScale : 0;
  }

  private float getImageHeight (float zoomScale) {
    return getDrawable() != null ? getDrawable().getIntrinsicHeight() * zoomScale : 0;
  }

  /**
   * The minimum scale fits whichever side is relatively larger. For example, an 800x400 image in a
   * 400x400 space with no padding gives 2 > 1, so the scale is 0.5 and the image shows as 400x200
   * at y = 100. With the default factor of 8, the maximum scale is 4.
   */
  private void calculateParameters (int width, int height) {
    if (getDrawable() != null) {
      float imageWidth = getImageWidth(1);
      float imageHeight = getImageHeight(1);
      
      // First off, figure out the screen size after accounting for padding.
      int paddingLeft = m_initialPadding.left;
      int paddingRight = m_initialPadding.right;
      int paddingTop = m_initialPadding.top;
      int paddingBottom = m_initialPadding.bottom;
      
      float verticalSpace = (float)height - (paddingTop + paddingBottom);
      float horizontalSpace = (float)width - (paddingLeft + paddingRight);
      
      if (imageWidth / horizontalSpace > imageHeight / verticalSpace) {
        // the image is constrained width-wise. So we can set the zoom scale to
        // fit to the screen width. X location will be that border. Y location will
        // be centered in the padded area.
        m_minZoomScale = horizontalSpace / imageWidth;
        
        // The image is running up against the edge of the padding.
        m_imageX = paddingLeft;
        m_imageY = paddingTop + (verticalSpace - m_minZoomScale * imageHeight) / 2;
      } else {
        // The image is constrained height-wise. We can set zoom scale to fit vertical screen space.
        // X will be centered in the padded area.
        m_minZoomScale = verticalSpace / imageHeight;
        m_imageX = paddingLeft + (horizontalSpace - m_minZoomScale * imageWidth) / 2;
        
        // The image is running up against the top padding.
        m_imageY = paddingTop;
      }
      
      // A new zoom factor only takes effect at the next layout, when this is recomputed.
      m_maxZoomScale = m_minZoomScale * m_zoomFactor;
    }
  }

  private void scrollImage (float distX, float distY) {
    // The position is clamped before the matrix is rebuilt, so the matrix never moves the image
    // past an allowed edge.
    updatePosition(m_imageX + distX, m_imageY + distY);
    
    m_matrix.reset();
    m_matrix.postScale(m_zoomScale, m_zoomScale);
    m_matrix.postTranslate(m_imageX, m_imageY);
    setImageMatrix(m_matrix);
  }

  private void zoomToPoint (float x, float y, float scale) {
    float oldScale = m_zoomScale;
    float newScale = scale;
    
    m_zoomScale = newScale;
    
    // a point P remains invariant through scaling, so (P - T) * S + T' = P solves to
    //  T' = P - (P - T) * S 
    
    // NB This point is the top left corner of the image
    float x0 = m_imageX;
    float y0 = m_imageY;
    
    // For example, zooming from scale 1 to 2 with the focus at x = 100 and the image left edge at
    // 0 gives newX = 100 - 100 * 2 = -100. The pixel under the focus stays in place, unless
    // clamping moves it.
    float dS = newScale / oldScale;
    
    float newX = x - (x - x0) * dS;
    float newY = y - (y - y0) * dS;
    
    updatePosition(newX, newY);
    
    m_matrix.reset();
    m_matrix.postScale(m_zoomScale, m_zoomScale);
    m_matrix.postTranslate(m_imageX, m_imageY);
    setImageMatrix(m_matrix);
  }

  /**
   * Clamping uses the full view size, not the initial padding. On an axis where the image is no
   * larger than the view, the image is centred and the requested coordinate is ignored. For
   * example, a 400 px view and a 600 px image allow x from -200 to 0.
   */
  private void updatePosition (float newX, float newY) {
    float usableWidth = getWidth();
    float usableHeight = getHeight();
    
    float horizontalSpace = usableWidth - getImageWidth(m_zoomScale);
    float verticalSpace = usableHeight - getImageHeight(m_zoomScale);
    
    if (horizontalSpace < 0) {
      // The usable area is smaller than the image. This situation
      // happens when the image is wider than the screen. This means that we can
      // scroll until one edge is visible. We will position the image 
      //  x = 0 when the left edge of the scroll area is next to the left edge of the screen.
      //  x = horizontal space when the right edge of the scrollable area is next to the
      //   right edge of the screen (it will occur at negative values)
      newX = Math.max(Math.min(newX, 0), horizontalSpace);
    } else {
      newX = horizontalSpace / 2;
    }
    
    if (verticalSpace < 0) {
      // Same logic, but for y values.
      newY = Math.max(Math.min(newY, 0), verticalSpace);
    } else {
      newY = verticalSpace / 2;
    }

    m_imageX = newX;
    m_imageY = newY;
  }

  public void loadImage (Bitmap image) {
    setImageBitmap(image);
  }

  public void loadImage (Bitmap image, int backgroundId) {
    setImageBitmap(image);
    m_background = (NinePatchDrawable)getResources().getDrawable(backgroundId);
  }

  public void setInitialPadding (int padding) {
    m_initialPadding = new Rect(padding, padding, padding, padding);
  }

  public void setInitialPadding (int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
    m_initialPadding = new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
  }

  public void setZoomFactor (float zoomFactor) {
    m_zoomFactor = zoomFactor;
  }

  public boolean isOnLeftBorder () {
    // When the image is wider than the view, x is clamped to at most 0, so this becomes true
    // exactly at the left limit. A narrower image is centred, so this and isOnRightBorder are both
    // true.
    return m_imageX >= 0;  // the image cannot be scrolled anymore.
  }

  public boolean isOnRightBorder () {
    return m_imageX + getImageWidth(m_zoomScale) <= getWidth();  // the image is on the right border of the view.
  }

  protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
    // Every layout pass resets the zoom to fit, which discards any zoom and pan the user had
    // applied.
    calculateParameters(right - left, bottom - top);
    m_zoomScale = m_minZoomScale;
    scrollImage(0, 0);
  }

  public boolean onScale (ScaleGestureDetector detector) {
    float scaleFactor = detector.getScaleFactor();
    
    // The result is clamped, so pinching can never go outside the range set in
    // calculateParameters.
    float newZoomScale = Math.max(Math.min(m_zoomScale * scaleFactor, m_maxZoomScale), m_minZoomScale);
    
    zoomToPoint(detector.getFocusX(), detector.getFocusY(), newZoomScale);
    return true;
  }

  public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    // Detector distances are old minus new position, so they are negated to move the image with
    // the finger.
    scrollImage(-distanceX, -distanceY);
    return true;
  }

  public boolean onScaleBegin (ScaleGestureDetector detector) {
    return true;
  }
  
  public void onScaleEnd (ScaleGestureDetector detector) {
  }

  public boolean onTouchEvent (MotionEvent event) {
    // Both detectors see every event. The event is always reported as consumed so that later
    // events in the gesture keep arriving.
    m_gestureDetector.onTouchEvent(event);
    m_scaleGestureDetector.onTouchEvent(event);
    return true;
  }

  public boolean onDoubleTap (MotionEvent event) {
    float newZoomScale;
  
    // Double tap toggles between fully zoomed in and fit. Any scale below the maximum jumps
    // straight to the maximum.
    if (m_zoomScale < m_maxZoomScale) {
      newZoomScale = m_maxZoomScale;
    } else {
      newZoomScale = m_minZoomScale;
    }
    
    zoomToPoint(event.getX(), event.getY(), newZoomScale);
    
    return true;
  }

  public boolean onDoubleTapEvent (MotionEvent event) {
    return false;
  }

  public boolean onSingleTapConfirmed (MotionEvent event) {
    if (m_listener != null) {
      m_listener.onSingleTapConfirmed(event);
    }
    
    return false;
  }
  
  public void setListener (ZoomableImageViewListener listener) {
    m_listener = listener;
  }
  
  /**
   * The nine-patch is drawn after the image, so it lies on top of it. Its bounds are the current
   * image bounds grown by the nine-patch's own padding on each side.
   */
  protected void onDraw (Canvas canvas) {
    super.onDraw(canvas);
    if (m_background != null) {
      int imageWidth = (int)(getDrawable().getIntrinsicWidth() * m_zoomScale);
      int imageHeight = (int)(getDrawable().getIntrinsicHeight() * m_zoomScale);
      
      m_background.getPadding(m_padding);
      
      m_background.setBounds((int)(m_imageX - m_padding.left), (int)(m_imageY - m_padding.top),
          (int)(m_imageX + imageWidth + m_padding.right), (int)(m_imageY + imageHeight + m_padding.bottom));
      m_background.draw(canvas);
    }
  }
  
  public boolean onDown (MotionEvent event) {
    return false;
  }

  public boolean onFling (MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
    return false;
  }

  public void onLongPress (MotionEvent event) {
  }

  public void onShowPress (MotionEvent event) {
  }

  public boolean onSingleTapUp (MotionEvent event) {
    return false;
  }

}
