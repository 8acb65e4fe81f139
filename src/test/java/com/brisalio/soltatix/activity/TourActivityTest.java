package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.data.AMConfig;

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
 * J17: the GPS gallery tour in its grid, list and map tabs; a full-text search by the start of a word
 * keeps the stops whose texts hold it; sorting by distance without a fix orders by stop code (leading zeros
 * aside), not by the tour's order.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourActivityTest {
    private static final List<String> STOPS = Arrays.asList("The coin hoard", "The mosaic", "Photo point");
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    private List<String> stopsShown() {
        List<String> shown = new ArrayList<>(host.texts());
        shown.retainAll(STOPS);
        return shown;
    }

    @Test
    public void theTourListsSearchesSortsAndMapsItsStops() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        // the site's configuration as a developer overrides it: the tour's map as a tab
        AMConfig.overrideProperty("tour_map_enabled", true);
        host.settle(1500);
        assertTrue(host.drag("spinner", -250, 0));
        host.settle(1500);
        assertTrue(host.taps("Gallery tour"));
        assertTrue(stopsShown().containsAll(STOPS));

        assertTrue(host.taps("List"));
        assertEquals(STOPS, stopsShown());
        // the start of a word in the title of one of its pictures ("Detail")
        assertTrue(host.type("det"));
        assertTrue(host.runUntil(() -> stopsShown().equals(Arrays.asList("The mosaic")), 5000));
        assertTrue(host.taps("clear", "sort_button", "Sort by distance"));
        assertTrue(host.runUntil(() -> stopsShown().equals(Arrays.asList("The mosaic", "The coin hoard", "Photo point")), 5000));

        assertTrue(host.taps("Map"));
        assertTrue(host.texts().containsAll(Arrays.asList("007", "12")));
    }
}
