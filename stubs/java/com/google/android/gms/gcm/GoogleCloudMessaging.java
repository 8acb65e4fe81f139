// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging), which no
// registry serves any more (see README). Plain: no push server is reached; registering hands out a
// registration id made on this device, which the app then reports to its own backend.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final String packageName;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /** The same id for every call on this install; no sender id is an error, as on the real service. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        if (registrationId == null) {
            registrationId = packageName + ":" + UUID.randomUUID();
        }
        return registrationId;
    }
}
