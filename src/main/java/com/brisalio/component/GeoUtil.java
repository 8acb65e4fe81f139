package com.brisalio.component;

import android.graphics.PointF;

import javax.annotation.Nullable;

/**
 * Geographic coordinates and the maths on them that the maps and AR views use.
 */
public abstract class GeoUtil {

    /**
     * A fixed location that stands in for the device's GPS readings while set (a device's
     * custom GPS centre), or null to use the real readings.
     */
    @Nullable
    public static Coordinate DEBUG_LOCATION = null;

    /** Returns DEBUG_LOCATION when it is set, else the given reading. */
    public static Coordinate debugCoordinate(Coordinate coordinate) {
        // Reading the field once means a reset to null between the check and the return cannot
        // yield null.
        Coordinate debug = DEBUG_LOCATION;
        return debug != null ? debug : coordinate;
    }

    /** Latitude and longitude in degrees. */
    public static class Coordinate {
        public final double latitude;
        public final double longitude;

        public Coordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /** True when both values are numbers within the ranges of latitude and longitude. */
        public boolean isValid() {
            // Comparisons with NaN are false, so a NaN latitude or longitude is invalid.
            return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
        }

        /**
         * The constant compass bearing (rhumb line) from here to the target, in degrees clockwise
         * from north, 0 to 360.
         */
        public double bearingToCoordinateRhumb(Coordinate target) {
            double dLon = Math.toRadians(target.longitude - longitude);
            // The shorter way round crosses the antimeridian.
            if (Math.abs(dLon) > Math.PI) {
                // From longitude 170 to -170, dLon is -340°, which becomes +20°: the short way,
                // eastward.
                dLon = dLon > 0 ? dLon - 2 * Math.PI : dLon + 2 * Math.PI;
            }
            double dPsi = mercatorY(target.latitude) - mercatorY(latitude);
            // atan2(east, north) measures the angle from north. Due east gives dPsi 0 and dLon >
            // 0, so 90°.
            double bearing = Math.toDegrees(Math.atan2(dLon, dPsi));
            // atan2 gives -180 to 180; -90 becomes 270.
            return (bearing + 360) % 360;
        }

        /**
         * The pixel position of this coordinate on a Mercator map of the given size whose corners
         * lie at topLeft and bottomRight.
         */
        public PointF mercatorToPixels(Coordinate topLeft, Coordinate bottomRight, float width, float height) {
            // x is 0 at topLeft and width at bottomRight, and is linear in longitude; points
            // outside the box fall outside 0 to width.
            double x = (longitude - topLeft.longitude) / (bottomRight.longitude - topLeft.longitude) * width;
            double top = mercatorY(topLeft.latitude);
            // y uses Mercator, so equal latitude steps grow apart towards the poles.
            double y = (top - mercatorY(latitude)) / (top - mercatorY(bottomRight.latitude)) * height;
            return new PointF((float) x, (float) y);
        }

        private static double mercatorY(double latitude) {
            // This grows without bound towards the poles and is infinite at latitude -90.
            return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
        }
    }
}
