// Stand-in for Crashlytics / Fabric (com.crashlytics.android, io.fabric.sdk.android), which no
// registry serves any more (see README). Plain: keeps values, logs and events on this device only.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/** Event analytics: the latest 500 events are kept here and written to the device log; nothing is sent. */
public class Answers {
    private static final int MAX_EVENTS = 500;

    private final Deque<CustomEvent> events = new ArrayDeque<>();

    public Answers() {
    }

    public synchronized void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
        events.addLast(event);
        if (events.size() > MAX_EVENTS) {
            events.removeFirst();
        }
    }
}
