/*
 * Each test starts its own host, sets server switches, enters the app and checks one screen
 * reached from the start. The tests cover the menu's Register and Manage downloads, the rental
 * splash and reset, start-up alerts, and the in-app browser. The rental test runs in two
 * processes, told apart by restarted(): the first triggers the reset and fails if the process
 * survives it, and the second checks the splash shows again. open() and title() hold the steps the
 * tests share; downloads are checked both on screen and by a file's presence on the device.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.widget.TextView;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.Project;
import com.brisalio.autour.db.Datastore;
import com.brisalio.soltatix.R;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * From the app's start on the sample site's variants: Register, Manage
 * downloads, the rental splash and reset, in-app alerts, the in-app browser.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MenuScreensTest {
    /**
     * Assigned by each test or by open(), and stopped after every test.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Must be the first call of a test using it, since it creates the host; e.g. open("Manage
     * downloads", "downloads") sets downloads to true before start. The item is awaited before the
     * tap so it is drawn.
     */
    private void open(String menuItem, String... switches) throws Exception {
        host = new AppHost();
        for (String name : switches) {
            host.server.set(name, true);
        }
        assertTrue(host.enterHome());
        assertTrue(host.tap("menuBtn") && host.waitFor(menuItem) && host.tap(menuItem));
    }

    @Test
    public void registerSubmitsOnlyAWellFormedAddressWithTheTermsAgreed() throws Exception {
        open("Register");
        assertTrue(host.runUntil(() -> host.top() instanceof RegisterActivity, 60000));
        // An address with no dot after the at-sign, terms ticked: after 500 ms no thanks has
        // appeared.
        host.type("visitor@example");
        host.tap("terms_checkbox");
        host.tap("Submit");
        host.settle(500);
        assertFalse(host.texts().contains("Thank you for registering."));
        // Two more taps leave the box checked as before, so only the address differs from the
        // failed try.
        host.type("visitor@example.com");
        host.tap("terms_checkbox");
        host.tap("terms_checkbox");
        host.tap("Submit");
        assertTrue(host.waitFor("Thank you for registering."));
    }

    @Test
    public void manageDownloadsDownloadsATourAndDeletesItAtOnce() throws Exception {
        open("Manage downloads", "downloads");
        assertTrue(host.waitFor("1KB"));
        // Edit starts disabled while no tour is downloaded.
        assertFalse(host.find("Edit").isEnabled());
        // Counts the size labels now; a downloaded tour loses its label, so the count falls, and
        // returns after deletion.
        int sizes = Collections.frequency(host.texts(), "1KB");
        host.tap("Family tour");
        assertTrue(host.waitFor("Download 1KB now?") && host.tap("Yes"));
        assertTrue(host.runUntil(() -> host.find("Edit").isEnabled() && Collections.frequency(host.texts(), "1KB") < sizes, 60000));
        assertTrue(familyPictureOnDevice());
        host.tap("Edit");
        host.tap("Family tour");
        assertTrue(host.waitFor("Delete") && host.tap("Delete"));
        assertTrue(host.waitFor("Delete this downloaded tour from the device?") && host.tap("Yes"));
        assertTrue(host.runUntil(() -> !familyPictureOnDevice() && Collections.frequency(host.texts(), "1KB") == sizes, 60000));
    }

    /**
     * The file whose presence the test takes as the tour being on the device.
     */
    private static boolean familyPictureOnDevice() {
        return Platform.getFile(Datastore.get_file_path(3800, 1)).exists();
    }

    @Test
    public void aRentalDeviceShowsItsSplashAndItsResetStartsItAgainWithTheSplash() throws Exception {
        host = new AppHost();
        host.server.set("rental", true);
        host.server.set("cache_all", true);
        // The restarted run: the reset must bring the rental splash back first.
        if (host.restarted()) {
            // the start the reset scheduled, in a new process
            assertTrue(host.runUntil(() -> host.top() instanceof RentalActivity, 60000));
            return;
        }
        assertTrue(host.runUntil(() -> host.top() instanceof BasicModeActivity, 60000) && host.tap("Enter"));
        assertTrue(host.runUntil(() -> host.top() instanceof RentalActivity, 60000));
        host.tap("content");
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
        // The reset is offered on a long tap of the menu button.
        assertTrue(host.longTap("menuBtn") && host.waitFor("Reset this rental device for the next visitor?"));
        host.tap("Yes");
        // The condition never holds; this only runs the app for 10000 ms so the reset can end the
        // process, and its result is ignored.
        host.runUntil(() -> false, 10000);
        fail("the reset ends the app's process");
    }

    @Test
    public void alertsAreShownAtStartAndTheNextOnClose() throws Exception {
        host = new AppHost();
        // Two alerts: the second must appear only when the first is closed.
        host.server.set("alerts", 2);
        assertTrue(host.runUntil(() -> host.top() instanceof BasicModeActivity, 60000) && host.tap("Enter"));
        assertTrue(host.runUntil(() -> host.texts().contains("Museum notice 1"), 60000));
        host.tap("Close");
        assertTrue(host.waitFor("Museum notice 2"));
        host.tap("Close");
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
        // After settling, Home must still be on top, so no further alert or screen follows.
        host.settle(1000);
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void browserFollowsALinkGoesBackAndForwardAndBackLeavesItAndClosesAPurchase() throws Exception {
        open("Museum website");
        assertTrue(host.runUntil(() -> title().equals("Bible Lands Museum"), 60000));
        host.tap("Opening hours");
        assertTrue(host.runUntil(() -> title().equals("Opening hours"), 60000));
        host.tap("previous_button");
        assertTrue(host.runUntil(() -> title().equals("Bible Lands Museum"), 60000));
        host.tap("next_button");
        assertTrue(host.runUntil(() -> title().equals("Opening hours"), 60000));
        // Back first steps the browser's history, and only a second back leaves it.
        host.back();
        assertTrue(host.runUntil(() -> title().equals("Bible Lands Museum"), 60000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
        // purchase mode, as the web purchase opens it: a fixed title, and the page's close link ends it
        host.open(new Intent(host.top(), InAppBrowser.class).putExtra(InAppBrowser.EXTRA_LOADURL, Project.PAYMENT_URL_BASE + "/1.html"));
        assertTrue(host.waitFor("Done"));
        // Purchase mode shows the fixed title and hides the subtitle.
        assertTrue(title().equals("Purchase") && !host.top().findViewById(R.id.navbar_subtitle).isShown());
        host.tap("Done");
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
    }

    /**
     * Empty unless the browser is on top, so waiting conditions just stay false while another
     * screen shows instead of failing on a cast.
     */
    private String title() {
        return host.top() instanceof InAppBrowser ? ((TextView) host.top().findViewById(R.id.navbar_title)).getText().toString() : "";
    }
}
