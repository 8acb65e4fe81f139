// Stand-in for Crashlytics / Fabric (com.crashlytics.android, io.fabric.sdk.android), which no
// registry serves any more (see README). Plain: keeps values, and writes logs and events to
// this device's log only.
package com.crashlytics.android.answers;

import android.util.Log;

/** Event analytics: events are written to the device log; nothing is sent. */
public class Answers {
    public Answers() {
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
