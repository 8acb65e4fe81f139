package com.brisalio.widget;

import android.app.Application;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TristanImageViewTest {

    @Test
    public void fitsInsideFillsOverAndStretchesUpToMaxZoom() {
        Point p = new Point();
        // Fit: the whole image inside the box, shrunk or grown, keeping its ratio.
        TristanImageView.getSizeThatFits(p, 400, 200, 100, 100);
        assertEquals(new Point(100, 50), p);
        TristanImageView.getSizeThatFits(p, 20, 40, 100, 100);
        assertEquals(new Point(50, 100), p);
        // An unbounded side follows from the bounded one (FileImageView passes MAX_VALUE).
        TristanImageView.getSizeThatFits(p, 400, 200, 300, Integer.MAX_VALUE);
        assertEquals(new Point(300, 150), p);

        // Fill: the image covers the box.
        TristanImageView.getSizeThatFills(p, 400, 200, 100, 100);
        // Fill takes the larger scale, max(100/400, 100/200) = 0.5, so one side overflows the box:
        // 200x100.
        assertEquals(new Point(200, 100), p);

        // Stretch (as StopSectionView calls it): fits, but grows by at most maxZoom.
        assertEquals(new Point(50, 25), TristanImageView.getStretchedSize(50, 25, 300, 100, 1f, true));
        // Fitting would scale by min(300/50, 100/25) = 4; maxZoom 2 caps it at 100x50.
        assertEquals(new Point(100, 50), TristanImageView.getStretchedSize(50, 25, 300, 100, 2f, true));
        assertEquals(new Point(150, 75), TristanImageView.getStretchedSize(600, 300, 300, 75, 1f, true));
        // With the last flag false the height bound is not applied: 300/600 = 0.5 gives 300x150,
        // taller than 75.
        assertEquals(new Point(300, 150), TristanImageView.getStretchedSize(600, 300, 300, 75, 1f, false));
        // An image of unknown size gives no size.
        assertEquals(new Point(0, 0), TristanImageView.getStretchedSize(0, 0, 300, 100, 1f, true));
    }
}
