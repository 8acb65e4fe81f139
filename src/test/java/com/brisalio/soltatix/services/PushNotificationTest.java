package com.brisalio.soltatix.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * J34: the visitor has left the app (Back from Home and from the launcher screen); a push message arrives and shows as a
 * notification, whose tap opens the app again at Home.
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
        host.back();
        assertTrue(host.runUntil(() -> !(host.top() instanceof HomeActivity), 5000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() == null, 5000));

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra(PushNotificationController.EXTRA_ALERT, "The garden opens at nine"),
                app.getPackageName() + ".permission.C2D_MESSAGE");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 5000));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals("The garden opens at nine", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        posted.get(0).contentIntent.send();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 20000));
    }
}
