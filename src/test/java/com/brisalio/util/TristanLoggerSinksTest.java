package com.brisalio.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/**
 * The Flurry and Crashlytics sinks, which TristanLogger loads by name (it reads the Project when
 * its class is first used), each log an event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TristanLoggerSinksTest {

    @Test
    public void sinksLoadedByNameReceiveAnEvent() {
        Application app = RuntimeEnvironment.getApplication();
        // As the app's start does; this also sets TristanLogger up before its Target enum, which
        // reads the Project through it.
        TristanLogger.enableLoggerTargets(app);
        // The targets a Project enables are created this way, with the Project's keys.
        TristanLogger.enableLoggerTarget(TristanLogger.Target.Flurry, app, "test-key");
        // Crashlytics is enabled without a key; null is accepted here.
        TristanLogger.enableLoggerTarget(TristanLogger.Target.Crashlytics, app, null);

        // The returned event records which targets received it.
        BasicEvent event = TristanLogger.logEvent(BasicEvent.instant("Stop Viewed", "id", "2001"));

        assertTrue(event.isLogged(TristanLogger.Target.Flurry));
        assertTrue(event.isLogged(TristanLogger.Target.Crashlytics));
    }
}
