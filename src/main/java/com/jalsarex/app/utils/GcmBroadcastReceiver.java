/*
 * Turns each push broadcast into two effects: its extras go to CommonUtilities.displayMessage,
 * and, unless the user switched notifications off, a status-bar notification is posted. Tapping
 * that notification opens Home. Home receives the same extras plus three boolean flags, and from
 * these it can tell which kind of push it is being opened for. The receiver keeps no state of its
 * own. Its only shared input is the OPTION_NOTES flag, which lives in the "com.jalsarex.app"
 * preferences file, separate from the file Utility keeps the user's data in.
 */
package com.jalsarex.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.jalsarex.app.Home;

/**
 * Receives the push service's messages and hands their extras to the open screens. With the
 * "Notifiche" option (OPTION_NOTES) on, each message is also posted as a notification.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        // A broadcast that carries no extras is ignored entirely: nothing is displayed and nothing
        // is posted.
        if (data != null) {
            CommonUtilities.displayMessage(context, data);
            // The default is true, so notifications are posted until the option has been stored as
            // false.
            if (context.getSharedPreferences("com.jalsarex.app", Context.MODE_PRIVATE).getBoolean("OPTION_NOTES", true))
                notify(context, data);
        }
    }

    /**
     * The tap opens Home with the push's extras, plus QUEUE_GAME for a match push (tipo 1 or 2
     * with a match_id), QUEUE_CHAT for a chat push (tipo 4) and ALERT for an announcement (one
     * with a description).
     */
    private static void notify(Context context, Bundle data) {
        // String.valueOf turns a missing tipo into the text "null", so the equals checks below
        // just come out false instead of throwing. For example, a push with tipo "4" and no
        // match_id gets QUEUE_CHAT true and QUEUE_GAME false.
        String tipo = String.valueOf(data.getString("tipo"));
        // CLEAR_TOP brings an existing Home to the front and drops the screens opened above it;
        // NEW_TASK is needed because the activity is started from a receiver rather than from an
        // activity.
        Intent home = new Intent(context, Home.class).putExtras(data)
                .putExtra("QUEUE_GAME", (tipo.equals("1") || tipo.equals("2")) && data.getString("match_id") != null)
                .putExtra("QUEUE_CHAT", tipo.equals("4"))
                .putExtra("ALERT", data.getString("description") != null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The millisecond clock, cut to an int, is used both as the notification id and as the
        // PendingIntent request code. Two pushes in different milliseconds therefore get separate
        // notifications, each with its own extras, instead of replacing each other.
        int id = (int) System.currentTimeMillis();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on, a notification must name an existing channel. Creating CHANNEL_ID
        // again on every message does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifiche", NotificationManager.IMPORTANCE_DEFAULT));
        // The text is the push's testo; when that is missing it falls back to description, and to
        // null when both are missing. AutoCancel removes the notification once it has been tapped.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(data.getString("testo", data.getString("description")))
                .setContentIntent(PendingIntent.getActivity(context, id, home,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
