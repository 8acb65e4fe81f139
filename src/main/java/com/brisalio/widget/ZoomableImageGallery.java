/*
 * Routes horizontal drags in a gallery of zoomable images between the selected image and the
 * gallery itself. Each touch event first records whether the selected ZoomableImageView sits on
 * its left or right border. It then runs a private gesture detector, whose scroll callback claims
 * the drag unless it pushes toward a border the image already reaches. Claimed events go to the
 * image; the rest fall to the normal gallery handling, which pages between images.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

@Deprecated
public class ZoomableImageGallery extends Gallery implements GestureDetector.OnDoubleTapListener {
  
  public interface ZoomableImageGalleryListener {
    public void onSingleTap();
  }
  
  
  private static final float MIN_VELOCITY = 200;

  private GestureDetector m_gestureDetector;
  /**
   * Refreshed from the selected image at the start of every touch event, before the detector reads
   * them in onScroll.
   */
  private boolean m_imageOnLeftBorder;
  private boolean m_imageOnRightBorder;
  private ZoomableImageGalleryListener m_listener;

  /**
   * Once setConstantFlingVelocity is called, flings above MIN_VELOCITY use m_flingVelocity instead
   * of the measured speed, and nothing here turns it back off.
   */
  private boolean m_useConstantFlingVelocity = false;
  private float m_flingVelocity;

  public ZoomableImageGallery (Context context, AttributeSet attrs) {
    super(context, attrs);
    
    // This gesture detector decides whether the selected image handles a scroll itself.
    m_gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
      public boolean onDown (MotionEvent event) {
        return false;
      }

      public boolean onFling (MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
      }

      public void onLongPress (MotionEvent event) {
      }

      public boolean onScroll (MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        // If we are scrolling left and the image if on the left border then don't allow
        // scroll to happen so that the gallery can scroll instead.
        if (distanceX < 0 && m_imageOnLeftBorder) {
          return false;
        } else if (distanceX > 0 && m_imageOnRightBorder) {
          return false;
        }
        
        return true;
      }

      public void onShowPress (MotionEvent event) {
      }

      public boolean onSingleTapUp (MotionEvent event) {
        // we currently don't care about this.
        return false;
      }
    });
  }

  public boolean onFling (MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
    if (m_useConstantFlingVelocity) {
      // Only the sign of the measured speed matters: with MIN_VELOCITY 200, velocityX 350 flings
      // at +m_flingVelocity, -350 at its negative, and 150 flings nothing.
      if (velocityX > MIN_VELOCITY) {
        return super.onFling(null, null, m_flingVelocity, 0);
      } else if (velocityX < -MIN_VELOCITY) {
        return super.onFling(null, null, -m_flingVelocity, 0);
      } else {
        return false;
      }
    } else {
      return super.onFling(event1, event2, velocityX, velocityY);
    }
  }

  public boolean onTouchEvent (MotionEvent event) {
    // Expects a selected child that is a ZoomableImageView.
    ZoomableImageView v = (ZoomableImageView)getSelectedView();
    m_imageOnLeftBorder = v.isOnLeftBorder();
    m_imageOnRightBorder = v.isOnRightBorder();
    if (m_gestureDetector.onTouchEvent(event)) {
      v.onTouchEvent(event);
      return true;
    }
    return super.onTouchEvent(event);
  }

  public boolean onInterceptTouchEvent (MotionEvent event) {
    // Runs the same routing but returns false, so the gallery never takes events away from its
    // children here.
    onTouchEvent(event);
    return false;
  }

  public void setConstantFlingVelocity (float velocity) {
    m_useConstantFlingVelocity = true;
    m_flingVelocity = velocity;
  }
  
  public void setListener (ZoomableImageGalleryListener listener) {
    m_listener = listener;
  }

  public boolean onDoubleTap (MotionEvent e) {
    return false;
  }

  public boolean onDoubleTapEvent (MotionEvent e) {
    return false;
  }

  public boolean onSingleTapConfirmed (MotionEvent e) {
    if (m_listener != null) {
      m_listener.onSingleTap();
    }
    return false;
  }
}
