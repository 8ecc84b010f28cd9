/*
 * Robolectric tests that drive Home's menu panels against the server that ServerTest provides,
 * each test starting from a fresh login in setUp. The private helpers do the shared waiting.
 * home() blocks until both startup progress dialogs are gone. open() advances the main looper
 * until the slide-out animation has inflated a panel into viewContainer. pick() waits for a named
 * row in the school drill-down list and taps it. Tests then check views, stored user data and
 * preferences, started intents, and what the server reports back through direct HttpRequest calls.
 */
package com.jalsarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.facebook.LoginActivity;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;
import com.melritor.app.list.AchiviementItem;
import com.melritor.app.list.ExtraItem;
import com.melritor.app.list.SchoolItem;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home's menu panels: achievements, options, extra, tutorial and the back key (jobs 9-11, 14, 15). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeMenuTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        // Every test begins logged in as the same player, so Home is built with that player's
        // stored user data.
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
    }

    @After
    public void tearDown() {
        // running animators left at the end would keep the next test's from starting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void achievementsPanelShowsTheServersAchievements() {
        // Marking the tutorial done on the server before Home loads is what makes the last
        // achievement a reached one for the image check below.
        assertEquals("1000", HttpRequest.SetTutorialDone("301", RuntimeEnvironment.getApplication()));
        Home home = home();
        open(home, home.achiviementsButton);
        ListView list = (ListView) home.findViewById(R.id.achList);
        // The adapter is set only when the achievements arrive, so counting rows before this would
        // read nothing.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Prima partita", ((AchiviementItem) list.getAdapter().getItem(0)).firstLine);
        assertEquals("Studente modello", ((AchiviementItem) list.getAdapter().getItem(2)).firstLine);
        // the reached one loads its own picture in place of the medal its score of 5 would pick
        ImageView image = list.getAdapter().getView(2, null, list).findViewById(R.id.itemImage);
        // A null drawable also passes, so this fails only when the reached row shows the grey
        // medal resource.
        assertTrue(image.getDrawable() == null
                || shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.medal_grey);
    }

    @Test
    public void soundAndNotesTogglesAreStoredWhereGameReadsThem() {
        Home home = home();
        open(home, home.optionsButton);
        ToggleButton sound = (ToggleButton) home.findViewById(R.id.optionSoundToggle);
        ToggleButton notes = (ToggleButton) home.findViewById(R.id.optionNotesToggle);
        // Both toggles start checked, so one click each turns both off.
        assertTrue(sound.isChecked() && notes.isChecked());
        sound.performClick();
        notes.performClick();
        // The default of true in each getBoolean means a missing key would fail as well: the keys
        // must exist and hold false.
        SharedPreferences gamePrefs = home.getSharedPreferences("com.jalsarex.app", Activity.MODE_PRIVATE);
        assertFalse(gamePrefs.getBoolean("OPTION_SOUND", true));
        assertFalse(gamePrefs.getBoolean("OPTION_NOTES", true));
    }

    @Test
    public void optionsSaveNameSexAndSchoolThroughProvinceAndCommune() {
        Home home = home();
        open(home, home.optionsButton);
        ((EditText) home.findViewById(R.id.optionsName)).setText("Mario Bianchi");
        ((Spinner) home.findViewById(R.id.optionsSex)).setSelection(2);
        ListView list = (ListView) home.findViewById(R.id.schoolList);
        // Save first runs the school picker. The same list shows provinces, then communes, then
        // schools, and each tap loads the next level into it.
        home.findViewById(R.id.optionsSave).performClick();
        // The name appears at both the province and the commune level, so it is picked twice. The
        // ids in the trailing comments are the ones asserted as stored below.
        pick(list, "Roma");     // province 21
        pick(list, "Roma");     // commune 41
        pick(list, "ITIS Galileo Galilei");
        // The toast is the only sign that saving has finished, so stored data is read only after
        // it appears.
        TestSupport.waitUntil(() -> "Dati salvati.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("52", Utility.getUserData(home, "school"));
        assertEquals("ITIS Galileo Galilei", Utility.getUserData(home, "school_name"));
        assertEquals("41", Utility.getUserData(home, "common_residence"));
        assertEquals("21", Utility.getUserData(home, "province"));
        assertEquals("f", Utility.getUserData(home, "sex"));
        // the server took the name, the sex and the school
        assertEquals("1000", HttpRequest.LoginTask(TestSupport.MARIO, TestSupport.MARIO_PASSWORD, home));
        assertEquals("Mario Bianchi", Utility.getUserData(home, "name"));
        assertEquals("52", Utility.getUserData(home, "school"));
        assertEquals("f", Utility.getUserData(home, "sex"));
    }

    @Test
    public void aCommuneWithoutSchoolsOffersToSuggestOne() {
        // a player with no school (nor its province and commune) and no sex stored
        for (String key : new String[] {"province_name", "common_name", "school_name", "sex"}) {
            // The cast selects the String overload of setUserData for the null value.
            Utility.setUserData(RuntimeEnvironment.getApplication(), key, (String) null);
        }
        Home home = home();
        open(home, home.optionsButton);
        ListView list = (ListView) home.findViewById(R.id.schoolList);
        home.findViewById(R.id.optionsSave).performClick();
        pick(list, "Roma");
        pick(list, "Fiumicino");   // commune 42: no schools
        // The wait checks both the single row and its text, so it cannot pass early on the
        // previous level's list.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && ((SchoolItem) list.getAdapter().getItem(0)).getName().startsWith("Non trovi"));
        // Tapping the prompt row opens the suggestion dialog, which is then fetched as the latest
        // dialog.
        list.performItemClick(null, 0, 0);
        Dialog suggest = ShadowDialog.getLatestDialog();
        ((EditText) suggest.findViewById(R.id.school_text)).setText("Liceo Leonardo da Vinci");
        suggest.findViewById(R.id.ok).performClick();
        TestSupport.waitUntil(() -> "Suggerimento inviato con successo!".equals(ShadowToast.getTextOfLatestToast()));
        // The server records each suggestion as commune id and name; the whole list's string form
        // proves exactly one was sent.
        assertEquals("[42|Liceo Leonardo da Vinci]", server.schoolSuggestions().toString());
        assertFalse(suggest.isShowing());
    }

    @Test
    public void logoutClearsTheDataAndGoesBackToStart() {
        // Start keeps the typed credentials to log in again on its next start
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalsarex.app", 0).edit()
                .putString("LOGIN_USERNAME", TestSupport.MARIO).putString("LOGIN_PASSWORD", TestSupport.MARIO_PASSWORD).commit();
        Home home = home();
        open(home, home.optionsButton);
        home.findViewById(R.id.optionLogout).performClick();
        // Logout must start Start, finish Home, and clear both the user data and the saved login.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Start.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(Utility.getUserData(home, "user_id"));
        assertFalse(home.getSharedPreferences("com.jalsarex.app", 0).contains("LOGIN_USERNAME"));
    }

    @Test
    public void facebookAssociationFromTheOptionsLoginButton() {
        // Start stores the typed credentials after a login; the association sends them
        Utility.setUserData(RuntimeEnvironment.getApplication(), "USER_EMAIL", TestSupport.MARIO);
        Utility.setUserData(RuntimeEnvironment.getApplication(), "USER_PASSWORD", TestSupport.MARIO_PASSWORD);
        Home home = home();
        open(home, home.optionsButton);
        View button = home.findViewById(R.id.authButton);

        // a Facebook account with another e-mail is refused and the session closed
        signIn(home, button, "{\"id\":\"100000000000399\",\"email\":\"other@example.com\"}");
        TestSupport.waitUntil(() -> "Different Email is registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(com.facebook.Session.getActiveSession().isOpened());
        assertEquals(View.VISIBLE, button.getVisibility());

        // an id that is giulia's: refused, the session closed, the button hidden all the same
        signIn(home, button, "{\"id\":\"100000000000302\",\"email\":\"" + TestSupport.MARIO + "\"}");
        TestSupport.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("id facebook"));
        assertFalse(com.facebook.Session.getActiveSession().isOpened());
        // Unlike the e-mail case, this refusal hides the button. The next block shows that only a
        // rebuilt panel shows it again.
        assertEquals(View.GONE, button.getVisibility());

        // reopened, the panel offers the button again (no Facebook id stored)
        home.findViewById(R.id.homeInflateClose).performClick();
        open(home, home.optionsButton);
        View again = home.findViewById(R.id.authButton);
        assertEquals(View.VISIBLE, again.getVisibility());
        signIn(home, again, "{\"id\":\"100000000000301\",\"email\":\"" + TestSupport.MARIO + "\"}");
        TestSupport.waitUntil(() -> again.getVisibility() == View.GONE);
        assertTrue(com.facebook.Session.getActiveSession().isOpened());
        // the server linked the id: it now logs mario in through Facebook
        assertEquals("1000", HttpRequest.FBLogin(home, com.facebook.Session.getActiveSession()));
        assertEquals("301", Utility.getUserData(home, "user_id"));
    }

    @Test
    public void extraGroupsOpenTheirItemsAndAnItemOpensItsLink() {
        Home home = home();
        open(home, home.extraButton);
        ListView list = (ListView) home.findViewById(R.id.extraList);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        // The top level lists groups. Tapping a group replaces the list's contents with that
        // group's items, which also number two here.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Video lezioni", ((ExtraItem) list.getAdapter().getItem(0)).firstLine);
        list.performItemClick(null, 0, 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("La cellula", ((ExtraItem) list.getAdapter().getItem(1)).firstLine);
        // Tapping an item opens its link with ACTION_VIEW instead of changing the list.
        list.performItemClick(null, 1, 1);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://video.quiz-backend.example/cellula", browser.getDataString());
        // in the items, the close button goes back to the groups
        home.findViewById(R.id.homeInflateClose).performClick();
        // Groups and items both have two rows, so the second group's title is what tells the group
        // list has come back.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2
                && "Libri consigliati".equals(((ExtraItem) list.getAdapter().getItem(1)).firstLine));

        // with no extras left on the server, the list's placeholder row opens nothing
        list.performItemClick(null, 0, 0);
        server.clearExtras();
        home.findViewById(R.id.homeInflateClose).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1
                && "Nessun dato disponibile.".equals(((ExtraItem) list.getAdapter().getItem(0)).firstLine));
        // The placeholder row neither opens a level nor starts an activity, so the count stays at
        // one and no intent is queued.
        list.performItemClick(null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void tutorialButtonMarksTheTutorialDoneAndOpensItsLink() {
        Home home = home();
        home.findViewById(R.id.tutorialButton).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The opened link is exactly the stored user_tutorial value.
        assertEquals(Utility.getUserData(home, "user_tutorial"), browser.getDataString());
        assertTrue(browser.getDataString().startsWith("http"));
        // Index 2 of the achievements is the tutorial one; its scored value of "1" shows that the
        // click reported it to the server.
        Map<String, String> tutorial = HttpRequest.GetAchiviements("301", home).get(2);
        assertEquals("1", tutorial.get("scored"));
    }

    @Test
    public void backClosesAPanelElseAsksBeforeLeaving() {
        Home home = home();
        open(home, home.extraButton);
        TestSupport.waitUntil(() -> ((ListView) home.findViewById(R.id.extraList)).getAdapter() != null);
        // With a panel open, back only closes it: the container is emptied, the main menu is shown
        // again and the menu button is re-enabled.
        home.onBackPressed();
        assertEquals(0, home.viewContainer.getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeMenuC).getVisibility());
        assertTrue(home.extraButton.isEnabled());

        // With no panel open, back asks for confirmation. Cancel keeps Home running; ok finishes
        // it.
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.cancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        // The dialog is fetched again, so this presses ok on the dialog the third back opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(home.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Home as the logged-in user reaches it, once the version check and the matches are loaded. */
    private static Home home() {
        // setup() runs the activity through create, start and resume.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Both fields are checked for null before isShowing, so the wait also covers the time
        // before Home has created them.
        TestSupport.waitUntil(() -> home.loginProgress != null && !home.loginProgress.isShowing()
                && home.downloadMatches != null && !home.downloadMatches.isShowing());
        return home;
    }

    /** Taps a menu button and lets its slide-out animation end, which inflates the panel. */
    private static void open(Home home, Button button) {
        button.performClick();
        // At most 100 steps of 100 ms, that is ten seconds of looper time. It stops as soon as a
        // child is inflated, and it returns without failing if none appears, leaving the caller's
        // assertions to catch it.
        for (int i = 0; i < 100 && home.viewContainer.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for the row with that name in the drill-down list and taps it. */
    private static void pick(ListView list, String name) {
        // A one-element array holds the index, because the lambda can only capture effectively
        // final locals.
        int[] row = {-1};
        TestSupport.waitUntil(() -> {
            // Since && binds tighter than ||, this skips while there is no adapter or while a
            // progress dialog is showing, when the list may still hold the previous level.
            if (list.getAdapter() == null || ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && ShadowDialog.getLatestDialog().isShowing()) {
                return false;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (name.equals(((SchoolItem) list.getAdapter().getItem(i)).getName())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.performItemClick(null, row[0], row[0]);
    }

    /** Taps the Facebook button and answers the sign-in screen with that Graph "me" account. */
    private static void signIn(Home home, View button, String meJson) {
        button.performClick();
        // The button starts LoginActivity for a result, and the test checks that target before
        // answering it.
        Intent signIn = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        // The result goes back as RESULT_OK with the given "me" JSON and no friends list.
        shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, LoginActivity.newResultIntent(meJson, null));
    }
}
