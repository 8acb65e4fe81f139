// Stand-in for Crashlytics / Fabric (com.crashlytics.android, io.fabric.sdk.android), which no
// registry serves any more (see README). Plain: keeps values, and writes logs and events to
// this device's log only.
package com.crashlytics.android.beta;

/** The beta-distribution kit; nothing is distributed here. */
public class Beta {
    public Beta() {
    }
}
