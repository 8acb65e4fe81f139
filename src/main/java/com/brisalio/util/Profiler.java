/*
 * Times successive steps of one topic with System.nanoTime. elapsed returns the nanoseconds since
 * construction or since the previous call and restarts the interval. printElapsed also logs them
 * under the PROFILER tag when Debug.DEBUG is set.
 */
package com.brisalio.util;

import android.util.Log;

import java.util.Locale;

public class Profiler {
    private final String topic;
    private long fromTime;

    public Profiler(String topic) {
        this.fromTime = System.nanoTime();
        this.topic = topic;
    }

    public long elapsed() {
        long to = System.nanoTime();
        long elapsed = to - fromTime;
        fromTime = to;
        return elapsed;
    }

    public long printElapsed(String action) {
        long elapsed = elapsed();
        if (Debug.DEBUG) {
            // For example, 1500000000 ns prints as 1.500000000s.
            long secs = elapsed / 1000000000;
            long ns = elapsed - secs*(1000000000);
            String timeString = String.format(Locale.US, "%d.%09d", secs, ns);
            Log.d("PROFILER", String.format(Locale.US, "%11ss for [%s] %s", timeString, topic, action));
        }
        return elapsed;
    }
}
