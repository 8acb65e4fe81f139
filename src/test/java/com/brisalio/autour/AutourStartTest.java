package com.brisalio.autour;

import android.widget.ImageView;

import com.brisalio.soltatix.activity.BasicModeActivity;
import com.brisalio.soltatix.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A fresh run shows basic mode with the splash; its Enter loads the sample site from the
 * stand-in server and opens Home with the site's tour. A later run starts on the stored content.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AutourStartTest {
    /**
     * Path of the packlist request, counted in the server's request log to see whether the update
     * check ran.
     */
    private static final String PACKLIST = "/api/3.0/application/1/packlist.json";
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    private boolean splashShown() {
        ImageView splash = (ImageView) host.top().findViewById(R.id.basic_mode_splash);
        return splash != null && splash.isShown() && splash.getDrawable() != null;
    }

    @Test
    public void enterOnAFreshRunLoadsTheSampleSiteAndShowsItsTour() throws Exception {
        host = new AppHost();
        assertTrue(host.runUntil(() -> splashShown(), 60000));
        assertTrue(host.enterHome());
        assertTrue(host.runUntil(() -> host.texts().contains("Sample tour"), 60000));
    }

    @Test
    public void aLaterRunOpensHomeOnTheStoredContentWithoutBasicModeThenChecksForUpdates() throws Exception {
        host = new AppHost();
        // The first pass stores content through Enter and restarts; on the restarted pass this is
        // skipped.
        if (!host.restarted()) {
            assertTrue(host.enterHome());
            host.restart();
        }
        // The stored content is enough: Home opens with the server's packlist failing, and the
        // update check asks for it after.
        host.server.set("fail", "packlist.json");
        // Requests so far, so the last check needs a packlist request made after Home opens.
        int asked = Collections.frequency(host.server.requested(), PACKLIST);
        // An array so the lambda can set it; "|=" keeps it true if basic mode shows even briefly
        // before Home.
        boolean[] basicMode = new boolean[1];
        assertTrue(host.runUntil(() -> (basicMode[0] |= host.top() instanceof BasicModeActivity) || host.top() instanceof HomeActivity, 60000));
        assertFalse(basicMode[0]);
        assertTrue(host.runUntil(() -> host.texts().contains("Sample tour") && Collections.frequency(host.server.requested(), PACKLIST) > asked, 60000));
    }
}
