/*
 * Drives the whole app from Home's menu into About and on to its outside link, with an AppHost
 * that the test creates and the @After hook stops. Each screen switch is checked by waiting on the
 * host's top activity rather than asserting at once.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** About from Home's menu; its More opens the studio's page in the browser. */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AboutActivityTest {
    /**
     * One host per test, created at the start of the test method and stopped in stop().
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aboutFromTheMenuShowsTheAppAndItsMoreOpensTheBrowser() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        assertTrue(host.tap("menuBtn") && host.tap("About the app"));
        assertTrue(host.runUntil(() -> host.top() instanceof AboutActivity, 60000));
        assertTrue(host.texts().contains("ABOUT"));
        assertTrue(host.tap("More") && host.runUntil(() -> !host.toOtherApps.isEmpty(), 60000));
        // The latest recorded intent is the one More sent, whatever came before it.
        Intent view = host.toOtherApps.get(host.toOtherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.studio.example/projects/", view.getDataString());
        // A single back from About lands on Home, so nothing else was left stacked above Home by
        // the browser launch.
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
    }
}
