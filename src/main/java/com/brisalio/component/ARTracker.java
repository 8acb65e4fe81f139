/*
 * Tracks the device's position and facing direction for an augmented-reality overlay, and turns a
 * target coordinate into screen offsets, distance and scale. Sensor callbacks copy raw readings
 * into shared arrays and flag which sensor types changed. A single background task then converts
 * those readings into orientation angles, picks one source for the heading, applies declination
 * and calibration, and rebuilds a debug text. Location fixes arrive through LocationUpdater and
 * are blended over time, so the reported position glides from the previous fix to the new one.
 * onResume must run before any heading is produced, since it registers the sensors and chooses the
 * heading source; both paths can end in onUpdate, which limits how often the delegate is called.
 */
package com.brisalio.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.renderscript.Matrix3f;
import android.util.Log;

import com.brisalio.component.GeoUtil.Coordinate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static com.brisalio.util.StringUtils.strf;
import static java.lang.Math.toDegrees;

/**
 * Provides useful position/rotation information about the device. Also contains helper methods for
 * troubleshooting sensor values, determining view planes, etc.
 */
@TargetApi(11)
public class ARTracker implements SensorEventListener, LocationUpdater.Delegate {
    public static final boolean DEBUG = true;
    /**
     * Holds the multi-line sensor report that each background pass rebuilds; the initial text
     * lasts only until the first pass.
     */
    private final StringBuilder debugString = new StringBuilder("DEBUG is off");

    /**
     * Passing this NaN as a target altitude makes distanceToCoordinate and verticalDegreeOffset
     * leave altitudes out, since both test it with Double.isNaN.
     */
    public static final double K_IGNORE_ALTITUDE = Double.NaN;
    /**
     * This is the WGS84 equatorial radius; the distance and elevation formulas treat the earth as
     * a sphere of this size.
     */
    private static final double RADIUS_EARTH = 6378137.0; // earth radius in meters
    // This should be an opts var
    private static final double FOV_HORIZ = 55.7; // [degrees]
    /**
     * Field of view along the camera's other axis; xFromDegreeOffset and yFromDegreeOffset swap
     * the two values when portrait is true.
     */
    private static final double FOV_VERT = 43.2; // [degrees]

    private static final int K_TIME_HISTORY_SIZE = 10; // limit the processing load.  the time
    // between updates is estimated by this history
    // multiplied by a fudge factor of 1.25

    private final SensorManager sensorManager;
    /**
     * One worker thread, so passes of ARTask run one after another and never overlap.
     */
    private final ExecutorService arService = Executors.newSingleThreadExecutor();
    /**
     * One shared task instance: its fields collect the changed-sensor flags, and its monitor
     * guards debugString.
     */
    private final ARTask arTask = new ARTask();
    /**
     * The last submitted pass; a new pass is submitted only when this is null or done.
     */
    private Future<?> arFuture;
    private final LocationUpdater locationUpdater;
    private GeomagneticField locationField;
    /**
     * Start point of the position blend, or null when the getters should return locationNew
     * directly.
     */
    private Location locationOld;
    /**
     * Latest fix after GeoUtil.debugCoordinate. It starts as an empty Location, so the getters
     * return zeros before any fix.
     */
    private Location locationNew = new Location("");
    private boolean hasLocationFix;
    /**
     * System.nanoTime() at the last fix, which is where the blend from locationOld to locationNew
     * starts.
     */
    private long tsLocationUpdate;
    /**
     * Calibration maps the heading seen while calibrating (the offset) onto this target, and every
     * heading is shifted by target minus offset.
     */
    public double calibrationHeadingTarget = 0;
    public double calibrationHeadingOffset = 0;
    private double heading;
    /**
     * Pitch in degrees, taken from the gravity-and-magnet orientation, or from
     * accelerometer-and-magnet when MAGNET is the source and there is no gravity sensor.
     */
    private double degreeVerticalTilt;
    private boolean portrait;
    private boolean hasGravity;

    /**
     * Latest raw values copied from each sensor event. Rotation arrays hold five values and
     * uncalibrated ones hold six; extra values in an event are dropped by the copy.
     */
    public final float[] magnetic = new float[3];
    public final float[] geo_rotation = new float[3];
    public final float[] accelerometer = new float[3];
    public final float[] gyroscope = new float[3];
    public final float[] gyroscope_uc = new float[6];
    public final float[] rotation = new float[5];
    public final float[] game_rotation = new float[5];
    public final float[] orientation = new float[3];
    public final float[] magnetic_uc = new float[6];
    public final float[] gravity = new float[3];

    /**
     * Accumulated gyroscope rotation. Matrix3f starts as identity, so integration begins from no
     * rotation.
     */
    public final Matrix3f gyroMatrix = new Matrix3f();
    public final Matrix3f gyroUcMatrix = new Matrix3f();
    /**
     * Scratch matrices reused by the branches of ARTask.run instead of allocating a new one per
     * pass.
     */
    public final Matrix3f workMatrix0 = new Matrix3f();
    public final Matrix3f workMatrix1 = new Matrix3f();
    private final float[] workVector = new float[4];

