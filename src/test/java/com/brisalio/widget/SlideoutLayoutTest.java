/*
 * Animates a SlideoutLayout holding 100 px of content inside a real activity and watches its
 * height over simulated time. The height grows over the set duration on expand and shrinks to zero
 * on retract, and the retract then runs its callback. An expand made during a retract keeps that
 * callback from running. The shared onRetracted runnable sets the retracted field.
 */
package com.brisalio.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlideoutLayoutTest {
    private SlideoutLayout slideout;
    private boolean retracted;

    @Before
    public void setUp() {
        // frames follow the clock, so a slide can be watched midway
        ShadowChoreographer.setPaused(true);
        // A vertical footer panel with 100 px of content, as the register screen's footer.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        slideout = new SlideoutLayout(activity);
        slideout.setOrientation(LinearLayout.VERTICAL);
        slideout.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        FrameLayout root = new FrameLayout(activity);
        // The wrap-content height lets the panel's own height follow the slide, so getHeight shows
        // how far the animation has got.
        root.addView(slideout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
    }

    /**
     * Advances the main looper in 10 ms steps rather than one jump, so each frame in between is
     * processed.
     */
    private void runFor(int ms) {
        for (int t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private final Runnable onRetracted = new Runnable() {
        @Override
        public void run() {
            retracted = true;
        }
    };

    @Test
    public void expandThenRetractRunsTheCallbackAndStaysIn() {
        slideout.triggerExpand();
        // Halfway through the duration, the height must be strictly between 0 and 100; the failure
        // message carries the value seen.
        runFor(slideout.getDuration() / 2);
        int midway = slideout.getHeight();
        assertTrue("slides out over time: " + midway, midway > 0 && midway < 100);
        // A further full duration leaves margin past the end, so the slide has finished.
        runFor(slideout.getDuration());
        assertEquals(100, slideout.getHeight());

        slideout.triggerRetract(onRetracted);
        // The extra 100 ms leaves margin so that the retract has finished and its callback has
        // run.
        runFor(slideout.getDuration() + 100);
        assertTrue(retracted);
        // the content is still there but hidden: the panel keeps its retract size
        assertEquals(0, slideout.getHeight());
    }

    @Test
    public void retractCutShortByExpandDoesNotRunItsCallback() {
        slideout.triggerExpand();
        runFor(slideout.getDuration() + 100);
        slideout.triggerRetract(onRetracted);
        // Expanding halfway through the retract interrupts it: once the expand completes, the
        // callback has still not run and the panel is back at full height.
        runFor(slideout.getDuration() / 2);
        slideout.triggerExpand();
        runFor(slideout.getDuration() + 100);
        assertFalse(retracted);
        assertEquals(100, slideout.getHeight());
    }
}
