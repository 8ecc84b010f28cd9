// Stand-in for the Facebook Android SDK 3 sign-in screen (LoginActivity). It has no UI: the
// LoginButton starts it for result with REQUEST_CODE, and whoever answers (a test, or a launcher
// that passes an account in the starting Intent) supplies the account. This class also holds the
// public result contract read by Session.onActivityResult.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoginActivity extends Activity {

    /** Request code the LoginButton uses with startActivityForResult. */
    public static final int REQUEST_CODE = 7601;

    /** Result extra: the Graph "me" object as JSON text (id, name, first_name, email, ...). */
    public static final String EXTRA_ME = "me";
    /** Result extra (optional): JSON array text of friends, each {"id": ..., "name": ...}. */
    public static final String EXTRA_FRIENDS = "friends";
    /** Result extra (optional): access token; default "standin-token-" + the me id. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    /** Request extra set by the LoginButton: the read permissions asked for (String[]). */
    public static final String EXTRA_PERMISSIONS = "permissions";

    /**
     * Builds the RESULT_OK data Intent for an account: meJson is the Graph "me" object text,
     * friendsJson a JSON array text of {id, name} (null for none).
     */
    public static Intent newResultIntent(String meJson, String friendsJson) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ME, meJson);
        if (friendsJson != null) {
            data.putExtra(EXTRA_FRIENDS, friendsJson);
        }
        return data;
    }

    /**
     * When started with an account in its Intent (EXTRA_ME, ...), answers RESULT_OK with it;
     * otherwise answers RESULT_CANCELED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent start = getIntent();
        if (start != null && start.getStringExtra(EXTRA_ME) != null) {
            Intent data = newResultIntent(start.getStringExtra(EXTRA_ME),
                    start.getStringExtra(EXTRA_FRIENDS));
            if (start.getStringExtra(EXTRA_ACCESS_TOKEN) != null) {
                data.putExtra(EXTRA_ACCESS_TOKEN, start.getStringExtra(EXTRA_ACCESS_TOKEN));
            }
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishes at once without any sign-in UI, returning only what the starting Intent
        // carried, unlike the SDK's LoginActivity, which runs the Facebook login flow first.
        finish();
    }
}
