/*
 * A view group that pans and zooms one child view supplied by a PanZoomDelegate, turning touch
 * gestures into a scroll point in content coordinates and a zoom scale. Layout triggers
 * recalculateScales, which asks the delegate for content and screen sizes, derives the minimum and
 * maximum zoom, and picks a starting zoom. After that, gestures from a GestureDetector and a
 * ScaleGestureDetector move the scroll point or change the scale. Each such change passes through
 * constrainScroll and ends in onPanZoom, which notifies the delegate, and the delegate reads the
 * state back through the getters and coordinate conversions. Separate gesture and double-tap
 * listeners receive forwarded events.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import android.view.ScaleGestureDetector;

import javax.annotation.Nullable;

/**
 * Implements the detector listener interfaces itself, so both detectors created in initView call
 * back into this instance.
 */
public class PanZoomView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

   /**
    * The delegate's view, kept at child index 0 so that setDelegate can remove it when the
    * delegate is replaced.
    */
   private View zoomedView = null;
   private OnRecalcListener recalcListener = null;
   
   private PanZoomDelegate delegate;
   private GestureDetector gestureDetector;
   private ScaleGestureDetector scaleGestureDetector;
   /**
    * Screen pixels per content unit; it stays 1 until recalculateScales runs with a nonzero
    * content size.
    */
   private float zoomScale = 1;
   private float minZoomScale = 1;
   private float maxZoomScale = 1;
   /**
    * Content coordinate shown at the view's top-left corner; a screen position equals (content -
    * scroll) * zoomScale.
    */
   private float scrollPointContentX = 0;
   private float scrollPointContentY = 0;
   /**
    * Sizes read from the delegate in recalculateScales and reset to 0 when there is no content;
    * annotationToContentPoint divides by the annotation size.
    */
   private float annotationW = 0;
   private float annotationH = 0;
   private float contentW = 0;
   private float contentH = 0;
   /**
    * When true, the minimum zoom makes the content cover the view (the larger of the two ratios)
    * instead of fitting inside it (the smaller).
    */
   private boolean coverScreen = false;
   /**
    * Last finger position recorded by onDown, onScroll or onScaleEnd; onScroll measures each pan
    * step from it instead of using the detector's distance arguments.
    */
   private float fingerX = 0;
   private float fingerY = 0;
   /**
    * True between onScaleBegin and onScaleEnd; onScroll ignores events while it is set, so a pinch
    * does not also pan.
    */
   private boolean scaling = false;
   /**
    * Set by setDelegate and reloadDelegate; while it is true constrainScroll skips clamping, and
    * the next onLayout clears it and recalculates.
    */
   private boolean delegateChanged;

   private GestureDetector.OnGestureListener gestureListener = null;
   private GestureDetector.OnDoubleTapListener doubleTapListener = null;

   /**
    * Snapshot of the zoom and of the content point at the view's center, as built by
    * getScrollZoomState.
    */
   public static class ScrollZoomState {
      public float zoomScale;
      public float centerX;
      public float centerY;
      public ScrollZoomState(float zoomScale, float centerX, float centerY) {
         this.zoomScale = zoomScale;
         this.centerX = centerX;
         this.centerY = centerY;
      }
   }

   /**
    * Called inside recalculateScales after the zoom range is set; when a listener is registered,
    * the current zoom is kept and clamped to the new range instead of being reset to the minimum.
    */
   public interface OnRecalcListener {
      void onRecalc(PanZoomView panZoomView);
   }

   public PanZoomView(Context context) {
      super(context);
      initView(context);
   }

   public PanZoomView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initView(context);
   }

   /**
    * @param coverScreen true to make the content cover the entire screen, 
    * false to default to just showing everything
    */
   public PanZoomView(Context context, boolean coverScreen) {
      super(context);
      this.coverScreen = coverScreen;
      initView(context);
   }
   
   private void initView(Context context) {
      gestureDetector = new GestureDetector(context, this);
      scaleGestureDetector = new ScaleGestureDetector(context, this);
   }

   public void setCoverScreen(boolean coverScreen) {
      this.coverScreen = coverScreen;
   }
   
   public ScrollZoomState getScrollZoomState() {
      // The center is the scroll point plus half the view size in content units. For example, a
      // view 1000 wide at zoom 2 with scroll x 100 gives centerX 100 + 500 / 2 = 350.
      return new ScrollZoomState(zoomScale, scrollPointContentX + getWidth() / 2 / zoomScale, scrollPointContentY + getHeight() / 2 / zoomScale);
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      attachIfChildDelegate();
   }

   /**
    * Lets a PanZoomDelegate declared as the single child become the delegate; it is removed first
    * because setDelegate adds the delegate's own view at index 0.
    */
   private void attachIfChildDelegate() {
      if (delegate == null && getChildCount() == 1) {
         View child = getChildAt(0);
         if (child instanceof PanZoomDelegate) {
            removeView(child);
            setDelegate((PanZoomDelegate) child);
         }
      }
   }

   /**
    * Derives the zoom range from the delegate's sizes and the padded view size, picks a zoom and
    * reclamps the scroll. Without a delegate, or with a zero content dimension, everything resets
    * to zoom 1 at the origin.
    */
   public void recalculateScales() {
      if (delegate != null) {
         // Clears the delegate's changed flag so that, once delegateChanged is also false,
         // constrainScroll below clamps again.
         delegate.resetChanged();
         PointF aSize = delegate.getAnnotationSize();
         annotationW = aSize.x;
         annotationH = aSize.y;
         PointF cSize = delegate.getContentSize();
         contentW = cSize.x;
         contentH = cSize.y;
         if (contentW != 0 && contentH != 0) {
            int w = getWidth() - getPaddingLeft() - getPaddingRight();
            int h = getHeight() - getPaddingTop() - getPaddingBottom();
            PointF minZoomSize = delegate.getScreenSizeForMinZoom(w, h);
            float size1w = minZoomSize.x;
            float size1h = minZoomSize.y;
            // For example, content 2000x1000 with a minimum-zoom size of 1000x1000 gives ratios
            // 0.5 and 1; cover picks 1 and fit picks 0.5.
            minZoomScale = coverScreen  
                  ? Math.max(size1w / contentW, size1h / contentH)
                     // scale content to cover non-padded dimensions
                  : Math.min(size1w / contentW, size1h / contentH);
                     // scale content to fit into non-padded dimensions
            PointF maxZoomSize = delegate.getScreenSizeForMaxZoom(w, h);
            float size2w = maxZoomSize.x;
            float size2h = maxZoomSize.y;
            maxZoomScale = Math.min(size2w / contentW, size2h / contentH);
             // scale content to fit into non-padded dimensions
            if (recalcListener != null) {
               recalcListener.onRecalc(this);
               // Clamps whatever zoom the listener left into the newly computed range.
               if (zoomScale < minZoomScale) {
                  zoomScale = minZoomScale;
               } else if (zoomScale > maxZoomScale) {
                  zoomScale = maxZoomScale;
               }
            } else {
               // Without a listener, every recalculation resets the zoom to the minimum, which is
               // fully zoomed out.
               zoomScale = minZoomScale;
            }
            // constrainScroll divides by zoomScale, so it is skipped when the computed scale is
            // not positive.
            if (zoomScale > 0) {
               constrainScroll();
            }
            onPanZoom();
            return;
         }
      }
      // Reached when there is no delegate or the content has a zero dimension.
      scrollPointContentX = 0;
      scrollPointContentY = 0;
      maxZoomScale = minZoomScale = zoomScale = 1;
      annotationW = annotationH = contentW = contentH = 0;
      constrainScroll();
      onPanZoom();
   }

   /**
    * The delegate is notified of scroll and zoom changes only through this method, so an override
    * that skips super stops those notifications.
    */
   protected void onPanZoom() {
      if (delegate != null) {
         delegate.onPanZoom(this);
      }
   }

   /**
    * Pans by a screen-pixel delta: screenToContent of the delta gives scroll + delta / zoom. For
    * example, dragging 40 px at zoom 2 moves the scroll point by 20 content units.
    */
   private void scrollContent(float deltaScreenX, float deltaScreenY) {
      PointF scrollContent = screenToContent(new PointF(deltaScreenX, deltaScreenY));
      scrollPointContentX = scrollContent.x;
      scrollPointContentY = scrollContent.y;
      constrainScroll();
      onPanZoom();
   }
   
   /**
    * Keeps the content point under the given screen point fixed while the zoom changes. For
    * example, screen x 100 at zoom 1 and scroll 0 is content 100; at zoom 2 the scroll becomes 100
    * - 50 = 50, which maps back to (100 - 50) * 2 = 100.
    */
   private void zoomToPoint(float centerScreenX, float centerScreenY, float newZoomScale) {
      PointF scrollContent = screenToContent(new PointF(centerScreenX, centerScreenY));
      zoomScale = newZoomScale;
      scrollPointContentX = scrollContent.x - centerScreenX / zoomScale;
      scrollPointContentY = scrollContent.y - centerScreenY / zoomScale;
      constrainScroll();
      onPanZoom();
   }
   
   /**
    * Clamps the scroll so the content cannot be dragged past its edges, with padding allowed as
    * extra margin. The lower bound for x uses the left padding and the one for y uses the top
    * padding. Clamping is skipped while the delegate is marked changed, since the stored sizes may
    * then be out of date.
    */
   private void constrainScroll() {
      if (delegate != null && !isDelegateChanged()) {
         float minY = -(getPaddingLeft() / zoomScale);
         float minX = -(getPaddingTop() / zoomScale);
         if (scrollPointContentX < minY) {
            scrollPointContentX = minY;
         }
         if (scrollPointContentY < minX) {
            scrollPointContentY = minX;
         }
         float maxY = contentW - getWidth() / zoomScale + getPaddingRight() / zoomScale;
         float maxX = contentH - getHeight() / zoomScale + getPaddingBottom() / zoomScale;
         // When the content is smaller than the view, the upper bound moves halfway between the
         // bounds, and because it is applied after the lower bound the scroll ends there. For
         // example, content 100 wide in a 300-wide view at zoom 1 gives -100, so the content spans
         // screen x 100 to 200.
         if (maxY - minY < 0) {
            maxY = minY + (maxY - minY) / 2;
         }
         if (maxX - minX < 0) {
            maxX = minX + (maxX - minX) / 2;
         }
         if (scrollPointContentX > maxY) {
            scrollPointContentX = maxY;
         }
         if (scrollPointContentY > maxX) {
            scrollPointContentY = maxX;
         }
      }
   }

   /**
    * Swaps the zoomed child for the new delegate's view at index 0, adding nothing for null, and
    * marks the delegate changed; clamping stays suspended until a later onLayout recalculates the
    * scales.
    */
   public void setDelegate(@Nullable PanZoomDelegate delegate) {
      if (this.zoomedView != null) {
         removeView(this.zoomedView);
      }
      this.delegate = delegate;
      if (delegate != null) {
         zoomedView = delegate.getView();
         addView(zoomedView, 0);
      } else {
         zoomedView = null;
      }
      delegateChanged = true;
   }

   /**
    * Runs the child-delegate check first, so a delegate declared as a child is found even before
    * the view is attached.
    */
   public PanZoomDelegate getDelegate() {
      attachIfChildDelegate();
      return delegate;
   }
   
   /**
    * Forces a full recalculation on the next layout even if the view's bounds do not change.
    */
   public void reloadDelegate() {
      delegateChanged = true;
      requestLayout();
   }

   public View getZoomedView() {
      return zoomedView;
   }

   public void setOnRecalcListener(OnRecalcListener recalcListener) {
      this.recalcListener = recalcListener;
   }

   public void setGestureListener(GestureDetector.OnGestureListener listener) {
      this.gestureListener = listener;
   }

   public void setDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
      this.doubleTapListener = listener;
   }

   public int scrollPointContentX() {
      return (int) scrollPointContentX;
   }

   public int scrollPointContentY() {
      return (int) scrollPointContentY;
   }

   public float zoomScale() {
      return zoomScale;
   }
   
   /**
    * Gives the position of the zoom within its range. For example, min 0.5, max 2.5 and zoom 1.5
    * give 0.5; a zero-width range reports 1 and avoids dividing by zero.
    */
   public float pctScale() {
      return (minZoomScale == maxZoomScale) ? 1 : (zoomScale - minZoomScale) / (maxZoomScale - minZoomScale);
   }

   public float minZoomScale() {
      return minZoomScale;
   }

   public float maxZoomScale() {
      return maxZoomScale;
   }

   public float annotationWidth() {
      return annotationW;
   }

   public float annotationHeight() {
      return annotationH;
   }

   public float contentWidth() {
      return contentW;
   }

   public float contentHeight() {
      return contentH;
   }

   public PointF contentToScreen(PointF contentPoint) {
      // This subtracts the scroll before multiplying by the zoom, so it is the inverse of
      // screenToContent.
      return new PointF((contentPoint.x - scrollPointContentX) * zoomScale, (contentPoint.y - scrollPointContentY) * zoomScale);
   }

   public PointF screenToContent(PointF screenPoint) {
      return new PointF(screenPoint.x / zoomScale + scrollPointContentX, screenPoint.y / zoomScale + scrollPointContentY);
   }

   public static PointF screenSizeForZoomMinCentered(PanZoomDelegate delegate, float screenW, float screenH) {
      // Returns the screen size unchanged and ignores the delegate.
      return new PointF(screenW, screenH); // no scaling down when centered
   }

   /**
    * Scales the content size by the larger of the two screen ratios, so the result covers the
    * screen at the content's aspect ratio. For example, content 200x100 on a 400x400 screen gives
    * ratios 2 and 4, scale 4 and size 800x400.
    */
   public static PointF screenSizeForZoomMinFill(PanZoomDelegate delegate, float screenW, float screenH) {
      PointF cSize = delegate.getContentSize();
      float tmpScaleW = screenW / cSize.x;
      float tmpScaleH = screenH / cSize.y;
      float tmpScale = Math.max(tmpScaleW, tmpScaleH); // fill
      return new PointF(cSize.x * tmpScale, cSize.y * tmpScale);
   }
   
   public Point annotationToContentPoint(Point p) {
      // Rescales each axis by content size / annotation size and truncates to int; with an
      // annotation 100 wide and content 400 wide, x 25 becomes 100.
      return new Point((int) (p.x * contentW / annotationW), (int) (p.y * contentH / annotationH));
   }
   
   // NOTE: the following assume that the content dimensions and annotations 
   // coordinates are in the same coordinate system
   
   public void maxZoomToContentPoint(Point p) {
      maxZoomToContentPoint(p.x, p.y);
   }
   
   public void maxZoomToContentPoint(int x, int y) {
      // Sets the scale directly without clamping; only the scroll is constrained afterwards.
      zoomScale = maxZoomScale;
      centerOnContentPoint(x, y);
   }

   public void zoomToContentPoint(float scale, Point p) {
      zoomToContentPoint(scale, p.x, p.y);
   }
   
   public void zoomToContentPoint(float scale, int x, int y) {
      // The scale is applied exactly as given, not clamped to the zoom range.
      zoomScale = scale;
      centerOnContentPoint(x, y);
   }
   
   public void centerOnContentPoint(Point p) {
      centerOnContentPoint(p.x, p.y);
   }

   /**
    * Sets the scroll so the content point lands at the view's center; the half size is taken with
    * integer division before dividing by the zoom.
    */
   public void centerOnContentPoint(int x, int y) {
      scrollPointContentX = x - getWidth()/2 / zoomScale;
      scrollPointContentY = y - getHeight()/2 / zoomScale;
      constrainScroll();
      onPanZoom();
   }
   
   protected boolean isDelegateChanged() {
      // True after setDelegate or reloadDelegate until the next layout clears the flag, or
      // whenever the delegate itself reports a change.
      return delegateChanged || (delegate != null && delegate.hasChanged());
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Every child is measured at exactly this view's own measured size, so the zoom is never
      // applied through measuring.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      for (int i = 0; i < getChildCount(); i++) {
         View child = getChildAt(i);
         child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
      }
   }

   /**
    * Lays the zoomed view over the whole panel, then recalculates on a bounds change or a pending
    * delegate change. delegateChanged is cleared first so that constrainScroll inside
    * recalculateScales clamps again.
    */
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      if (zoomedView != null) {
         zoomedView.layout(0, 0, r - l, b - t);
      }
      if (changed || isDelegateChanged()) {
         delegateChanged = false;
         recalculateScales();
      }
   }
   
   @Override
   public boolean onScale(ScaleGestureDetector detector) {
      // this sometimes returns numbers that come up as NaN or infinite
      float newZoomScale = Math.max(Math.min(zoomScale * detector.getScaleFactor(), maxZoomScale), minZoomScale);
      if (!Double.isNaN(newZoomScale) && !Double.isInfinite(newZoomScale)) {
         zoomToPoint(detector.getFocusX(), detector.getFocusY(), newZoomScale);
      }
      return true;
   }

   @Override
   public boolean onScaleBegin(ScaleGestureDetector detector) {
      scaling = true;
      return true;
   }

   @Override
   public void onScaleEnd(ScaleGestureDetector detector) {
      // Moving the stored finger to the focus point keeps the first pan step after a pinch from
      // jumping by the distance the fingers travelled.
      scaling = false;
      fingerX = detector.getFocusX(); // just in case the scroll is invoked even when scrolling is disabled here
      fingerY = detector.getFocusY();
   }

   @Override
   public boolean onDown(MotionEvent e) {
      // Records the pan origin. The false return does not stop interception, since
      // onInterceptTouchEvent returns whatever the detectors report.
      fingerX = e.getX();
      fingerY = e.getY();
      if (gestureListener != null) {
         gestureListener.onDown(e);
      }
      return false;
   }
   
   @Override
   public          boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
   }

   @Override
   public void     onLongPress(MotionEvent e) {
      if (gestureListener != null) {
         gestureListener.onLongPress(e);
      }
   }

   @Override
   public boolean  onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      if (!scaling) {
         // still scroll if not scaling, even with e2 pointing down, assuming the other pointer has come up and we'll be scaling again on another pointer down
         scrollContent(fingerX - e2.getX(), fingerY - e2.getY());
         // The stored finger position advances only when a pan step is applied.
         fingerX = e2.getX();
         fingerY = e2.getY();
      }  
      return true;
   }

   @Override
   public void     onShowPress(MotionEvent e) {
      if (gestureListener != null) {
         gestureListener.onShowPress(e);
      }
      
   }

   @Override
   public boolean  onSingleTapUp(MotionEvent e) {
      if (gestureListener != null) {
         gestureListener.onSingleTapUp(e);
      }
      return false;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // A down event is claimed without being passed to the detectors, because
      // onInterceptTouchEvent has already fed it to them.
      if (!isEnabled()) {
         return false;
      } else if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
         // probably a pointer down event (the simple case of the first pointer down event is caught in onInterceptTouchEvent)
         boolean handled = gestureDetector.onTouchEvent(event);
         handled |= scaleGestureDetector.onTouchEvent(event);
         return handled;
      } else {
         return true; // must always return true if we get a pointer down event; this will then prevent it from getting passed to children
      }
   }

   /*
    * Perhaps not the right behavior -- this intercepts even taps that should 
    * just be a taps -- but then I'd have to replicate the timings from 
    * GestureDetector
    */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (!isEnabled()) {
         return false;
      } else {
         // Feeds every event to both detectors before the children see it; once either detector
         // reports an event handled, the rest of the gesture goes to onTouchEvent instead of the
         // children.
         boolean handled = scaleGestureDetector.onTouchEvent(ev);
         handled |= gestureDetector.onTouchEvent(ev);
         return handled; 
      }
   }

   @Override
   public boolean  onDoubleTap(MotionEvent e) {
      // for now, always try zooming when you double tap, even for just a tap on an annotation
      float zoom = zoomScale > (maxZoomScale + minZoomScale) / 2 ? minZoomScale : maxZoomScale;
      zoomToPoint(e.getX(), e.getY(), zoom);
      if (doubleTapListener != null) {
         doubleTapListener.onDoubleTap(e);
      }
      return true; // event handled, no need to hide toolbars or anything else elsewhere
   }
   @Override
   public           boolean onDoubleTapEvent(MotionEvent e) {
      if (doubleTapListener != null) {
         // The forwarded listener's return value is ignored; this method always returns false.
         doubleTapListener.onDoubleTapEvent(e);
      }
      return false;
   }

   @Override
   public boolean onSingleTapConfirmed(MotionEvent e) {
      if (doubleTapListener != null) {
         doubleTapListener.onSingleTapConfirmed(e);
      }
      return false;
   }
}
