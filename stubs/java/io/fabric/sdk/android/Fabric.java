// Stand-in for Crashlytics / Fabric (com.crashlytics.android, io.fabric.sdk.android), which no
// registry serves any more (see README). Plain: keeps values, and writes logs and events to
// this device's log only.
package io.fabric.sdk.android;

import android.app.Activity;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

/** Keeps the activity in front; the first with() sets Fabric up, later ones return it. */
public class Fabric {
    private static Fabric instance;

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private Fabric() {
    }

    /**
     * Ignores context and kit, unlike Fabric, which initialises given kits.
     */
    public static synchronized Fabric with(Context context, Crashlytics kit) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }

    public synchronized Fabric setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        return this;
    }

    public synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
