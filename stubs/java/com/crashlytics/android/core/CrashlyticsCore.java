// Stand-in for Crashlytics / Fabric (com.crashlytics.android, io.fabric.sdk.android), which no
// registry serves any more (see README). Plain: keeps values, and writes logs and events to
// this device's log only.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Crash reporting: keys are kept here, log lines and exceptions (with the keys) are written to the
 * device log; nothing is sent. No crash is stored between runs, so the listener is never told of one.
 */
public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    private final boolean disabled;
    private final Map<String, Object> keys = new HashMap<>();

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public synchronized void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public void log(String message) {
        if (disabled) {
            return;
        }
        Log.i(TAG, message);
    }

    public void logException(Throwable throwable) {
        if (disabled) {
            return;
        }
        Log.e(TAG, "non-fatal " + keys, throwable);
        log(Log.getStackTraceString(throwable));
    }

    public static class Builder {
        private boolean disabled;

        public Builder listener(CrashlyticsListener listener) {
            // The listener is dropped; the real builder keeps it to report a crash from the
            // previous run.
            return this;
        }

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
