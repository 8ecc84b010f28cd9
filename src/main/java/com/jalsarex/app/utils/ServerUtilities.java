/*
 * Registers this device for pushes by posting the registration id to CommonUtilities.SERVER_URL
 * through HttpRequest.Set, together with the stored user id and the app hash. The server's reply
 * is only logged; nothing is retried or kept.
 */
package com.jalsarex.app.utils;

import android.content.Context;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the push registration id of this device to the game's server.
 */
public final class ServerUtilities {

    public static void register(Context context, String regId) {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
        // The user id comes from Utility's preferences, so it is null until a login has stored
        // user_id.
        nvp.add(new BasicNameValuePair("Utente", Utility.getUserData(context, "user_id")));
        nvp.add(new BasicNameValuePair("regId", regId));
        nvp.add(new BasicNameValuePair("hash_app", HttpRequest.hash_code));

        Log.i(CommonUtilities.TAG, "register: " + HttpRequest.Set(CommonUtilities.SERVER_URL, nvp));
    }
}
