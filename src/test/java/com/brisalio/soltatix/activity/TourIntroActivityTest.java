/*
 * Checks a tour-of-tours intro in a new process. From Home it swipes the tour carousel to the
 * intro's card and opens it. It then checks the intro's description, button labels and item
 * titles. Next it opens one item as a stop, comes back, and opens the other item as a quiz. The
 * host is created inside the test and stopped after it.
 */
package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A tour of tours shows its header and description and one button per item, and opens its
 * stop and its quiz (unlock and purchase: TourIntroPurchaseTest).
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourIntroActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theIntroOffersItsItems() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        host.settle(1500);
        // Three drags of -250 on the x axis move from the first card to the fourth. The settle
        // before the loop and after each drag lets the carousel come to rest before the next drag
        // or the tap.
        for (int card = 0; card < 3; card++) { // Home's fourth tour card
            assertTrue(host.drag("spinner", -250, 0));
            host.settle(1500);
        }
        assertTrue(host.taps("Highlights"));
        assertTrue(host.top() instanceof TourIntroActivity);
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("The best of the museum.", "Take the tour", "Pictures, sound and film", "The coin hoard", "The lamp quiz")));
        assertTrue(host.taps("The coin hoard"));
        assertEquals(StopActivity.class, host.top().getClass());
        // Back from the stop screen, the wait makes sure the intro is on top again before its quiz
        // item is tapped.
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof TourIntroActivity, 60000));
        assertTrue(host.taps("The lamp quiz"));
        assertTrue(host.runUntil(() -> host.top() instanceof QuizActivity, 60000));
    }
}
