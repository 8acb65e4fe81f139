/*
 * Checks GeoUtil's rhumb-line bearing, its coordinate range check, the Mercator mapping of a
 * coordinate to pixels between a map's corner coordinates, and the debug location override.
 */
package com.brisalio.component;

import android.app.Application;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeoUtilTest {

    @Test
    public void rhumbBearingRunsClockwiseFromNorthTheShorterWayRound() {
        GeoUtil.Coordinate jerusalem = new GeoUtil.Coordinate(31.78, 35.22);
        // Due north at the same longitude is 0; the next cases go clockwise through 90, 180 and
        // 270.
        assertEquals(0, jerusalem.bearingToCoordinateRhumb(new GeoUtil.Coordinate(40, 35.22)), 1e-9);
        assertEquals(90, jerusalem.bearingToCoordinateRhumb(new GeoUtil.Coordinate(31.78, 40)), 1e-9);
        assertEquals(180, jerusalem.bearingToCoordinateRhumb(new GeoUtil.Coordinate(20, 35.22)), 1e-9);
        assertEquals(270, jerusalem.bearingToCoordinateRhumb(new GeoUtil.Coordinate(31.78, 30)), 1e-9);
        // Across the antimeridian, east is the short way from 179 to -179.
        assertEquals(90, new GeoUtil.Coordinate(0, 179).bearingToCoordinateRhumb(new GeoUtil.Coordinate(0, -179)), 1e-9);

        assertTrue(jerusalem.isValid());
        // A latitude of 91 is beyond the pole's 90, so it is out of range.
        assertFalse(new GeoUtil.Coordinate(91, 0).isValid());
        assertFalse(new GeoUtil.Coordinate(Double.NaN, 0).isValid());
    }

    @Test
    public void mercatorProjectionPlacesPointsOnTheMapAndDebugLocationOverrides() {
        GeoUtil.Coordinate topLeft = new GeoUtil.Coordinate(60, 0);
        GeoUtil.Coordinate bottomRight = new GeoUtil.Coordinate(0, 40);
        // The map spans longitudes 0 to 40 and latitudes 60 down to 0, so the bottom-right corner
        // lands at 1000 by 800.
        PointF corner = bottomRight.mercatorToPixels(topLeft, bottomRight, 1000, 800);
        assertEquals(1000, corner.x, 1e-3);
        assertEquals(800, corner.y, 1e-3);
        PointF mid = new GeoUtil.Coordinate(30, 20).mercatorToPixels(topLeft, bottomRight, 1000, 800);
        // Longitude maps linearly: 20 of 40 degrees is half of 1000 pixels.
        assertEquals(500, mid.x, 1e-3);
        // Mercator stretches high latitudes: 30 degrees lies below the middle row.
        assertEquals(466.32, mid.y, 0.01);

        GeoUtil.Coordinate reading = new GeoUtil.Coordinate(1, 2);
        // With no debug location set, the reading comes back unchanged.
        assertEquals(reading, GeoUtil.debugCoordinate(reading));
        GeoUtil.DEBUG_LOCATION = topLeft;
        try {
            assertEquals(topLeft, GeoUtil.debugCoordinate(reading));
        } finally {
            // Resets the static so later tests see real readings again.
            GeoUtil.DEBUG_LOCATION = null;
        }
    }
}
