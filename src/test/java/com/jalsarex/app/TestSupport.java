/*
 * Helpers shared by the tests. startServer starts a GameServer, points the app at it through the
 * jalsarex.server system property and clears any Facebook session. waitUntil drives the main
 * looper until a condition holds, so results that AsyncTasks post back get delivered. shownText
 * collects what is visibly written under a view. MARIO and its password are the server account the
 * tests log in with.
 */
package com.jalsarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.stubserver.GameServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the game-server stand-in, and waiting for the app's background work. */
final class TestSupport {

    static final String MARIO = "mario.rossi@example.com";
    static final String MARIO_PASSWORD = "mario123";

    private TestSupport() {
    }

    /** Starts a fresh game-server stand-in and points the app at it. */
    static GameServer startServer() throws Exception {
        GameServer server = GameServer.start();
        System.setProperty("jalsarex.server", server.url());
        // Clears any session left by an earlier test, so every test begins without a Facebook
        // login.
        Session.setActiveSession(null);
        return server;
    }

    /** Logs in through the app's own login request, which stores the user's data. */
    static void login(String email, String password) {
        // Runs the login request directly on the calling thread; any answer other than 1000 fails
        // the test with the answer it got.
        String code = HttpRequest.LoginTask(email, password, RuntimeEnvironment.getApplication());
        if (!"1000".equals(code)) {
            throw new AssertionError("login answered " + code);
        }
    }

    /** Runs the main looper, letting AsyncTasks finish on their threads, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // The 15-second limit turns a condition that never comes true into a test failure instead
        // of a hang.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs whatever background tasks have posted to the main thread, such as
            // onPostExecute, before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives background threads time to progress between polls instead
                // of spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of every shown TextView (buttons included) under the view, one per line. */
    static String shownText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // EditTexts and Buttons are TextViews too, so typed text and button labels are included;
        // empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
