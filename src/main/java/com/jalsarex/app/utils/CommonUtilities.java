package com.jalsarex.app.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class CommonUtilities {

    // give your server registration url here
    static final String SERVER_URL = "http://win.gameserver.example/hsg/setdevtok.asp";


    // Google project id
    public static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "Notifica per android";

    /**
     * Receivers must register for this exact action string to get broadcasts from displayMessage.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.jalsarex.app.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message payload of the message.
     */
    public static void displayMessage(Context context, Bundle message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        // Receivers must read the bundle under the "DATA" key; it travels as one extra rather than
        // being unpacked into the intent.
        intent.putExtra("DATA", message);
        context.sendBroadcast(intent);
    }

}
