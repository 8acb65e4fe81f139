/*
 * Sets switches on the host's server before entering Home, then opens menu screens and reads each
 * row's value by its label. The two tests together show that App info is offered only when
 * dev_flag is set.
 */
package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** On a dev-flagged site Home's menu offers App info, whose Tags row shows the packlist's flags. */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppInfoActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Gives the text listed right after the label, e.g. texts ["Snapshot ID", "1:main"] give
     * "1:main" for "Snapshot ID". A missing label gives indexOf -1 and so returns the first text;
     * a label that is last makes get throw.
     */
    private String after(String title) {
        List<String> texts = host.texts();
        return texts.get(texts.indexOf(title) + 1);
    }

    @Test
    public void appInfoShowsTheActivePackAndItsTagsTheDevicesFlags() throws Exception {
        host = new AppHost();
        // Both switches are set before enterHome so the app starts with them.
        host.server.set("dev_flag", "dev");
        host.server.set("cache_all", true);
        assertTrue(host.enterHome());
        assertTrue(host.tap("menuBtn") && host.tap("App info"));
        assertTrue(host.runUntil(() -> host.top() instanceof AppInfoActivity, 60000));
        assertEquals("1:main", after("Snapshot ID"));
        assertTrue(host.tap("Tags"));
        assertTrue(host.runUntil(() -> host.top() instanceof DeviceTagsActivity, 60000));
        // A true switch reads "Yes", an unset one "No", and a string switch shows its own value.
        assertEquals("Yes", after("Cache All"));
        assertEquals("No", after("Backup"));
        assertEquals("dev", after("Dev Flag"));
    }

    @Test
    public void withoutTheDevFlagTheMenuHasNeitherAppInfoNorDeveloper() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        // Waiting for a sure item first means the menu is drawn, so the absent items below are
        // really absent and not merely not yet shown.
        assertTrue(host.tap("menuBtn") && host.waitFor("About the app"));
        assertFalse(host.texts().contains("App info") || host.texts().contains("Developer"));
    }
}
