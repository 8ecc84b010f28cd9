// Stand-in for Google Play services' GoogleCloudMessaging (GCM push registration), offline:
// register() returns a registration id that is stable per app and sender,
// "gcm:" + package name + ":" + sender ids joined by ",", and stores it where
// com.google.android.gcm.GCMRegistrar.getRegistrationId reads it.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        // Returns at once on any thread; the library's register blocks on the network, must be
        // called off the main thread, and does not write GCMRegistrar's preferences.
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        StringBuilder id = new StringBuilder("gcm:").append(context.getPackageName()).append(':');
        for (int i = 0; i < senderIds.length; i++) {
            if (i > 0) {
                id.append(',');
            }
            id.append(senderIds[i]);
        }
        String registrationId = id.toString();
        context.getSharedPreferences(GCMRegistrar.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(GCMRegistrar.KEY_REGISTRATION_ID, registrationId).commit();
        return registrationId;
    }
}
