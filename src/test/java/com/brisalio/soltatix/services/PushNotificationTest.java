package com.brisalio.soltatix.services;

import android.app.Application;
import android.app.Notification;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.controller.PushNotificationController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Home registers the device for push (the GCM stand-in's id, accepted by the content
 * server); the visitor leaves the app (Back from Home and from the launcher screen); a push
 * message arrives and shows as one notification, whose tap opens the app again at Home.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushNotificationTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aPushMessageIsNotifiedAndItsTapOpensTheApp() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        Application app = RuntimeEnvironment.getApplication();
        // The id arrives asynchronously after Home starts, and an empty string means none yet; the
        // push below needs a registered device.
        assertTrue(host.runUntil(() -> !PushNotificationController.getRegistrationId(app).isEmpty(), 60000));
        // The first Back leaves Home for the launcher screen, and the second leaves the app.
        host.back();
        assertTrue(host.runUntil(() -> !(host.top() instanceof HomeActivity), 60000));
        host.back();
        // With no activity left, only the notification can bring the app back.
        assertTrue(host.runUntil(() -> host.top() == null, 60000));

        host.push("The garden opens at nine");
        assertTrue(host.runUntil(() -> !host.notifications().isEmpty(), 60000));
        List<Notification> posted = host.notifications();
        // Exactly one notification, so the message must not be posted twice.
        assertEquals(1, posted.size());
        assertEquals("The garden opens at nine", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent is what a tap on the notification does.
        posted.get(0).contentIntent.send();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
    }
}
