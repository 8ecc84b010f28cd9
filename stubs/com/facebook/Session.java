// Stand-in for the Facebook Android SDK 3 Session: an offline sign-in service. There is always
// one active session (created on demand). The LoginButton starts the sign-in screen
// (LoginActivity) for result; onActivityResult with RESULT_OK opens the session for the account
// carried by the result Intent (see LoginActivity for the extras contract) and tells the
// StatusCallbacks. No network is used.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Session {

    /** Told about every state change of the session it was added to. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session active;

    private SessionState state = SessionState.CREATED;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private JSONObject me;
    private JSONArray friends;
    private String accessToken;
    private Intent lastHandledResult;
    private int postCounter;

    Session() {
    }

    /** The active session; a new one (state CREATED) is made when there is none. */
    public static synchronized Session getActiveSession() {
        // Never gives null here, while the SDK's getActiveSession returns null until a session has
        // been set or opened, so a caller's null branch is never taken.
        if (active == null) {
            active = new Session();
        }
        return active;
    }

    /**
     * Replaces the active session (null drops it, with its callbacks and account, so the next
     * getActiveSession() starts fresh). Not called by the app; meant for tests.
     */
    public static synchronized void setActiveSession(Session session) {
        active = session;
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized boolean isOpened() {
        return state.isOpened();
    }

    public synchronized boolean isClosed() {
        return state.isClosed();
    }

    /** The token of the signed-in account, or null when the session is not open. */
    public synchronized String getAccessToken() {
        return state.isOpened() ? accessToken : null;
    }

    /** Signs out: forgets the account and token, moves to CLOSED and tells the callbacks. */
    public void closeAndClearTokenInformation() {
        // Only the fields in memory are cleared; the SDK's method also clears its stored token
        // cache and the Facebook cookies.
        synchronized (this) {
            me = null;
            friends = null;
            accessToken = null;
            lastHandledResult = null;
        }
        changeState(SessionState.CLOSED, null);
    }

    /**
     * Takes the result of the sign-in screen. Returns false (and changes nothing) when the
     * request code is not LoginActivity.REQUEST_CODE or the result was already handled, so the
     * same result may be forwarded twice (the Activity and UiLifecycleHelper both do).
     * RESULT_OK with a "me" extra opens the session for that account; any other result moves a
     * session that is not open to CLOSED_LOGIN_FAILED (an open session stays open).
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode != LoginActivity.REQUEST_CODE) {
            return false;
        }
        JSONObject account = null;
        JSONArray accountFriends = new JSONArray();
        String token = null;
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra(LoginActivity.EXTRA_ME) != null) {
            try {
                account = new JSONObject(data.getStringExtra(LoginActivity.EXTRA_ME));
                String friendsText = data.getStringExtra(LoginActivity.EXTRA_FRIENDS);
                if (friendsText != null) {
                    accountFriends = new JSONArray(friendsText);
                }
            } catch (JSONException e) {
                account = null;
            }
            token = data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN);
        }

        if (account != null) {
            synchronized (this) {
                if (data == lastHandledResult) {
                    return false;
                }
                lastHandledResult = data;
                me = account;
                friends = accountFriends;
                // A made-up token when the sign-in screen sends none; in the SDK the token always
                // comes from Facebook's login.
                accessToken = token != null ? token : "standin-token-" + account.optString("id");
            }
            changeState(SessionState.OPENED, null);
            return true;
        }

        synchronized (this) {
            if (state == SessionState.OPENED || state == SessionState.CLOSED_LOGIN_FAILED) {
                return false;
            }
        }
        changeState(SessionState.CLOSED_LOGIN_FAILED,
                new Exception(resultCode == Activity.RESULT_CANCELED
                        ? "Sign-in cancelled" : "Sign-in failed"));
        return true;
    }

    // ---- used by the rest of the stand-in ----

    void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    synchronized JSONObject getMe() {
        return me;
    }

    synchronized JSONArray getFriends() {
        return friends;
    }

    synchronized String nextPostId() {
        postCounter++;
        return (me == null ? "" : me.optString("id")) + "_" + postCounter;
    }

    private void changeState(final SessionState newState, final Exception exception) {
        synchronized (this) {
            state = newState;
        }
        final List<StatusCallback> toCall;
        synchronized (callbacks) {
            toCall = new ArrayList<StatusCallback>(callbacks);
        }
        Runnable tell = new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : toCall) {
                    callback.call(Session.this, newState, exception);
                }
            }
        };
        // Callbacks touch the UI, so they always run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tell.run();
        } else {
            new Handler(Looper.getMainLooper()).post(tell);
        }
    }
}