    /**
     * Results as azimuth, pitch and roll in radians from SensorManager.getOrientation;
     * rawRotationOrientation is the only one read before the axis remap.
     */
    public float[] rawRotationOrientation = new float[3];
    public float[] rotationOrientation = new float[3];
    public float[] gameRotationOrientation = new float[3];
    public float[] geoRotationOrientation = new float[3];
    public float[] gyroOrientation = new float[3];
    public float[] gyroUcOrientation = new float[3];
    public float[] magnetOrientation = new float[3];
    public float[] magnetGravityOrientation = new float[3];
    public float[] magnetUcOrientation = new float[3];
    public float[] magnetUcGravityOrientation = new float[3];

    /**
     * Wall-clock deadline in milliseconds for the heading calibration window; -1 means not
     * calibrating.
     */
    private long calibrate_at_ms = -1;
    /**
     * Length of the position blend in nanoseconds, one second by default.
     */
    private long nsTransitionLocation = 1000000000L;
    /**
     * Event timestamp at the previous gyro integration step; 0 means the next step only records
     * the time.
     */
    private long gyro_timestamp;
    private long gyro_uc_timestamp;

    /**
     * Says which orientation result feeds the heading. onResume chooses it; it is NONE before that
     * and after onPause.
     */
    public SensorSource sensorSource = SensorSource.NONE;
    private Delegate delegate = null;

    /**
     * Returns the signed shortest turn from a to b in degrees, folded into [-180, 180] in steps of
     * 360. Example: a = 350, b = 10 gives -340, then +360 = 20.
     */
    private static double diffDegrees(double a, double b) {
        double diff = b - a;

        while (Math.abs(diff) > 180) {
            if (diff < 0) {
                diff += 360;
            } else {
                diff -= 360;
            }
        }

        return diff;
    }

    /*
    * Takes in a degree value and returns in the correct value in radians
    */
    private static double degreeToRad(double a) {
        return a / 180 * Math.PI;
    }

    private static double radToDegree(double a) {
        return a * 180 / Math.PI;
    }

    /**
     * this task is used to merge the updates of the sensors to do the expensive processing
     * off the UI thread to avoid lag and keep the sensor queue from overflowing.  the locations
     * are usually much slower than the sensor updates, so they are processed immediately as they
     * are less frequent.
     */
    private class ARTask implements Runnable {
        /**
         * One bit per sensor type (1 << type), set by onSensorChanged. run only reads it, so once
         * a type has reported, its branch runs on every later pass.
         */
        private long changedSensors;
        /**
         * Nanosecond timestamp of the latest sensor event of any type.
         */
        private long changedTime;

