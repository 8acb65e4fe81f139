package com.brisalio.soltatix.activity;

import android.widget.TextView;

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
 * The keypad finds the stop of code "007" by its digits, leading zeros typed or not, and opens
 * it; the stop of a tour still to be downloaded opens the tour intro, whose download leads on to it.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeypadActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aCodeOpensItsStopOrTheIntroOfATourToDownload() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        // Lets Home settle before the keypad button is tapped.
        host.settle(1500);
        // The stop's code is "007"; typing "07" must still find it, since leading zeros do not
        // count.
        assertTrue(host.taps("navigationBtn0", "0", "7"));
        // every key shows on the screen: the tapped 0 reaches the code
        assertEquals("07", ((TextView) host.find("code")).getText().toString());
        // The match is listed by title and its tap opens the stop itself.
        assertTrue(host.taps("The mosaic"));
        assertEquals(StopActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("A floor of many stones."));
        host.back();
        host.settle(1500);

        // clear empties "07" first, so only "8" is matched. Its tour is not downloaded yet, so the
        // intro opens rather than the stop.
        assertTrue(host.taps("clear", "8", "The scroll"));
        assertEquals(TourIntroActivity.class, host.top().getClass());
        // Once the download finishes, the app goes on to the stop that was asked for.
        assertTrue(host.taps("Download this tour", "Yes"));
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity && host.texts().contains("The scroll"), 60000));
    }
}
