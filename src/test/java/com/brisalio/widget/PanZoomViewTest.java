/*
 * Drives a PanZoomView with synthetic two-finger pinches and checks that its zoom scale stays
 * between the image's fit and its maximum. pinch builds one two-pointer event, and pinchBy sends a
 * whole gesture: a down, a pointer-down and ten moves.
 */
package com.brisalio.widget;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PanZoomViewTest {
    /**
     * Both fingers are at y 200, mirrored about x 200, so spread is half the distance between
     * them; the same down time is used for every event so that all of them belong to one gesture.
     */
    private static MotionEvent pinch(int action, long down, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + (i == 0 ? -spread : spread);
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The zeros and ones fill metaState, buttonState, the x and y precision (1 each),
        // deviceId, edgeFlags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void pinchBy(PanZoomView view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone where pointer 0 will be, and pointer index 1 then joins
        // through ACTION_POINTER_DOWN, with the index shifted into the action.
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200 - from, 200, 0));
        view.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, from));
        // Ten moves, 10 ms apart, take the spread from its start to its end value in equal steps;
        // for example, 40 to 190 goes 55, 70, … 190.
        for (int step = 1; step <= 10; step++) {
            SystemClock.sleep(10);
            view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, down, from + (to - from) * step / 10));
        }
    }

    @Test
    public void zoomStaysBetweenTheImagesMinAndMaxSizes() {
        // A 1000x500 map in a 400x400 view: it fits at 0.4, and zooms in to 4x the fit (1600 px) at most.
        PanZoomView view = new PanZoomView(RuntimeEnvironment.getApplication());
        PanZoomableImageView image = new PanZoomableImageView(RuntimeEnvironment.getApplication());
        image.setImageBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888));
        view.setDelegate(image);
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 400, 400);
        // The fit is 400/1000 = 0.4 on the width, which is smaller than 400/500 = 0.8 on the
        // height, so the whole image fits at 0.4; the maximum is 0.4 × 4 = 1.6.
        assertEquals(0.4f, view.zoomScale(), 1e-4);
        assertEquals(1.6f, view.maxZoomScale(), 1e-4);

        // Two outward pinches each widen the fingers from 80 to 380 px apart, and the scale must
        // end at the maximum, not beyond it.
        pinchBy(view, 40, 190);
        pinchBy(view, 40, 190);
        assertEquals(1.6f, view.zoomScale(), 1e-4);
        // Two inward pinches must end at the fit scale, not below it.
        pinchBy(view, 190, 40);
        pinchBy(view, 190, 40);
        assertEquals(0.4f, view.zoomScale(), 1e-4);
    }
}
