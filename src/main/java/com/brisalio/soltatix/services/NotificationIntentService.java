package com.brisalio.soltatix.services;

import android.app.IntentService;
import android.content.Intent;

import com.brisalio.soltatix.controller.PushNotificationController;

/**
 * The target of a push notification's tap: brings the app forward.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        // Names the worker thread; IntentService handles intents on it one at a time.
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every tap is handled the same way; the intent's contents are not read.
        PushNotificationController.startActivity(this);
    }
}
