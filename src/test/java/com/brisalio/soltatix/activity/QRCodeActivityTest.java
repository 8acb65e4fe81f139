/*
 * Walks one path in a fresh process: Home, the first navigation button, the QR screen, a stop link
 * held to the camera, then the stop's screen. Each step's boolean is asserted, so the test fails
 * at the first one that does not happen.
 */
package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertTrue;

/** Home's camera button scans a stop's QR code, which opens that stop. */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class QRCodeActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aStopsCodeOpensTheStop() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        assertTrue(host.tap("navigationBtn1"));
        assertTrue(host.runUntil(() -> host.top() instanceof QRCodeActivity, 60000));
        // The scanned text is a stop link, and the wait below passes only once a stop screen
        // showing that stop's title is on top.
        host.showToCamera("x-autour-biblelands://stop/2701");
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity && host.texts().contains("The olive press"), 60000));
    }
}
