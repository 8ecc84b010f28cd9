/*
 * Keeps the signed-in user's data as key/value pairs in a private preferences file, and offers
 * small helpers: a connectivity check, MD5 hex digests and HTML-to-text conversion. Every read and
 * write opens the same file by name, so all callers share one store. Nothing is cached in the
 * class itself.
 */
package com.jalsarex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The user's data kept on the device, and small helpers shared by the screens.
 */
public final class Utility {

    public static final int FB_LOGIN = 1;
    public static final int APP_LOGIN = 2;

    private static final String PREFS = "com.jalsarex.app.utils";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getUserData(Context context, String key) {
        // Returns null for a key that was never set; the int overload below returns the caller's
        // default instead.
        return prefs(context).getString(key, null);
    }

    public static void setUserData(Context context, String key, String value) {
        // commit() writes to disk before returning, so a read made right afterwards, even from
        // another component, sees the new value. Its success result is ignored.
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getUserData(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setUserData(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void resetUserData(Context context) {
        // Clears every key in the file, string and int values alike, so getUserData returns null
        // or the default until the data is set again.
        prefs(context).edit().clear().commit();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no network at all the manager has no active network info, and the result is false
        // rather than an exception.
        return info != null && info.isConnected();
    }

    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            // The digest is read as a positive number, and %032x pads it with leading zeros to
            // exactly 32 hex characters. For example, a digest whose first byte is 0x0a still
            // starts with "0a", instead of losing the zero and giving 31 characters. The text is
            // turned into bytes with the platform's default charset.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is rethrown as an
            // unchecked one rather than passed to callers.
            throw new IllegalStateException(e);
        }
    }

    public static String unescapeHtml(String html) {
        return Html.fromHtml(html).toString();
    }
}
