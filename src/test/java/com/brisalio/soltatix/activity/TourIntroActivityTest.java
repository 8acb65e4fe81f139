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
 * J16: a tour of tours shows one button per item and opens its stop; a locked tour asks for a
 * code and stays locked on a wrong one; a tour sold in the store offers purchase and restore,
 * and stays locked when the store sells nothing.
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
    public void theIntroOffersItsItemsAndKeepsLockedToursLocked() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        host.settle(1500);
        assertTrue(host.swipe("Highlights"));
        host.settle(1500);
        assertTrue(host.taps("Highlights"));
        assertTrue(host.top() instanceof TourIntroActivity);
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("The best of the museum.", "Take the tour", "Pictures, sound and film", "The coin hoard")));
        assertTrue(host.taps("The coin hoard"));
        assertEquals(StopActivity.class, host.top().getClass());
        host.back();
        host.settle(1500);
        host.back();
        host.settle(1500);

        assertTrue(host.swipe("Treasury tour"));
        host.settle(1500);
        assertTrue(host.swipe("Locked tour"));
        host.settle(1500);
        assertTrue(host.taps("Locked tour", "Unlock this tour") && host.type("1234") && host.taps("OK"));
        assertTrue(host.texts().contains("Wrong code. Please try again."));
        host.back();
        host.settle(1500);
        assertTrue(host.texts().contains("Unlock this tour"));
        host.back();
        host.settle(1500);

        assertTrue(host.swipe("Treasury tour"));
        host.settle(1500);
        assertTrue(host.taps("Treasury tour"));
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Purchase", "Already purchased this?")));
        assertTrue(host.taps("Unlock this tour"));
        assertTrue(host.texts().contains("Purchases are unavailable."));
        host.back();
        host.settle(1500);
        assertTrue(host.texts().contains("Unlock this tour"));
    }
}
