package com.brisalio.autour;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On a later start the app updates its content in the background when the charger is plugged
 * in, and when the packlist's period on battery has passed; Home then shows the site's new advert.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackgroundUpdateTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** No update runs: the app drops a charger's or a timer's request for one while one runs. */
    private static boolean loaderIdle() {
        LoaderMediator mediator = LoaderMediator.get();
        synchronized (mediator) {
            return ReflectionHelpers.getField(mediator, "task") == LoaderMediator.MediatorTask.WAITING;
        }
    }

    /**
     * A later start (its stored content is checked, Home opens at once, and the start's update
     * ends), then new content on the server.
     */
    private void newContentOnTheServer() throws Exception {
        if (!host.restarted()) {
            assertTrue(host.enterHome());
            host.restart();
        }
        assertTrue(host.runUntil(() -> host.texts().contains("Sample tour") && loaderIdle(), 60000));
        host.settle(2000);
        host.server.set("ads", true);
    }

    @Test
    public void pluggingInTheChargerUpdatesTheContent() throws Exception {
        host = new AppHost();
        newContentOnTheServer();
        host.power(true);
        assertTrue(host.runUntil(() -> host.texts().contains("Advertisement"), 60000));
    }

    @Test
    public void thePeriodOnBatteryUpdatesTheContent() throws Exception {
        host = new AppHost();
        if (!host.restarted()) {
            host.server.set("update_period_when_not_charging", "5");
        }
        newContentOnTheServer();
        host.later(Duration.ofMinutes(4));
        host.settle(2000);
        assertFalse(host.texts().contains("Advertisement"));
        host.later(Duration.ofMinutes(1));
        assertTrue(host.runUntil(() -> host.texts().contains("Advertisement"), 60000));
    }
}
