package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The GPS gallery tour in its grid and list tabs; a search by the start of a word keeps the
 * stops whose texts hold it; sorting by distance without a fix orders by stop code (leading zeros
 * aside), not by the tour's order; in the garden walk, with the device's position, by their distance
 * from it, shown; the garden walk's map tab shows its stops.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourActivityTest {
    /**
     * The gallery tour's stops in tour order.
     */
    private static final List<String> STOPS = Arrays.asList("The coin hoard", "The mosaic", "Photo point");
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Keeps only stop titles, in screen order and with repeats.
     */
    private List<String> stopsShown() {
        List<String> shown = new ArrayList<>(host.texts());
        shown.retainAll(STOPS);
        return shown;
    }

    @Test
    public void theTourListsSearchesSortsAndMapsItsStops() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        host.settle(1500);
        assertTrue(host.drag("spinner", -250, 0));
        host.settle(1500);
        assertTrue(host.taps("Gallery tour"));
        assertTrue(stopsShown().containsAll(STOPS));

        assertTrue(host.taps("List"));
        // In the list tab the titles appear once each, in tour order.
        assertEquals(STOPS, stopsShown());
        // the start of a word in the title of one of its pictures ("Detail")
        assertTrue(host.type("det"));
        // The search filters asynchronously, hence the wait.
        assertTrue(host.runUntil(() -> stopsShown().equals(Arrays.asList("The mosaic")), 60000));
        host.settle(1500);
        assertTrue(host.taps("clear", "Sort", "Sort by distance"));
        // With no fix, sorting goes by stop code, so the mosaic comes before the coin hoard
        // although it is second in the tour.
        assertTrue(host.runUntil(() -> stopsShown().equals(Arrays.asList("The mosaic", "The coin hoard", "Photo point")), 60000));

        host.back();
        for (int card = 0; card < 3; card++) { // Home's fifth tour card
            host.settle(1500);
            assertTrue(host.drag("spinner", -250, 0));
        }
        host.settle(1500);
        assertTrue(host.taps("Garden walk", "List"));
        // The position must be set before sorting, so distances are measured from it.
        host.locate(31.77152, 35.20340);
        assertTrue(host.taps("Sort", "Sort by distance"));
        // Index 0 is another text. After it come the stops nearest first, each title followed by
        // its distance.
        assertTrue(host.runUntil(() -> host.texts().subList(1, 7).equals(Arrays.asList(
                "The mosaic floor", "9.7 m", "The cistern", "11.4 m", "The olive press", "0.36 km")), 60000));
        assertTrue(host.taps("Map"));
        assertTrue(host.texts().contains("71"));
    }
}
