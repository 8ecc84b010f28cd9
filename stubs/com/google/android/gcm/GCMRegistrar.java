// Stand-in for the GCM client library's GCMRegistrar, offline: the device and manifest checks
// pass; getRegistrationId returns the id stored by the stand-in GoogleCloudMessaging.register,
// or "" until then.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    /** SharedPreferences file and key where the registration id is kept. */
    public static final String PREFERENCES = "gcm_standin";
    public static final String KEY_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /**
     * Empty here; the library's check throws when the device cannot use GCM, and checkManifest
     * throws for a manifest that is not set up for it.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_REGISTRATION_ID, "");
    }

    public static void onDestroy(Context context) {
    }
}
