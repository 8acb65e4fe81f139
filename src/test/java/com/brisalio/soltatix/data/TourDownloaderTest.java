/*
 * Drives the whole app through AppHost in a fresh process, from Home through a tour's intro and
 * its download. It checks on disk that the tour's file appears only after the download. The
 * after-hook stops the host that the test started.
 */
package com.brisalio.soltatix.data;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The scrolls tour's pictures come in an optional bundle; its card opens the intro, whose
 * download button fetches the bundle, and the intro then hands over to the tour (its deletion:
 * MenuScreensTest).
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourDownloaderTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Looks for the file at the datastore path built from these two fixed arguments; whether it
     * exists is how the test tells if the bundle was fetched.
     */
    private static boolean scrollOnDevice() {
        return Platform.getFile(Datastore.get_file_path(3505, 1)).exists();
    }

    @Test
    public void aTourIsDownloadedFromItsIntro() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        host.settle(1500);
        // Two leftward drags, each followed by a settle so the motion ends before the next
        // gesture, bring the scrolls tour's card within reach of a tap.
        assertTrue(host.drag("spinner", -250, 0));
        host.settle(1500);
        assertTrue(host.drag("spinner", -250, 0));
        host.settle(1500);
        assertTrue(host.taps("Scrolls tour"));
        assertTrue(host.top() instanceof TourIntroActivity && host.texts().contains("1KB"));
        // This is checked before the download is started, so the later existence check shows that
        // the download wrote the file rather than it being there from the start.
        assertFalse(scrollOnDevice());

        assertTrue(host.taps("Download this tour", "Yes"));
        // The download runs in the background, so the test polls for up to 60 s until the tour
        // screen shows the scroll's text.
        assertTrue(host.runUntil(() -> host.top() instanceof TourActivity && host.texts().contains("The scroll"), 60000));
        assertTrue(scrollOnDevice());
    }
}
