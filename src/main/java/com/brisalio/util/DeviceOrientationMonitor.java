/*
 * Derives portrait or landscape from the gravity sensor, from how the device is held rather than
 * from the window. It passes raw gravity values and orientation changes to registered listeners.
 * One lazily created instance keeps the application context. onResume and onPause are
 * reference-counted: the sensor listener is registered on the first onResume and unregistered when
 * matching onPause calls bring the count back to zero, so calls must be paired. Listener sets are
 * copy-on-write, so a listener may add or remove listeners while being notified.
 */
package com.brisalio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Singleton class for detecting portrait/landscape orientation by device orientation, as opposed to Window orientation.
 */
@TargetApi(9)
public class DeviceOrientationMonitor implements SensorEventListener {

    /** Minimum difference between the x and y gravity components needed to switch orientation. */
    private final static float ORIENTATION_THRESHOLD = 2.0f;

    public interface OrientationListener {
        void onOrientationUpdate(Orientation orientation);
    }

    public interface GravityListener {
        void onGravityUpdate(float x, float y, float z);
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE;
    }

    private static DeviceOrientationMonitor instance;

    /**
     * The application context is stored rather than the caller's, so the long-lived instance does
     * not hold on to an activity.
     */
    public static DeviceOrientationMonitor get(Context context) {
        if (instance == null) {
            instance = new DeviceOrientationMonitor(context.getApplicationContext());
        }
        return instance;
    }



    private final CopyOnWriteArraySet<OrientationListener> orientationListeners = new CopyOnWriteArraySet<OrientationListener>();
    private final CopyOnWriteArraySet<GravityListener> gravityListeners = new CopyOnWriteArraySet<GravityListener>();
    /**
     * Starts as portrait until a gravity reading crosses the threshold.
     */
    private Orientation deviceOrientation = Orientation.PORTRAIT;
    private final Context context;
    /**
     * Number of onResume calls not yet matched by onPause.
     */
    private int activeListeners = 0;

    private DeviceOrientationMonitor(Context context) {
        this.context = context;
    }

    /** Add a listener that will be notified when the orientation changes. */
    public boolean addOrientationListener(OrientationListener l) {
        return orientationListeners.add(l);
    }

    /** Remove a listener that should no longer be notified of orientation changes. */
    public boolean removeOrientationListener(OrientationListener l) {
        return orientationListeners.remove(l);
    }

    public boolean addGravityListener(GravityListener l) {
        return gravityListeners.add(l);
    }

    public boolean removeGravityListener(GravityListener l) {
        return gravityListeners.remove(l);
    }

    /** Start receiving orientation/gravity events. */
    public void onResume() {
        // Post-increment tests the old value: a count going from 0 to 1 registers the listener,
        // and 1 to 2 does nothing more.
        if (activeListeners++ == 0) {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /** Stop receiving orientation/gravity events. */
    public void onPause() {
        // Pre-decrement tests the new value: 2 to 1 keeps the sensor running, and 1 to 0
        // unregisters it.
        if (--activeListeners == 0) {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Orientation newOrientation = deviceOrientation;

        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            float x = event.values[SensorManager.DATA_X];
            float y = event.values[SensorManager.DATA_Y];
            float z = event.values[SensorManager.DATA_Z];
            // With x = 9.0 and y = 1.0 while portrait, 9.0 - 1.0 = 8.0 exceeds 2.0, so the result
            // is landscape. With x = 5.0 and y = 4.0 the difference is only 1.0 and portrait
            // holds, which keeps near-diagonal readings from flipping back and forth.
            if (x > 0 && newOrientation == Orientation.PORTRAIT && x - y > ORIENTATION_THRESHOLD) {
                newOrientation = Orientation.LANDSCAPE;
            }
            // This tests the value set just above. A switch to landscape needs x - y > 2, so y - x
            // > 2 cannot also hold, and each event changes orientation at most once.
            if (y > 0 && newOrientation == Orientation.LANDSCAPE && y - x > ORIENTATION_THRESHOLD) {
                newOrientation = Orientation.PORTRAIT;
            }
            // Gravity listeners get every gravity reading, whether or not the orientation changed.
            for (GravityListener gl : gravityListeners) {
                gl.onGravityUpdate(x, y, z);
            }
        }

        // Orientation listeners are called only on an actual change, never for repeated readings
        // of the same orientation.
        if (newOrientation != deviceOrientation) {
            deviceOrientation = newOrientation;
            for (OrientationListener l : orientationListeners) {
                l.onOrientationUpdate(deviceOrientation);
            }
        }
    }



}
