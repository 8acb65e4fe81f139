package com.brisalio.soltatix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brisalio.soltatix.controller.PushNotificationController;

/**
 * Receives the push messages (com.google.android.c2dm.intent.RECEIVE) and shows each as a
 * notification.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on the main thread; the intent goes to the controller unchanged.
        PushNotificationController.sendNotification(context, intent);
    }
}
