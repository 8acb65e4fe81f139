package com.brisalio.soltatix.activity;

import android.widget.ImageView;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.component.AudioController;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.views.StopGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A stop of three sections: its header (favourite, map), the credit of its pictures, the
 * transcript of its audio section chosen in the footer; the navigator's previous stop starts its
 * audio by itself; both stops are marked visited in the tour; the photo point offers the camera.
 */
@RunWith(AppHost.NewProcess.class)
// a phone wide enough for the header's three labelled buttons (with the 64dp placeholder icons)
@Config(application = AutourApplication.class, qualifiers = "w480dp-h800dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopActivityTest {
    /**
     * Created inside each test and stopped after it.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Climbs four parents from the title's view to its StopGridView cell. A change to the cell's
     * nesting breaks the cast.
     */
    private ImageView visitMarker(String stop) {
        return (ImageView) ((StopGridView) host.find(stop).getParent().getParent().getParent().getParent()).findViewById(R.id.visit_marker);
    }

    @Test
    public void aStopShowsItsSectionsAndLeadsToTheNextStop() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        // the site's configuration as a developer overrides it: a stop's audio plays as it opens
        AMConfig.overrideProperty("stop_audio_auto_play_enabled", true);
        host.settle(1500);
        // Brings the next tour card forward. The settles before and after let the carousel come to
        // rest.
        assertTrue(host.drag("spinner", -250, 0));
        host.settle(1500);
        assertTrue(host.taps("Gallery tour", "The mosaic"));
        assertEquals(StopActivity.class, host.top().getClass());
        // "2 of 3": the mosaic is the second of the tour's three stops.
        assertTrue(host.texts().containsAll(Arrays.asList("The mosaic", "A floor of many stones.", "2 of 3", "Add to favourites", "Pictures")));

        // Tapping favourite flips its label to "Remove from favourites".
        assertTrue(host.taps("favourite", "Credit"));
        assertTrue(host.texts().containsAll(Arrays.asList("Remove from favourites", "Photo: Sample Museum")));
        assertTrue(host.taps("More", "Listen", "Show transcript"));
        assertTrue(host.texts().contains("The guide: this mosaic was laid in the fifth century."));

        assertTrue(host.tap("Previous"));
        // The previous stop loads and starts its audio asynchronously, so both are waited for
        // together.
        assertTrue(host.runUntil(() -> host.texts().containsAll(Arrays.asList("The coin hoard", "1 of 3"))
                && AudioController.get().isPlaying(), 60000));
        host.back();
        host.settle(1500);
        assertTrue(host.top() instanceof TourActivity);
        // Both opened stops show their marker without a colour filter. The unopened photo point
        // keeps one.
        assertNull(visitMarker("The mosaic").getColorFilter());
        assertNull(visitMarker("The coin hoard").getColorFilter());
        assertNotNull(visitMarker("Photo point").getColorFilter());

        assertTrue(host.taps("Photo point"));
        assertTrue(host.texts().contains("Take a picture"));
    }

    /** The links in a stop's text open a stop, the in-app browser, mail and the phone. */
    @Test
    public void linksInAStopsTextOpenTheirTargets() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        host.settle(1500);
        assertTrue(host.drag("spinner", -250, 0));
        host.settle(1500);
        // The lower-case "the mosaic" is the link in the coin hoard's text, not a stop title.
        assertTrue(host.taps("Gallery tour", "The coin hoard", "the mosaic"));
        assertTrue(host.texts().contains("A floor of many stones."));
        host.back();
        host.settle(1500);
        assertTrue(host.taps("our site"));
        assertEquals(InAppBrowser.class, host.top().getClass());
        host.back();
        host.settle(1500);
        assertTrue(host.taps("write", "call"));
        // toOtherApps keeps the intents in the order they left: mail first, then the phone.
        assertEquals(Arrays.asList("mailto:desk@museum.example", "tel:5550100"),
                Arrays.asList(host.toOtherApps.get(0).getDataString(), host.toOtherApps.get(1).getDataString()));
    }
}
