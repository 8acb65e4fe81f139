package com.brisalio.autour;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertTrue;

/**
 * J1: a fresh run shows basic mode; its Enter loads the sample site from the stand-in server and
 * opens Home with the site's tour.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AutourStartTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void enterOnAFreshRunLoadsTheSampleSiteAndShowsItsTour() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        assertTrue(host.runUntil(() -> host.texts().contains("Sample tour"), 10000));
    }
}
