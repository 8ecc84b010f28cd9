/*
 * Builds Home under Robolectric at SDK 35 after TestSupport has logged in, and checks what happens
 * at start: the update check that can show a blocking banner dialog, the screen wake lock, the
 * username prompt on a first Facebook login, and the ad dialog opened by an ALERT extra. The
 * static home helper builds and sets up the activity, then waits until its login and
 * match-download progress dialogs have closed; PushTest reuses it and shown. Because several
 * dialogs can be listed at once, shown picks a dialog by a view it contains. tearDown advances the
 * main looper by two seconds after every test.
 */
package com.jalsarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;

import io.paperdb.Paper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** How Home starts: version check, first Facebook login, ALERT (jobs 16, 19, 20; QUEUE_* in PushTest). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeStartupTest extends ServerTest {

    @After
    public void tearDown() {
        // running animators left at the end would keep the next test's from starting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void anAvailableUpdateShowsTheBlockingDialogWhoseCloseEndsTheTask() {
        // The server is set to report an update carrying this banner URL and a store link.
        String banner = server.url() + "/banner/update.png";
        server.setUpdate(true, banner, "market://details?id=com.jalsarex.app");
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        Home home = home(null);
        // The blocking dialog is recognised by its close button.
        Dialog blocked = shown(R.id.close_BTN);
        assertNotNull("no blocking dialog", blocked);
        // Home stores the banner URL it received through Paper under BANNER_URL; the empty default
        // would make this check fail if nothing was stored.
        assertEquals(banner, Paper.book().read("BANNER_URL", ""));
        // the banner load ends (here in the fallback picture) and its spinner goes; Picasso's
        // dispatcher batches its answers on the clock
        TestSupport.waitUntil(() -> {
            // The main looper clock is advanced in 100 ms steps, and waitUntil repeats this until
            // Home's progress dialog closes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !home.progressDialog.isShowing();
        });
        // Tapping the banner starts an activity whose data is the store link from the server.
        blocked.findViewById(R.id.bannerImage_IV).performClick();
        assertEquals("market://details?id=com.jalsarex.app",
                shadowOf(home).getNextStartedActivity().getDataString());
        // Closing the blocking dialog finishes Home, so the app cannot be used past the update
        // notice.
        blocked.findViewById(R.id.close_BTN).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void anUpdateWithoutABannerShowsTheFallbackBanner() {
        // An empty banner URL with an update still pending.
        server.setUpdate(true, "", "market://details?id=com.jalsarex.app");
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        Home home = home(null);
        Dialog blocked = shown(R.id.close_BTN);
        assertNotNull("no blocking dialog", blocked);
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !home.progressDialog.isShowing();
        });
        // getCreatedFromResId proves the image came from the bundled fallback drawable, not from a
        // download.
        assertEquals(R.drawable.dummy_redirection_banner, shadowOf(((ImageView) blocked
                .findViewById(R.id.bannerImage_IV)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void leavingHomeReleasesItsScreenWakeLock() {
        // HomePlayTest.home keeps its activity controller in HomePlayTest.controller, which is
        // needed below to drive the lifecycle.
        Home home = HomePlayTest.home(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        TestSupport.waitUntil(() -> !home.loginProgress.isShowing());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Pausing, stopping and destroying Home must release the wake lock taken at start.
        HomePlayTest.controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void noUpdateShowsNoBlockingDialog() {
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        home(null);
        // With no update reported, no dialog holding a close button is showing.
        assertTrue(shown(R.id.close_BTN) == null);
        // an error reply without the payload (here a 404's "{}") blocks nothing
        System.setProperty("jalsarex.server", server.url() + "/missing");
        assertFalse(HttpRequest.checkGameStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void firstFacebookLoginAsksForAUsernameUntilOneIsAccepted() {
        Home home = paoloFirstFacebookLogin();
        // The username prompt is recognised by its input field.
        Dialog ask = shown(R.id.flUsername);
        assertNotNull("no username dialog", ask);
        EditText name = (EditText) ask.findViewById(R.id.flUsername);

        // An empty name is rejected with a toast and is not sent to the server.
        name.setText("");
        ask.findViewById(R.id.ok).performClick();
        TestSupport.waitUntil(() -> "Username vuoto. Riprova.".equals(ShadowToast.getTextOfLatestToast()));
        // A name already taken is rejected by the server, and the dialog stays open for another
        // try.
        name.setText("mario");
        ask.findViewById(R.id.ok).performClick();
        TestSupport.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("in uso"));
        assertTrue(ask.isShowing());

        // An accepted name closes the dialog, is saved in the user data and is shown in Home's
        // header.
        name.setText("paolo");
        ask.findViewById(R.id.ok).performClick();
        TestSupport.waitUntil(() -> !ask.isShowing());
        assertEquals("paolo", Utility.getUserData(home, "username"));
        assertEquals("paolo", ((TextView) home.findViewById(R.id.homeUser)).getText().toString());
    }

    @Test
    public void leavingTheUsernameDialogSignsOutBackToStart() {
        Home home = paoloFirstFacebookLogin();
        // Leaving the prompt closes the Facebook session, starts Start and finishes Home.
        shown(R.id.flUsername).findViewById(R.id.back).performClick();
        assertFalse(Session.getActiveSession().isOpened());
        assertEquals(Start.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void startedWithAlertShowsTheAdUntilClosed() {
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        // ALERT asks Home to show the ad dialog at start, with the description and image extras as
        // its content.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class)
                .putExtra("ALERT", true).putExtra("description", "Nuovo torneo di primavera")
                .putExtra("image", server.url() + "/ads/torneo.png");
        home(intent);
        Dialog ad = shown(R.id.adsClose);
        assertNotNull("no ad dialog", ad);
        assertEquals("Nuovo torneo di primavera",
                ((TextView) ad.findViewById(R.id.adsDescription)).getText().toString());
        ad.findViewById(R.id.adsClose).performClick();
        assertFalse(ad.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /** Home once its version check and match list have loaded. */
    static Home home(Intent intent) {
        // setup takes the activity through create, start, resume and becoming visible, with or
        // without the given intent.
        Home home = (intent == null ? Robolectric.buildActivity(Home.class)
                : Robolectric.buildActivity(Home.class, intent)).setup().get();
        // Both progress dialogs are checked for null first, because Home assigns them only once
        // its loads begin.
        TestSupport.waitUntil(() -> home.loginProgress != null && !home.loginProgress.isShowing()
                && home.downloadMatches != null && !home.downloadMatches.isShowing());
        return home;
    }

    /** Paolo (no username yet) signs in with Facebook as Start does, then Home opens. */
    private static Home paoloFirstFacebookLogin() {
        Session session = Session.getActiveSession();
        // Feeds a successful login result with this profile JSON into the active Facebook session,
        // as the login activity would return it.
        session.onActivityResult(null, LoginActivity.REQUEST_CODE, Activity.RESULT_OK, LoginActivity.newResultIntent(
                "{\"id\":\"100000000000305\",\"email\":\"paolo.gallo@example.com\",\"first_name\":\"Paolo\","
                        + "\"last_name\":\"Gallo\",\"gender\":\"male\",\"locale\":\"it_IT\"}", "[]"));
        // FBLogin must return 1000, and the session must be open, before Home starts.
        assertEquals("1000", HttpRequest.FBLogin(RuntimeEnvironment.getApplication(), session));
        assertTrue(session.isOpened());
        return home(null);
    }

    /** The shown dialog holding the view with that id, or null. */
    static Dialog shown(int viewId) {
        // Only dialogs still showing count, so one that is dismissed but still listed is not
        // returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }
}
