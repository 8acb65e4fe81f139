package com.brisalio.soltatix.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brisalio.autour.Autour;
import com.brisalio.autour.TestAutourApplication;
import com.brisalio.soltatix.controller.PushNotificationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestAutourApplication.class)
public class PushNotificationReceiverTest {

    @Test
    public void aPushMessageIsNotifiedAndItsTapBringsTheAppForward() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As the push service delivers it: to the app's package, for holders of its C2D_MESSAGE.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra(PushNotificationController.EXTRA_ALERT, "The museum closes at five");
        app.sendBroadcast(push, app.getPackageName() + ".permission.C2D_MESSAGE");
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("The museum closes at five", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        posted.get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), tap.getComponent().getClassName());

        // With no screen of the app in front, the service starts it from its launcher screen.
        Robolectric.buildIntentService(NotificationIntentService.class, tap).create().get().onHandleIntent(tap);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Autour.class.getName(), started.getComponent().getClassName());
    }
}
