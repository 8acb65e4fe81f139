/*
 * Checks two parts of LoaderMediator. The first is its schedule arithmetic: durationUntilNext
 * turns a period string and a start time into the wait before the next update. The second is the
 * restart path: an activity's stopApp starts the Autour launcher, and the launcher runs the loader
 * again. The tests use TestAutourApplication, which clears the Datastore and mediator singletons
 * before each start.
 */
package com.brisalio.autour;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.loader.SelectLanguageOperation;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestAutourApplication.class)
public class LoaderMediatorTest {

    /**
     * The next update time is the start time plus the wait, so each schedule case can be checked
     * against an mkdate result.
     */
    private static DateTime next(DateTime from, String period) {
        return from.plus(LoaderMediator.durationUntilNext(period, from));
    }

    @Test
    public void updatesComeAfterAPeriodInMinutesOrAtTheNextScheduledSlot() {
        DateTime monday = LoaderMediator.mkdate(1, 1, 0);
        assertEquals(Duration.standardMinutes(30), LoaderMediator.durationUntilNext("30", monday));
        // A period of zero and a period that is not a number both fall back to 60 minutes.
        assertEquals(Duration.standardMinutes(60), LoaderMediator.durationUntilNext("0", monday));
        assertEquals(Duration.standardMinutes(60), LoaderMediator.durationUntilNext("soon", monday));

        // "dow;hours;mins", Sunday being 0: later the same day, the next listed day, next week.
        assertEquals(LoaderMediator.mkdate(3, 14, 0), next(LoaderMediator.mkdate(3, 12, 5), "3;11/14/17;0"));
        // Monday 03:10 lists neither day 1 nor day 6, so the next slot is on Tuesday at the first
        // listed minute of the first hour, which is 00:15.
        assertEquals(LoaderMediator.mkdate(2, 0, 15), next(LoaderMediator.mkdate(1, 3, 10), "2/6;*;15/45"));
        // Sunday 13:00 is past the 12:00 slot, so the next slot is day 7, Sunday of the following
        // week.
        assertEquals(LoaderMediator.mkdate(7, 12, 0), next(LoaderMediator.mkdate(0, 13, 0), "0;12;00"));
    }

    @Test
    public void aRestartFromAnActivityMakesTheLauncherRunTheLoaderAgain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Idle, as once the app has started; the language has been changed since.
        LoaderMediator.get().applicationIsLoaded();
        // Setting "de" here means the "en" found after the restart can only come from the loader
        // running again.
        SelectLanguageOperation.setLanguage(app, "de");

        AutourActivityBase activity = Robolectric.buildActivity(AutourActivityBase.class).create().get();
        assertTrue(activity.stopApp());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Autour.class.getName(), restart.getComponent().getClassName());

        // Only the launcher's creation is needed; that alone starts the loader again.
        Robolectric.buildActivity(Autour.class, restart).create();
        // The forced snapshot check starts the loader again, which begins with the default language.
        assertEquals("en", Datastore.get_language());
    }
}