        @Override
        public void run() {
            // Holds the task's monitor for the whole pass, so getDebugString cannot read a
            // half-built report.
            synchronized (this) {
                if ((changedSensors & (1 << Sensor.TYPE_GYROSCOPE)) != 0) {
                    // The first pass only stores the timestamp; later passes integrate the
                    // rotation since then. Example: 20 ms between event timestamps gives dt =
                    // 20,000,000 / 1,000,000,000 = 0.02 s.
                    if (gyro_timestamp > 0) {
                        workMatrix0.load(gyroMatrix);
                        float dt = (float) (changedTime - gyro_timestamp) / TimeUnit.SECONDS.toNanos(1);
                        SensorFusion.getRotationVectorFromGyro(gyroscope, workVector, dt);
                        SensorManager.getRotationMatrixFromVector(workMatrix1.getArray(), workVector);
                        // Multiplies the previous total by this step's rotation, so gyroMatrix
                        // keeps the running total.
                        gyroMatrix.loadMultiply(workMatrix0, workMatrix1);
                        // Maps X to X and Y to -Z, the usual remap for a device held upright with
                        // the camera facing forward, before reading azimuth, pitch and roll.
                        SensorManager.remapCoordinateSystem(
                                gyroMatrix.getArray(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, workMatrix1.getArray());
                        SensorManager.getOrientation(workMatrix1.getArray(), gyroOrientation);
                    }
                    gyro_timestamp = changedTime;
                }
                if ((changedSensors & (1 << Sensor.TYPE_GYROSCOPE_UNCALIBRATED)) != 0) {
                    // Same integration as above, kept separately for the uncalibrated gyroscope.
                    if (gyro_uc_timestamp > 0) {
                        workMatrix0.load(gyroUcMatrix);
                        float dt = (float) (changedTime - gyro_uc_timestamp) / TimeUnit.SECONDS.toNanos(1);
                        SensorFusion.getRotationVectorFromGyro(gyroscope_uc, workVector, dt);
                        SensorManager.getRotationMatrixFromVector(workMatrix1.getArray(), workVector);
                        gyroUcMatrix.loadMultiply(workMatrix0, workMatrix1);
                        SensorManager.remapCoordinateSystem(
                                gyroUcMatrix.getArray(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, workMatrix1.getArray());
                        SensorManager.getOrientation(workMatrix1.getArray(), gyroUcOrientation);
                    }
                    gyro_uc_timestamp = changedTime;
                }
                if (((changedSensors & (1 << Sensor.TYPE_ACCELEROMETER)) != 0 || (changedSensors & (1 << Sensor.TYPE_MAGNETIC_FIELD)) != 0)) {
                    // getRotationMatrix returns false when the two vectors cannot give a rotation,
                    // for example while the arrays still hold zeros, and then the earlier angles
                    // are kept.
                    if (SensorManager.getRotationMatrix(workMatrix0.getArray(), null, accelerometer, magnetic)) {
                        SensorManager.remapCoordinateSystem(
                                workMatrix0.getArray(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, workMatrix1.getArray());
                        SensorManager.getOrientation(workMatrix1.getArray(), magnetOrientation);
                    }
                }
                if (((changedSensors & (1 << Sensor.TYPE_GRAVITY)) != 0 || (changedSensors & (1 << Sensor.TYPE_MAGNETIC_FIELD)) != 0)) {
                    // Besides the angles, this branch updates the tilt from the pitch, whatever
                    // the heading source is.
                    if (SensorManager.getRotationMatrix(workMatrix0.getArray(), null, gravity, magnetic)) {
                        SensorManager.remapCoordinateSystem(
                                workMatrix0.getArray(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, workMatrix1.getArray());
                        SensorManager.getOrientation(workMatrix1.getArray(), magnetGravityOrientation);
                        degreeVerticalTilt = Math.toDegrees(magnetGravityOrientation[1]);
                    }
                }
                if (((changedSensors & (1 << Sensor.TYPE_ACCELEROMETER)) != 0 || (changedSensors & (1 << Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)) != 0)) {
                    // This branch and the next repeat the pairings with the uncalibrated
                    // magnetometer; within this class their results feed only the debug rows.
                    if (SensorManager.getRotationMatrix(workMatrix0.getArray(), null, accelerometer, magnetic_uc)) {
                        SensorManager.remapCoordinateSystem(
                                workMatrix0.getArray(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, workMatrix1.getArray());
                        SensorManager.getOrientation(workMatrix1.getArray(), magnetUcOrientation);
                    }
                }
                if (((changedSensors & (1 << Sensor.TYPE_GRAVITY)) != 0 || (changedSensors & (1 << Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)) != 0)) {
                    if (SensorManager.getRotationMatrix(workMatrix0.getArray(), null, gravity, magnetic_uc)) {
                        SensorManager.remapCoordinateSystem(
                                workMatrix0.getArray(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, workMatrix1.getArray());
                        SensorManager.getOrientation(workMatrix1.getArray(), magnetUcGravityOrientation);
                    }
                }
                if ((changedSensors & (1 << Sensor.TYPE_ROTATION_VECTOR)) != 0) {
                    // The raw azimuth, pitch and roll are read before the remap, for the debug
                    // row.
                    SensorManager.getRotationMatrixFromVector(workMatrix0.getArray(), rotation);
                    SensorManager.getOrientation(workMatrix0.getArray(), rawRotationOrientation);
                    SensorManager.remapCoordinateSystem(
                            workMatrix0.getArray(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, workMatrix1.getArray());
                    SensorManager.getOrientation(workMatrix1.getArray(), rotationOrientation);
                }
                if ((changedSensors & (1 << Sensor.TYPE_GAME_ROTATION_VECTOR)) != 0) {
                    SensorManager.getRotationMatrixFromVector(workMatrix0.getArray(), game_rotation);
                    SensorManager.remapCoordinateSystem(
                            workMatrix0.getArray(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, workMatrix1.getArray());
                    SensorManager.getOrientation(workMatrix1.getArray(), gameRotationOrientation);
                }
                if ((changedSensors & (1 << Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)) != 0) {
                    SensorManager.getRotationMatrixFromVector(workMatrix0.getArray(), geo_rotation);
                    SensorManager.remapCoordinateSystem(
                            workMatrix0.getArray(), SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, workMatrix1.getArray());
                    SensorManager.getOrientation(workMatrix1.getArray(), geoRotationOrientation);
                }
                // Stays null unless the sensor behind the active source changed, and only then is
                // the heading recomputed.
                float[] headingOrientation = null;
                switch (sensorSource) {
                    default:
                        break;
                    case GAME:
                        if ((changedSensors & (1 << Sensor.TYPE_GAME_ROTATION_VECTOR)) != 0) {
                            headingOrientation = gameRotationOrientation;
                        }
                        break;
                    case GYRO:
                        if ((changedSensors & (1 << Sensor.TYPE_GYROSCOPE)) != 0) {
                            headingOrientation = rotationOrientation;
                        }
                        break;
                    case ROTATION:
                        if ((changedSensors & (1 << Sensor.TYPE_ROTATION_VECTOR)) != 0) {
                            headingOrientation = rotationOrientation;
                        }
                        break;
                    case MAGNET:
                        // With a gravity sensor, gravity is paired with the magnetometer;
                        // otherwise the accelerometer is, and the tilt comes from that pair as
                        // well.
                        if (hasGravity) {
                            if ((changedSensors & (1 << Sensor.TYPE_GRAVITY)) != 0 || (changedSensors & (1 << Sensor.TYPE_MAGNETIC_FIELD)) != 0) {
                                headingOrientation = magnetGravityOrientation;
                            }
                        } else if ((changedSensors & (1 << Sensor.TYPE_ACCELEROMETER)) != 0 || (changedSensors & (1 << Sensor.TYPE_MAGNETIC_FIELD)) != 0) {
                            headingOrientation = magnetOrientation;
                            degreeVerticalTilt = Math.toDegrees(magnetOrientation[1]);
                        }
                        break;
                }
                if (headingOrientation != null) {
                    synchronized (this) {
                        // Azimuth in degrees. Once a fix exists, the declination of the
                        // geomagnetic field at that fix is subtracted.
                        heading = Math.toDegrees(headingOrientation[0]);
                        if (ARTracker.this.locationField != null) {
                            heading -= ARTracker.this.locationField.getDeclination();
                        }
                        // While calibrating, each pass sets the offset to the current heading, so
                        // the shifted heading equals the target; the last offset stays after the
                        // deadline passes. Example: raw 100 with target 0 gives offset 100 and
                        // heading 0, and a later raw 130 then gives 30.
                        if (calibrate_at_ms > 0) {
                            calibrationHeadingOffset = heading;
                            if (calibrate_at_ms < System.currentTimeMillis()) {
                                calibrate_at_ms = -1;
                            }
                        }
                        heading = heading + (calibrationHeadingTarget - calibrationHeadingOffset);
                        // Wraps the heading into [0, 360); adding 720 keeps values down to -720
                        // positive before the modulo. Example: -30 becomes 690 % 360 = 330.
                        heading = (heading + 720) % 360;
                    }
                    // Reached only when this pass recomputed the heading.
                    onUpdate();
                }
                debugString.setLength(0);
                // The altitude shows -1 when the fix has none.
                if (hasLocation()) {
                    debugString.append(strf("alt : %+06.1f | geo : %+06.2f,%+06.2f\n", (shouldUseAltitude() ? getCurrentAltitude() : -1), getCurrentLatitude(), getCurrentLongitude()));
                }
                debugString.append(strf("head: %+06.1f | tilt: %+06.1f (%s)\n", getCurrentHeading(), getDegreeVerticalTilt(), sensorSource));
                debugString.append(strf("init: %+06.1f | targ: %+06.1f\n", calibrationHeadingOffset, calibrationHeadingTarget));
                debugString.append('\n');
                debugString.append(strf("sensor       | azimuth  pitch    roll\n"));
                debugString.append(strf("_____________|________|________|________|\n"));
                debugString.append(strf("gyro         | %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(gyroOrientation[0]), toDegrees(gyroOrientation[1]), toDegrees(gyroOrientation[2])));
                debugString.append(strf("gyro uc      | %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(gyroUcOrientation[0]), toDegrees(gyroUcOrientation[1]), toDegrees(gyroUcOrientation[2])));
                debugString.append('\n');
                // TYPE_ORIENTATION already reports degrees, so this row is printed without
                // conversion.
                debugString.append(strf("orientation  | %+06.1f | %+06.1f | %+06.1f |\n", orientation[0], orientation[1], orientation[2]));
                debugString.append(strf("rotation     | %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(rotationOrientation[0]), toDegrees(rotationOrientation[1]), toDegrees(rotationOrientation[2])));
                debugString.append(strf("rotation raw | %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(rawRotationOrientation[0]), toDegrees(rawRotationOrientation[1]), toDegrees(rawRotationOrientation[2])));
                debugString.append(strf("rotation geo | %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(geoRotationOrientation[0]), toDegrees(geoRotationOrientation[1]), toDegrees(geoRotationOrientation[2])));
                debugString.append(strf("rotation game| %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(gameRotationOrientation[0]), toDegrees(gameRotationOrientation[1]), toDegrees(gameRotationOrientation[2])));
                debugString.append('\n');
                debugString.append(strf("magnet       | %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(magnetOrientation[0]), toDegrees(magnetOrientation[1]), toDegrees(magnetOrientation[2])));
                debugString.append(strf("magnet    gr | %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(magnetGravityOrientation[0]), toDegrees(magnetGravityOrientation[1]), toDegrees(magnetGravityOrientation[2])));
                debugString.append(strf("magnet uc    | %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(magnetUcOrientation[0]), toDegrees(magnetUcOrientation[1]), toDegrees(magnetUcOrientation[2])));
                debugString.append(strf("magnet uc gr | %+06.1f | %+06.1f | %+06.1f |\n", toDegrees(magnetUcGravityOrientation[0]), toDegrees(magnetUcGravityOrientation[1]), toDegrees(magnetUcGravityOrientation[2])));
                debugString.append('\n');
            }
        }
    }

    /**
     * Receives the tracker after a heading change or a location fix, subject to the rate limit in
     * onUpdate.
     */
    public interface Delegate {
        public void onARUpdate(ARTracker ar);
    }

    /**
     * Heading sources in the order onResume prefers them.
     */
    private enum SensorSource {
        NONE,
        GAME,
        GYRO,
        ROTATION,
        MAGNET;
    }

    /**
     * Starts a two-second heading calibration at once, so early readings are mapped onto the
     * target heading, which is 0 unless set.
     */
    public ARTracker(final Context context, boolean portrait) {
        super();
        this.portrait = portrait;
        locationUpdater = new LocationUpdater(context, this);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        calibrateHeading();
    }

    /**
     * True only when onResume found a heading source and LocationUpdater reports location support.
     */
    public boolean isARSupported() {
        return sensorSource != SensorSource.NONE && locationUpdater.isLocationSupported();
    }

    public boolean isLocationEnabled() {
        return locationUpdater.isLocationEnabled();
    }

    /**
     * Resets the source and gravity flag, stops location updates and unregisters this listener
     * from every sensor, so a later onResume chooses again from scratch.
     */
    public void onPause() {
        sensorSource = SensorSource.NONE;
        hasGravity = false;
        locationUpdater.onPause();
        sensorManager.unregisterListener(this);
    }

    public void onResume() {
        // Clears earlier registrations first, so calling onResume twice does not register the
        // listener twice.
        onPause();

        // This registration fills geoRotationOrientation but does not set sensorSource.
        registerSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, "GEOMAGNETIC_ROTATION_VECTOR");
        // Every sensor is registered even after a source is chosen; the first that registers among
        // GAME, GYRO, ROTATION and MAGNET, in that order, becomes the source.
        if (sensorSource == SensorSource.NONE) {
            if (registerSensor(Sensor.TYPE_GAME_ROTATION_VECTOR, "GAME_ROTATION_VECTOR")) {
                if (sensorSource == SensorSource.NONE) {
                    sensorSource = SensorSource.GAME;
                }
            }
        }
        // hasGravity decides whether MAGNET headings pair the magnetometer with gravity or with
        // the accelerometer.
        hasGravity = registerSensor(Sensor.TYPE_GRAVITY, "GRAVITY");
        registerSensor(Sensor.TYPE_ACCELEROMETER, "ACCELEROMETER");
        if (registerSensor(Sensor.TYPE_GYROSCOPE, "GYROSCOPE")) {
            if (sensorSource == SensorSource.NONE) {
                sensorSource = SensorSource.GYRO;
            }
        }
        if (registerSensor(Sensor.TYPE_ROTATION_VECTOR, "ROTATION_VECTOR")) {
            if (sensorSource == SensorSource.NONE) {
                sensorSource = SensorSource.ROTATION;
            }
        }
        registerSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, "GYROSCOPE_UNCALIBRATED");
        if (registerSensor(Sensor.TYPE_MAGNETIC_FIELD, "MAGNETIC_FIELD")) {
            if (sensorSource == SensorSource.NONE) {
                sensorSource = SensorSource.MAGNET;
            }
        }
        registerSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, "MAGNETIC_FIELD_UNCALIBRATED");
        registerSensor(Sensor.TYPE_ORIENTATION, "ORIENTATION");
        // make sure the transition doesn't do silly things
        synchronized (this) {
            locationOld = null;
        }

        locationUpdater.onResume();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Registers at the game rate. Registration fails when the device has no sensor of that type,
     * and the missing sensor is logged.
     */
    private boolean registerSensor(int type, String name) {
        if (!sensorManager.registerListener(this, sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_GAME)) {
            Log.v("ARTracker", "Missing sensor: " + name);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Takes the current heading as the offset, shows the target at once, and opens a two-second
     * window in which each background pass refreshes the offset.
     */
    public synchronized void calibrateHeading() {
        calibrationHeadingOffset = heading;
        heading = calibrationHeadingTarget;
        calibrate_at_ms = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(2);
    }

    public boolean isCalibratingHeading() {
        return calibrate_at_ms > 0;
    }

    public void setCalibrationHeadingTarget(double newHeading) {
        this.calibrationHeadingTarget = newHeading;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Converts seconds to nanoseconds. Example: 0.5 s gives 0.5 × 1e9 = 500,000,000 ns.
     */
    public void setSecondsTransitionLocation(double seconds) {
        nsTransitionLocation = (long) (seconds * 1e3 * 1e6);
    }

    public String getDebugString() {
        // Locks the task's monitor, which run holds while rebuilding the text.
        synchronized (arTask) {
            return debugString.toString();
        }
    }

    /**
     * Blends a toward b over time nanoseconds from start, using System.nanoTime(), and returns b
     * once that time has passed. When min differs from max, values wrap in that range and the
     * blend goes the shorter way round. Example in -180..180: a = 170, b = -170 gives diff -340,
     * rewritten as (180 - 170) + (-170 + 180) = 20; halfway the value is 180, and at three
     * quarters 185 wraps to -175.
     */
    private static double lerp(double a, double b, double min, double max, long start, long time) {
        final long end = start + time;
        final long now = System.nanoTime();
        if (now >= end) {
            return b;
        }
        double diff = b - a;
        if (min != max) {
            if (Math.abs(diff) > (max - min) / 2) {
                if (diff < 0) {
                    diff = max - a + (b - min);
                } else {
                    diff = -(a - min + (max - b));
                }
            }
        }
        a += diff * ((double) (now - start) / (double) (end - start));
        if (min != max) {
            if (a > max) {
                a -= max - min;
            } else if (a < min) {
                a += max - min;
            }
        }
        return a;
    }

    public synchronized double getCurrentLatitude() {
        // Blends from locationOld to locationNew over nsTransitionLocation, wrapping in -180..180.
        return locationOld == null ? locationNew.getLatitude() : lerp(locationOld.getLatitude(), locationNew.getLatitude(), -180, 180, tsLocationUpdate, nsTransitionLocation);
    }

    public synchronized double getCurrentLongitude() {
        return locationOld == null ? locationNew.getLongitude() : lerp(locationOld.getLongitude(), locationNew.getLongitude(), -180, 180, tsLocationUpdate, nsTransitionLocation);
    }

    public synchronized double getCurrentAltitude() {
        // Altitude passes min = max = 0, so it blends without wrapping.
        return locationOld == null ? locationNew.getAltitude() : lerp(locationOld.getAltitude(), locationNew.getAltitude(), 0, 0, tsLocationUpdate, nsTransitionLocation);
    }

    public synchronized boolean hasLocation() {
        // hasLocationFix is set by the first onLocationUpdate; locationNew itself starts non-null.
        return hasLocationFix && locationNew != null;
    }

    public synchronized double getCurrentHeading() {
        return heading;
    }

    public synchronized double getDegreeVerticalTilt() {
        return degreeVerticalTilt;
    }

    public synchronized boolean shouldUseAltitude() {
        return locationNew != null && locationNew.hasAltitude();
    }

    /*
    * Calculates the distance in terms of angular distance
    */
    public double radAngularDistanceToCoordinate(Coordinate coord) {
        // Haversine formula: returns the central angle in radians between the blended position and
        // coord, or positive infinity without a fix or with an invalid coordinate. Differences go
        // through diffDegrees, so points on either side of the 180 meridian are measured the short
        // way.
        if (hasLocation() && coord.isValid()) {
            double dlat = degreeToRad(diffDegrees(getCurrentLatitude(), coord.latitude));
            double dlong = degreeToRad(diffDegrees(getCurrentLongitude(), coord.longitude));

            double diff = Math.pow(Math.sin(dlat / 2), 2)
                    + Math.pow(Math.sin((dlong / 2)), 2)
                    * Math.cos(degreeToRad(getCurrentLatitude()))
                    * Math.cos(degreeToRad(coord.latitude));

            return 2 * Math.atan2(Math.sqrt(diff), Math.sqrt(1 - diff));
        } else {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Calculates the distance in terms of meters
     * Law of Cosines
     */
    public double distanceToCoordinate(Coordinate coord, double targetAltitude) {
        // Straight-line distance by the law of cosines between two points at radii r3 and h2 from
        // the centre. Without altitudes it reduces to 2R·sin(φ/2); for example φ = 0.001 rad gives
        // about 6378 m.
        if (hasLocation() && coord.isValid()) {
            double phiRad = radAngularDistanceToCoordinate(coord); // Angle between target and the observer in Rad

            double r3, h2;

            // Both radii fall back to the sphere radius when the target altitude is NaN or the fix
            // has no altitude.
            if (Double.isNaN(targetAltitude) || !shouldUseAltitude()) {
                r3 = h2 = RADIUS_EARTH;
            } else {
                r3 = RADIUS_EARTH + targetAltitude;
                h2 = RADIUS_EARTH + getCurrentAltitude();
            }

            return Math.sqrt(
                    Math.pow(r3, 2)
                            + Math.pow(h2, 2)
                            - 2 * r3 * h2 * Math.cos(phiRad)
            );
        } else {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Calculates the Bearing or Azimuth between the current location and an object
     */
    public double bearingTowardsCoordinate(Coordinate coord) {
        // -1 signals that no bearing is available; horizontalDegreeOffset checks the same
        // conditions before calling.
        if (hasLocation() && coord.isValid()) {
            Coordinate myLoc = new Coordinate(getCurrentLatitude(), getCurrentLongitude());
            return myLoc.bearingToCoordinateRhumb(coord);
        } else {
            return -1.0;
        }
    }

    /**
     * Calculates whats the amount of degrees the user has to rotate in order to face the object
     */
    public double horizontalDegreeOffset(Coordinate coord) {
        // Signed turn from the heading to the target's bearing, where positive means the target
        // lies clockwise. Example: heading 350 and bearing 10 give +20. Without a fix or a valid
        // coordinate it returns 180, straight behind.
        double currentHeading = getCurrentHeading();
        if (currentHeading >= 0 && hasLocation() && coord.isValid()) {
            double headingToObj = bearingTowardsCoordinate(coord);
            return diffDegrees(currentHeading, headingToObj);
        } else {
            return 180;
        }
    }

    /**
     * Returns the tilt minus the target's elevation above the horizon, in degrees, or 90 without a
     * fix or a valid coordinate. Without usable altitudes the elevation stays 0, so the result is
     * the tilt alone.
     */
    public double verticalDegreeOffset(Coordinate coord, double altitude) {
        if (hasLocation() && coord.isValid()) {
            double degreeVertOffset = 0.0;

            if (!Double.isNaN(altitude) && shouldUseAltitude()) {
                // Triangle of the earth's centre, the observer (side h1) and the target (side r1),
                // with dh1 between observer and target. The law of cosines gives the angle at the
                // observer between the downward radius and the line to the target; it is 90 for a
                // target on the horizon, so subtracting 90 gives the elevation. A dh1 of zero
                // makes the division undefined and the result NaN.
                double r1 = altitude + RADIUS_EARTH;
                double h1 = getCurrentAltitude() + RADIUS_EARTH;
                double dh1 = distanceToCoordinate(coord, altitude);

                double degreeOrientation = 90;
                degreeVertOffset = diffDegrees(degreeOrientation,
                        radToDegree(Math.acos((Math.pow(h1, 2) + Math.pow(dh1, 2) - Math.pow(r1, 2))
                                / (2 * h1 * dh1))));
            }
            double deltaTilt = diffDegrees(degreeVertOffset, getDegreeVerticalTilt());
            return deltaTilt;
        } else {
            return 90;
        }
    }

    /**
     * Translates the angle offset in degrees to position on the screen
     * @param fov in degrees
     */
    public double screenPosFromDegreeOffset(double fov, double offset, int ssz) {
        // Screen centre plus offset times pixels per degree. Example: a width of 1080 with fov
        // 55.7 gives about 19.39 px per degree, so an offset of 10 lands near x = 734, and 0 lands
        // at the centre, 540.
        final int semiScreenSize = ssz / 2;
        return offset * (ssz / fov) + semiScreenSize;
    }

    /**
     * Translates the degree offset of the user to screen x position
     */
    public double xFromDegreeOffset(double xOffset, int width) {
        // The two fields of view swap when portrait is true, so in portrait the screen's width
        // uses the vertical value.
        final double fov = portrait ? FOV_VERT : FOV_HORIZ;
        return screenPosFromDegreeOffset(fov, xOffset, width);
    }

    public double screenX(Coordinate obj, int width) {
        double xOffset = horizontalDegreeOffset(obj);
        return xFromDegreeOffset(xOffset, width);
    }

    /**
     * the maximum x of the screen, for offscreen hinting
     */
    public double maxX(int width) {
        // Screen position of an object straight behind the viewer. Example: a landscape width of
        // 1080 gives about 180 × 19.39 + 540 ≈ 4030.
        double offset = 180;
        return xFromDegreeOffset(offset, width);
    }

    public double yFromDegreeOffset(double yOffset, int height) {
        final double fov = portrait ? FOV_HORIZ : FOV_VERT;
        return screenPosFromDegreeOffset(fov, yOffset, height);
    }

    public double screenY(Coordinate obj, double altitude, int height) {
        double yOffset = verticalDegreeOffset(obj, altitude);
        return yFromDegreeOffset(yOffset, height);
    }

    public double maxY(int height) {
        // Uses a 90-degree offset, the value verticalDegreeOffset returns without a fix.
        double offset = 90;
        return yFromDegreeOffset(offset, height);
    }

    /**
     * a rough approximation of the scale of hte object based on the size and distance and orientation
     * @param objRadius - the actual radius meters
     */
    public double screenImageScale(Coordinate obj, double altitude, double objRadius, int maxSize, int size) {

        // Law of sines on an isosceles triangle with apex angle fov and legs of length distance:
        // the far side spans distance·sin(fov)/sin(Q), and W is the object radius as a fraction of
        // that span. Example: fov 43.2° at 100 m gives a span near 73.6 m, so a 5 m radius gives W
        // ≈ 0.068. An infinite distance, as without a fix, gives 0.
        final double fov = portrait ? FOV_HORIZ : FOV_VERT;

        final double distance = distanceToCoordinate(obj, altitude);

        double deg = fov / 180 * Math.PI;

        double Q = (Math.PI - deg) / 2;

        double S = Math.sin(deg);
        double t = Math.sin(Q);
        double T = t / distance;

        double W = objRadius / (S / T);

        // Scales that fraction by size / maxSize; when the two are equal the zoom is W itself.
        double zoom = W * size / maxSize;
        return zoom;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each copy takes at most the array's length, so longer events cannot overflow the
        // buffers; shorter ones leave the tail from earlier events.
        if (event.sensor.getType() == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
            System.arraycopy(event.values, 0, geo_rotation, 0, Math.min(event.values.length, geo_rotation.length));
        } else if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            System.arraycopy(event.values, 0, game_rotation, 0, Math.min(event.values.length, game_rotation.length));
        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            System.arraycopy(event.values, 0, rotation, 0, Math.min(event.values.length, rotation.length));
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometer, 0, Math.min(event.values.length, accelerometer.length));
        } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            System.arraycopy(event.values, 0, gravity, 0, Math.min(event.values.length, gravity.length));
        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            System.arraycopy(event.values, 0, gyroscope, 0, Math.min(event.values.length, gyroscope.length));
        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
            System.arraycopy(event.values, 0, gyroscope_uc, 0, Math.min(event.values.length, gyroscope_uc.length));
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetic, 0, Math.min(event.values.length, magnetic.length));
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
            System.arraycopy(event.values, 0, magnetic_uc, 0, Math.min(event.values.length, magnetic_uc.length));
        } else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            System.arraycopy(event.values, 0, orientation, 0, Math.min(event.values.length, orientation.length));
        }
        // Flags the type for the next pass; the timestamp stored next is the one gyro integration
        // measures from.
        arTask.changedSensors |= (1 << event.sensor.getType());

        arTask.changedTime = event.timestamp;
        // Events arriving while a pass runs are merged into one later pass, which reads the latest
        // values.
        if (arFuture == null || arFuture.isDone()) {
            arFuture = arService.submit(arTask);
        }
    }

    @Override
    public void onLocationUpdate(Location loc) {
        // Locks the tracker, the monitor the position getters use, while both ends of the blend
        // are replaced.
        synchronized (this) {
            // On the first fix, the interpolation starts from the current locationNew, if any.
            if (locationOld == null) {
                locationOld = hasLocationFix ? locationNew : null;
            } else {
                // A fix that arrives mid-blend restarts from the position shown right now, so the
                // track does not jump back. Example: halfway from 0 to 10, a new fix blends onward
                // from 5.
                Location newLoc = new Location(this.locationOld); // because we use the old to test the new update
                newLoc.setLatitude(getCurrentLatitude());
                newLoc.setLongitude(getCurrentLongitude());
                newLoc.setAltitude(getCurrentAltitude());
                this.locationOld = newLoc;
            }
            this.locationNew = new Location(loc);
            // we need to modify this rather than the source, because there are other receivers
            Coordinate crd = GeoUtil.debugCoordinate(new Coordinate(locationNew.getLatitude(), locationNew.getLongitude()));
            locationNew.setLatitude(crd.latitude);
            locationNew.setLongitude(crd.longitude);
            // Declination for this position and the current date, applied to each later heading.
            locationField = new GeomagneticField((float) locationNew.getLatitude(), (float) locationNew.getLongitude(), (float) locationNew.getAltitude(), System.currentTimeMillis());
            tsLocationUpdate = System.nanoTime();
            hasLocationFix = true;
        }
        onUpdate();
    }

    /**
     * Average duration of the last ten or fewer delegate calls, times 1.25, in nanoseconds. It is
     * 0 before any call, so the first update always goes through. Example: calls averaging 8 ms
     * give 10 ms.
     */
    private long minTimeIntervalForUpdate() {
        if (historySize == 0) {
            return 0;
        }
        double avg = 0;
        for (int i = 0; i < historySize; ++i) {
            avg += (double) updateTimeHistory[i];
        }
        avg /= (double) historySize;
        return (long) (avg * 1.25); // go a little slower than the true update frequency (in nanoseconds)
    }

    /**
     * Ring buffer of delegate call durations; historyIndex is the next slot, and historySize
     * counts the filled slots up to ten.
     */
    private long[] updateTimeHistory = new long[K_TIME_HISTORY_SIZE];
    private int historySize = 0;
    private int historyIndex = 0;
    /**
     * End time of the last delegate call.
     */
    private long tsUpdate = 0;

    private void onUpdate() {
        if (delegate != null) {
            final long now = System.nanoTime();
            // Skips the call when less than the minimum interval has passed since the previous
            // call ended.
            if (now - tsUpdate >= minTimeIntervalForUpdate()) {
                delegate.onARUpdate(this);
                tsUpdate = System.nanoTime();
                updateTimeHistory[historyIndex] = tsUpdate - now;
                if (historySize < K_TIME_HISTORY_SIZE) {
                    ++historySize;
                }
                ++historyIndex;
                if (historyIndex >= K_TIME_HISTORY_SIZE) {
                    historyIndex = 0;
                }
            }
        }
    }

    /**
     * Maps SensorManager accuracy constants to short labels, and any other value to "?".
     */
    private String accuracyToString(int accuracy) {
        String ret = "?";
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                ret = "LOW";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                ret = "MEDIUM";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                ret = "HIGH";
                break;
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                ret = "BAD";
                break;
            case SensorManager.SENSOR_STATUS_NO_CONTACT:
                ret = "NONE";
                break;
        }
        return ret;
    }
}
