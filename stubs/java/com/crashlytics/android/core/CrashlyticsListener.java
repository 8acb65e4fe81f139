// Stand-in for Crashlytics / Fabric (com.crashlytics.android, io.fabric.sdk.android), which no
// registry serves any more (see README). Plain: keeps values, logs and events on this device only.
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
