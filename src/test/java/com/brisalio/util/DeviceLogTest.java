/*
 * Runs the app in a fresh process and opens a stop from Home with the keypad. It then reads what
 * TristanLogger wrote to the captured system log to check which sinks were enabled and which
 * events reached the device log.
 */
package com.brisalio.util;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.activity.StopActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start enables the sinks the Project chooses (the device log alone); the screens and a
 * stop viewed are logged to the device log, with the session's build and site values.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceLogTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theProjectsSinksLogScreensAndAStopViewed() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        assertTrue(host.keypad("1", "The oil lamp"));
        // The stop screen opens asynchronously, so the test waits up to 60 s for it before reading
        // the log.
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity, 60000));

        List<String> log = new ArrayList<>();
        // ShadowLog keeps the messages logged under each tag, so the ones written under
        // "TristanLogger" are gathered as plain strings.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TristanLogger")) {
            log.add(item.msg);
        }
        assertTrue(log.contains("Enabled DeviceLog"));
        // Only the device log sink may be enabled, so the announcements for the other sinks must
        // be absent.
        assertFalse(log.contains("Enabled Flurry") || log.contains("Enabled Crashlytics"));
        assertTrue(log.contains("Start: com.brisalio.soltatix.activity.StopActivity"));
        // The event line is matched by its prefix because further fields follow it; passing the
        // whole log as the message shows every line if the match fails.
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("Stop_Viewed-Started: {Stop_ID=2001, Stop_Name=The oil lamp")
                && line.contains("TRISTAN_SITE_IDENTIFIER=biblelands")));
    }
}
