package com.brisalio.autour;

import android.app.Activity;
import android.widget.TextView;

import com.brisalio.soltatix.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The language chosen from Home's menu restarts the app in it; the device id on a shake and
 * on a long Back; quitting.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LanguageAndDeviceTest {
    /**
     * This is the text that both the toast and the dialog must show word for word.
     */
    private static final String DEVICE_ID = "android-id-" + AppHost.ANDROID_ID;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aLanguageChosenFromTheMenuRestartsTheAppInIt() throws Exception {
        host = new AppHost();
        // The server offers two languages, so French can appear in the language list.
        host.server.set("languages", Arrays.asList("en", "fr"));
        assertTrue(host.enterHome());
        // The launcher is kept so that the new one started by the restart can be told apart from
        // it.
        Activity launcher = host.running(Autour.class);
        // The second tap runs only if the menu button was found, because && stops at the first
        // false.
        assertTrue(host.tap("menuBtn") && host.tap("Change language"));
        assertTrue(host.runUntil(() -> host.find("French") != null, 60000));
        assertTrue(host.tap("French"));
        // The restart is done only once Home is back on top and shows the tour's French title.
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity && host.texts().contains("Visite exemple"), 60000));
        // The restart went through a new launcher.
        assertTrue(host.running(Autour.class) != launcher);
    }

    @Test
    public void theDeviceIdShowsOnAShakeAndOnALongBackAndTheAppQuits() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        host.longBack();
        // A long Back gives its answer as a toast, whose view is read as a TextView.
        assertEquals(DEVICE_ID, ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        host.shake();
        assertTrue(host.runUntil(() -> host.texts().contains(DEVICE_ID), 60000));
        assertTrue(host.tap("OK"));

        // Once the start's update check is over, the loader's quit ends the app.
        assertTrue(host.runUntil(() -> host.server.requested().contains("/api/3.0/application/1/packlist.json"), 60000));
        host.settle(2000);
        ((AutourActivityBase) host.top()).mediatorQuit();
        // A null top means no activity is left running.
        assertTrue(host.runUntil(() -> host.top() == null, 60000));
    }
}
