package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.data.AMConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertTrue;

/**
 * Home's map button opens the garden map with its pins (two close stops as one "+2"
 * cluster); a GPS fix shows the user's dot; a pin's bubble leads to its stop, whose Locate opens
 * the stop on the map.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theMapShowsPinsClustersTheUserAndLeadsToTheStop() throws Exception {
        host = new AppHost();
        // Home's map, as the developer settings give it (the site shows each tour's map as a tab)
        AMConfig.overrideProperty(AMConfig.TOUR_MAP_ENABLED, false);
        assertTrue(host.enterHome());
        assertTrue(host.tap("navigationBtn1"));
        assertTrue(host.runUntil(() -> host.top() instanceof MapActivity && host.texts().contains("+2"), 60000));
        assertTrue(host.find("gps_icon") == null);
        host.locate(31.7720, 35.2010);
        assertTrue(host.runUntil(() -> host.find("gps_icon") != null, 60000));
        host.settle(1000);

        assertTrue(host.tap("71"));
        assertTrue(host.texts().toString(), host.runUntil(() -> host.find("The olive press") != null, 60000));
        assertTrue(host.tap("The olive press"));
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity, 60000));
        assertTrue(host.tap("Locate"));
        assertTrue(host.runUntil(() -> host.top() instanceof ShowOnMapActivity
                && host.texts().contains("Garden map") && host.texts().contains("The olive press"), 60000));
    }

    @Test
    public void aMapWithAnAdvertShowsItsPins() throws Exception {
        host = new AppHost();
        host.server.set("ads", true);
        AMConfig.overrideProperty(AMConfig.TOUR_MAP_ENABLED, false);
        assertTrue(host.enterHome());
        assertTrue(host.tap("navigationBtn1"));
        assertTrue(host.runUntil(() -> host.top() instanceof MapActivity && host.texts().contains("+2"), 60000));
        host.settle(1000);
        assertTrue(host.texts().contains("71"));
    }
}
