package com.jalsarex.app;

import android.app.Activity;
import android.content.Intent;

import com.jalsarex.stubserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app as its host does (the application class and the
 * launcher activity from the manifest) under Robolectric, against the game-server stand-in, and
 * prints what the opened screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        GameServer server = TestSupport.startServer();
        // Going through the launch intent picks up whatever activity the manifest marks as
        // launcher, so this keeps working when that activity changes.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and the first layout, with the
        // launch intent as its intent.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.waitUntil(() -> true);
        System.out.println("== " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + " started " + launcher.getSimpleName() + " (game server stand-in at " + server.url() + ")");
        // The output is the screen's visible text, taken from the whole decor view, as
        // TestSupport.shownText renders it.
        System.out.print(TestSupport.shownText(activity.getWindow().getDecorView()));
        server.stop();
    }
}
