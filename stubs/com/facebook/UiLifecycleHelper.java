// Stand-in for the Facebook Android SDK 3 UiLifecycleHelper: keeps an Activity's
// Session.StatusCallback attached to the active session (from onCreate until onDestroy) and
// forwards activity results to it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;
    private Session attached;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        attach();
    }

    /** Re-attaches the callback if the active session was replaced meanwhile. */
    public void onResume() {
        attach();
    }

    /** The callback stays attached while paused: the sign-in result arrives before onResume. */
    public void onPause() {
    }

    /**
     * Only onDestroy detaches the callback here; the SDK's helper removes it in onPause and adds
     * it again in onResume.
     */
    public void onDestroy() {
        if (attached != null) {
            attached.removeCallback(callback);
            attached = null;
        }
    }

    /** Nothing to save: the session lives for the process. */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }

    private void attach() {
        Session session = Session.getActiveSession();
        if (session != attached) {
            if (attached != null) {
                attached.removeCallback(callback);
            }
            session.addCallback(callback);
            attached = session;
        }
    }
}
