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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J9: an override chosen in Developer settings restarts Home with it: no cards, the scroll view. */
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
    public void anOverrideRestartsHomeWithIt() throws Exception {
        host = new AppHost();
        host.server.set("dev_flag", "dev");
        assertTrue(host.enterHome());
        HomeActivity home = (HomeActivity) host.top();
        assertEquals(View.VISIBLE, host.find("pager").getVisibility());
        assertTrue(host.tap("menuBtn") && host.tap("Developer"));
        assertTrue(host.runUntil(() -> host.top() instanceof DeveloperActivity, 10000));
        assertTrue(host.tap("Tour Card Style") && host.waitFor("NO CARD"));
        assertTrue(host.tap("NO CARD"));
        host.settle(1500);
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity && host.top() != home, 10000));
        assertNotSame(home, host.top());
        assertEquals(View.VISIBLE, host.find("scroller").getVisibility());
        assertNull(host.find("pager"));
    }
}
