/*
 * The single test runs in two processes through the NewProcess runner, and restarted() tells which
 * run this is. The first run sets the dev flag, picks NO CARD as the card style, checks Home came
 * back without its pager, then taps Restart Process. The second run only checks that the pager is
 * back.
 */
package com.brisalio.soltatix.activity;

import android.view.View;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An override chosen in Developer settings restarts Home with it: no cards, the scroll view;
 * Restart Process ends the process, and the overrides with it: Home has its cards again.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeveloperActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void anOverrideRestartsHomeWithItUntilTheProcessRestarts() throws Exception {
        host = new AppHost();
        // The run after the restart: the overrides died with the old process, so the pager must
        // show again.
        if (host.restarted()) {
            assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity && host.find("pager") != null, 60000));
            return;
        }
        host.server.set("dev_flag", "dev");
        assertTrue(host.enterHome());
        // Kept so a later step can tell a new Home instance from this one.
        HomeActivity home = (HomeActivity) host.top();
        assertEquals(View.VISIBLE, host.find("pager").getVisibility());
        assertTrue(host.tap("menuBtn") && host.tap("Developer"));
        assertTrue(host.runUntil(() -> host.top() instanceof DeveloperActivity, 60000));
        assertTrue(host.tap("Tour Card Style") && host.waitFor("NO CARD"));
        assertTrue(host.tap("NO CARD"));
        // Gives the chosen override time to take effect before leaving Developer.
        host.settle(1500);
        host.back();
        // Requiring a different instance proves Home was recreated, not just resumed.
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity && host.top() != home, 60000));
        assertEquals(View.VISIBLE, host.find("scroller").getVisibility());
        // Null means no pager view exists at all in the no-card layout.
        assertNull(host.find("pager"));
        assertTrue(host.tap("menuBtn") && host.tap("Developer"));
        assertTrue(host.runUntil(() -> host.top() instanceof DeveloperActivity, 60000));
        host.tap("Restart Process");
        // Reached only if the process outlived the tap; a normal pass ends here with the restart,
        // and the restarted run returns at the branch above.
        fail("the process goes on");
    }
}
