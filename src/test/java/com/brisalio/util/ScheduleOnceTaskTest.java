/*
 * Checks that ScheduleOnceTask merges schedules made before it runs into a single run, and that a
 * schedule made from inside run queues one more run. The runs field counts calls made to the
 * anonymous task.
 */
package com.brisalio.util;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleOnceTaskTest {

    private int runs;

    @Test
    public void repeatedSchedulesCoalesceIntoOneRunAndAScheduleDuringRunRunsAgain() {
        // As TourDownloader joins it: runs are posted to the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        final ScheduleOnceTask task = new ScheduleOnceTask() {
            @Override
            public void run() {
                if (++runs == 1) {
                    schedule();
                }
            }

            @Override
            protected void scheduleTask(Runnable runnable) {
                handler.post(runnable);
            }
        };
        // Three schedules before the looper runs give one posted run, so runOneTask executes it
        // and runs becomes 1. The schedule made inside that run posts another run, which idle
        // executes, making runs 2.
        task.schedule();
        task.schedule();
        task.schedule();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, runs);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, runs);
    }
}
