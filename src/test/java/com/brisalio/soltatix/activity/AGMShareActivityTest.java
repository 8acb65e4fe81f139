/*
 * Runs the app in a fresh process, opens the stop at keypad 1 and shares it three ways from its
 * header. The Facebook path goes through the app's own share activity and returns to the stop. The
 * e-mail and "More" paths each hand a chooser intent to other apps, which the host records in
 * toOtherApps and the test reads.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A stop shared from its header: on Facebook (the user lets the app post in the sign-in
 * page, then posts), by e-mail and through the system share sheet.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AGMShareActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    private void share(String service) throws InterruptedException {
        // Opens the share menu, waits for the service's entry and taps it once the menu has
        // settled.
        host.tap("share");
        assertTrue(host.waitFor(service));
        host.settle(500); // the menu opens animated
        host.tap(service);
    }

    private String sentText() {
        // The most recent intent that left the app.
        Intent chooser = host.toOtherApps.get(host.toOtherApps.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, whose text is the shared message.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aStopIsPostedOnFacebookAndSentByEmailAndTheShareSheet() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        assertTrue(host.keypad("1", "The oil lamp"));
        // This label shows the stop's page has loaded.
        assertTrue(host.waitFor("Add to favourites"));

        share("Facebook");
        assertTrue(host.runUntil(() -> host.top() instanceof AGMShareActivity, 60000));
        assertTrue(host.waitFor("Continue"));
        host.tap("Continue");
        assertTrue(host.waitFor("Post"));
        // The Post button is tapped by its id.
        host.tap("share_button_post");
        assertTrue(host.waitFor("Posted successfully."));
        host.tap("Done");
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity, 60000));

        share("Email");
        // One recorded chooser means the e-mail share has left the app.
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity && host.toOtherApps.size() == 1, 60000));
        // Read now, before the next share adds a later intent.
        String email = sentText();
        share("More");
        assertTrue(host.runUntil(() -> host.toOtherApps.size() == 2, 60000));
        // the text names the stop, so two stops' posts differ
        assertTrue(email, email.contains("The oil lamp"));
        // The share sheet's intent also carries a text.
        assertTrue(sentText() != null);
    }
}
