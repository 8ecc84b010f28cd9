/*
 * Robolectric tests of Home's header, own stats and play panel against the server from ServerTest.
 * Package-visible static helpers do the shared work. home() logs in and starts Home. started()
 * builds Home and keeps its controller so a test can pause and resume it. tap() clicks a view and
 * advances the looper past the menu animation. rows() and rowText() flatten list rows into visible
 * text, so a whole list is compared in one assertion. Facebook tests first call facebookLogin(),
 * which opens a session from a canned account and friends list and logs in on the server.
 */
package com.jalsarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Home: header, own stats and the play panel (matches, search, favourites, Facebook friends). */
@RunWith(RobolectricTestRunner.class)
public class HomePlayTest extends ServerTest {

    /** Logs in with e-mail and password and starts Home, waiting for its match list. */
    static Home home(String email, String password) {
        TestSupport.login(email, password);
        return started();
    }

    /** The controller of the Home last started. */
    static ActivityController<Home> controller;

    static Home started() {
        controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        // Only the match download is waited for; the view queries below assume it has filled the
        // lists.
        TestSupport.waitUntil(() -> home.downloadMatches != null && !home.downloadMatches.isShowing());
        return home;
    }

    /** Taps a view and lets the 200 ms menu animation end. */
    static void tap(Home home, int id) {
        home.findViewById(id).performClick();
        // 300 ms of looper time covers the 200 ms animation with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Waits until no progress dialog is showing. */
    static void settle() {
        // instanceof is false for a missing dialog, so this also passes when no dialog was ever
        // shown.
        TestSupport.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The row view the list's adapter builds for a position. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new view on each call, separate from the
        // one laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of a row's visible views, space-separated. */
    static String rowText(ListView list, int position) {
        return text(row(list, position)).trim();
    }

    private static String text(View view) {
        // Invisible and gone views add nothing, so the text matches what a user sees.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            // Each non-empty text ends with one space. For views reading "a" and "b" this gives "a
            // b ", and rowText trims the trailing space.
            return t.length() > 0 ? t + " " : "";
        }
        String out = "";
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in layout order, so the words follow the row's view
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out += text(((ViewGroup) view).getChildAt(i));
            }
        }
        return out;
    }

    /** Opens the play panel's search, types the text and waits for the results. */
    static ListView search(Home home, String text) {
        tap(home, R.id.homePlayButton);
        home.findViewById(R.id.playSearch).performClick();
        ListView results = home.findViewById(R.id.searchList);
        ((TextView) home.findViewById(R.id.playFavSearch)).setText(text);
        TestSupport.waitUntil(() -> results.getAdapter() != null);
        return results;
    }

    /**
     * Each row ends with a newline, including the last, so expected strings end in \n.
     */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(rowText(list, i)).append('\n');
        }
        return out.toString();
    }

    private static int drawableOf(Home home, int id) {
        // Returns the resource id the image's drawable was made from, which tests compare with
        // R.drawable values.
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Signs giulia in through Facebook, with Facebook friends luca (a player) and a non-player. */
    static void facebookLogin() {
        String me = "{\"id\":\"100000000000302\",\"email\":\"giulia.bianchi@example.com\","
                + "\"first_name\":\"Giulia\",\"last_name\":\"Bianchi\",\"gender\":\"female\",\"locale\":\"it_IT\"}";
        String friends = "[{\"id\":\"100000000000303\",\"name\":\"Luca Verdi\"},"
                + "{\"id\":\"100000000000304\",\"name\":\"Anna Neri\"},"
                + "{\"id\":\"100000000000999\",\"name\":\"Piero Nongioca\"}]";
        // A bare Activity is enough to host the login result handed to the session.
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        // The login result goes straight to the active session, skipping the button flow. The
        // friends JSON holds two players and one id that has no player.
        Session.getActiveSession().onActivityResult(start, LoginActivity.REQUEST_CODE, Activity.RESULT_OK,
                LoginActivity.newResultIntent(me, friends));
        // The server login through the opened session must succeed before any Home is started.
        assertEquals("1000", HttpRequest.FBLogin(RuntimeEnvironment.getApplication(), Session.getActiveSession()));
    }

    @Test
    public void headerShowsNameScoreLevelContestAndPicture() {
        Home home = home(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        assertEquals("mario", ((TextView) home.findViewById(R.id.homeUser)).getText().toString());
        assertEquals("mario", ((TextView) home.findViewById(R.id.welcomeUsername)).getText().toString());
        assertEquals("420", ((TextView) home.findViewById(R.id.homeScore)).getText().toString());
        assertEquals("Partecipi al contest", ((TextView) home.findViewById(R.id.statusText)).getText().toString());
        // 420 points gives a quarter of the bar and the first badge.
        assertEquals(25, ((ProgressBar) home.findViewById(R.id.userProgress)).getProgress());
        assertEquals(R.drawable.principiante_orange, drawableOf(home, R.id.userProgress1));
        assertEquals(R.drawable.male, drawableOf(home, R.id.homeUserImage));

        // giulia: 780 points is level 1 (two badges, half the bar), female picture
        home = home("giulia.bianchi@example.com", "giulia123");
        assertEquals("780", ((TextView) home.findViewById(R.id.homeScore)).getText().toString());
        assertEquals(50, ((ProgressBar) home.findViewById(R.id.userProgress)).getProgress());
        assertEquals(R.drawable.intermedio_orange, drawableOf(home, R.id.userProgress2));
        assertEquals(R.drawable.female, drawableOf(home, R.id.homeUserImage));

        // no stored sex: the default picture, here and in the own stats; no contest flag: not
        // taking part; a level stored as "null": the first badge and a quarter of the bar
        Utility.setUserData(home, "sex", (String) null);
        Utility.setUserData(home, "user_partecipate", (String) null);
        Utility.setUserData(home, "user_level", "null");
        home = started();
        assertEquals(R.drawable.com_facebook_profile_default_icon, drawableOf(home, R.id.homeUserImage));
        assertEquals("Non partecipi al contest", ((TextView) home.findViewById(R.id.statusText)).getText().toString());
        assertEquals(25, ((ProgressBar) home.findViewById(R.id.userProgress)).getProgress());
        assertEquals(R.drawable.principiante_orange, drawableOf(home, R.id.userProgress1));
        // The own stats panel uses the same stored sex, so it also falls back to the default
        // picture.
        tap(home, R.id.homeUserImage);
        settle();
        assertEquals(R.drawable.com_facebook_profile_default_icon, drawableOf(home, R.id.statsUserImage));

        // a Facebook login shows (and stores for the other panels) the Facebook picture
        facebookLogin();
        home = started();
        // Only the stored URL is checked; other panels read their picture from this key.
        assertEquals("https://graph.facebook.com/100000000000302/picture?width=200&height=200",
                Utility.getUserData(home, "user_image_url"));
    }

    @Test
    public void userImageOpensOwnStats() {
        Home home = home(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        tap(home, R.id.homeUserImage);
        // Stats load behind a progress dialog, so values are read only once it is gone.
        settle();
        String shown = TestSupport.shownText(home.findViewById(R.id.homeViewContainer));
        assertEquals("mario", ((TextView) home.findViewById(R.id.statsUserName)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.statsWon)).getText().toString());
        assertEquals("0", ((TextView) home.findViewById(R.id.statsLost)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.statsPlayed)).getText().toString());
        assertEquals(R.drawable.male, shadowOf(((ImageView) home.findViewById(R.id.statsUserImage))
                .getDrawable()).getCreatedFromResId());
        // The score has no view checked by id here, so the panel's shown text is searched and also
        // passed as the failure message.
        assertTrue(shown, shown.contains("420"));
    }

    @Test
    public void matchListStartsAndViewsMatchesAndRandomOpponentOpensGame() {
        Home home = home(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        tap(home, R.id.homePlayButton);
        ListView matches = home.findViewById(R.id.playMatchList);
        assertEquals("In attesa dell'avversario\nmarco Marco Blu ITIS Galileo Galilei Guarda\n"
                + "Test in sospeso\nVerifica di Storia Antica prof.ferri Liceo Classico Virgilio Inizia\n"
                + "Sfide in sospeso\ngiulia Giulia Bianchi Liceo Classico Virgilio Inizia\n"
                + "giulia Giulia Bianchi Liceo Classico Virgilio Inizia\n"
                + "Test completati\nVerifica di Biologia prof.ferri Liceo Classico Virgilio Guarda\n"
                + "Sfide completate\ngiulia Giulia Bianchi Liceo Classico Virgilio Guarda\n", rows(matches));

        // "Inizia" on the challenge 802 (Biologia) starts it in Game
        row(matches, 6).findViewById(R.id.itemButton).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Game.class.getName(), started.getComponent().getClassName());
        assertEquals("802", started.getStringExtra("match_id"));
        assertEquals("Biologia", started.getStringExtra("match_category"));

        // "Guarda" on the finished 801 shows it, won by mario
        row(matches, 10).findViewById(R.id.itemButton).performClick();
        started = shadowOf(home).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("view_match", false));
        // The match data describes the finished match, with the opponent as you_id.
        Bundle data = started.getBundleExtra("match_data");
        assertEquals("302", data.getString("you_id"));
        assertEquals("4", data.getString("me_exact"));

        // the random opponent (sara is waiting) starts the match in Game
        home.findViewById(R.id.playRandomOpponent).performClick();
        settle();
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(Game.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("MATCH_CHALLENGE", false));
        @SuppressWarnings("unchecked")
        ArrayList<Map<String, String>> match = (ArrayList<Map<String, String>>) started.getSerializableExtra("MATCH_DATA");
        // The server's answer list is passed to Game as a serializable extra, and its first map
        // carries the code the test expects.
        assertEquals("1000", match.get(0).get("code"));

        // back from Game the list is fetched again: the new match with sara is to be played
        controller.pause().resume();
        TestSupport.waitUntil(() -> !home.downloadMatches.isShowing());
        assertTrue(rows(matches), rows(matches).contains("Sfide in sospeso\nsara Sara Gialli"));

        // nobody is waiting any more: mario waits, and the screen says the challenge was not sent
        home.findViewById(R.id.playRandomOpponent).performClick();
        settle();
        assertEquals("Errore: impossibile inviare la sfida. Riprova.", ShadowToast.getTextOfLatestToast());
        // After the failed request no Game activity is queued.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void searchByTextNarrowedByProvinceCommuneSchool() {
        Home home = home(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        ListView results = search(home, "ar");
        String all = rows(results);
        assertTrue(all, all.contains("marco") && all.contains("sara"));

        home.findViewById(R.id.searchFilter).performClick();
        settle();
        // The filter reuses the results list for the province, commune and school levels. Each
        // level loads behind a progress dialog, hence settle() between taps.
        results.performItemClick(null, 0, 0); // province Roma
        settle();
        results.performItemClick(null, 0, 0); // commune Roma
        settle();
        assertEquals("Liceo Classico Virgilio\nITIS Galileo Galilei\n", rows(results));
        ListAdapter schools = results.getAdapter();
        results.performItemClick(null, 1, 0); // ITIS Galileo Galilei
        // The school list already has an adapter, so the wait is for a different adapter instance,
        // which the filtered results bring.
        TestSupport.waitUntil(() -> results.getAdapter() != schools);
        assertEquals("Filtro: ITIS Galileo Galilei",
                ((TextView) home.findViewById(R.id.searchFilterResult)).getText().toString());
        String filtered = rows(results);
        assertTrue(filtered, filtered.contains("marco") && !filtered.contains("sara"));
    }

    @Test
    public void favouritesToggleRemovesAndAddsFavourite() {
        Home home = home(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        tap(home, R.id.homePlayButton);
        home.findViewById(R.id.playFavourites).performClick();
        ListView favs = home.findViewById(R.id.playFavsList);
        TestSupport.waitUntil(() -> favs.getAdapter() != null);
        assertEquals("giulia Giulia Bianchi Preferito Sfida\n", rows(favs));
        View giulia = row(favs, 0);
        ToggleButton star = giulia.findViewById(R.id.itemFavourite);
        assertTrue(star.isChecked());

        // Each toggle reloads the favourites with a new adapter, so a change of adapter identity
        // marks the end of the reload.
        ListAdapter before = favs.getAdapter();
        star.performClick(); // RemoveFav
        TestSupport.waitUntil(() -> favs.getAdapter() != before);
        assertEquals(0, favs.getAdapter().getCount());
        assertTrue(HttpRequest.GetFavs("301", home).isEmpty());

        ListAdapter empty = favs.getAdapter();
        // star belongs to the row built before the reload, and clicking it again still sends the
        // add request.
        star.performClick(); // AddFav
        TestSupport.waitUntil(() -> favs.getAdapter() != empty);
        assertEquals("giulia Giulia Bianchi Preferito Sfida\n", rows(favs));

        giulia.findViewById(R.id.itemButton).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Challenge.class.getName(), started.getComponent().getClassName());
        assertEquals("302", started.getStringExtra("target_id"));
    }

    @Test
    public void searchRowReusedWhileScrollingChangesNoFavourite() {
        Home home = home(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        ListView results = search(home, "a");
        assertEquals("giulia Giulia Bianchi Preferito Sfida\nsara Sara Gialli + Preferiti Sfida\n"
                + "marco Marco Blu + Preferiti Sfida\nprof.ferri Laura Ferri + Preferiti Sfida\n", rows(results));
        // the list recycles sara's row (star off) for giulia (a favourite, star on)
        View recycled = row(results, 1);
        // Passing the second row's view as convertView reuses it for position 0; the star must be
        // set from the first row's own data, not left over from the reused view.
        View giulia = results.getAdapter().getView(0, recycled, results);
        assertTrue(((ToggleButton) giulia.findViewById(R.id.itemFavourite)).isChecked());
        // and giulia's row (star on) for marco (star off)
        View marco = results.getAdapter().getView(2, giulia, results);
        assertFalse(((ToggleButton) marco.findViewById(R.id.itemFavourite)).isChecked());
        // Running posted work before counting shows that rebinding the stars sent no add or remove
        // request: the favourites still number one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, HttpRequest.GetFavs("301", home).size());
    }

    @Test
    public void aFailedFacebookFriendsLoadIsSentAgainOnlyOnce() {
        facebookLogin();
        // With the token cleared, the friends request fails.
        Session.getActiveSession().closeAndClearTokenInformation(); // me/friends answers an error
        Home home = started();
        List<Runnable> work = new ArrayList<>();
        // AsyncTasks now queue into work instead of running, so the test decides when each one
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        tap(home, R.id.homePlayButton);
        // Each round runs the queued tasks and then the main looper, which may queue retries. A
        // retry loop that never stops would leave work non-empty after five rounds and fail below.
        for (int round = 0; round < 5 && !work.isEmpty(); round++) {
            List<Runnable> now = new ArrayList<>(work);
            work.clear();
            now.forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("still sending", work.isEmpty());
        // The failed load never sets an adapter on the friends list.
        assertEquals(null, ((ListView) home.findViewById(R.id.playFacebookList)).getAdapter());
    }

    @Test
    public void facebookFriendsChallengeInviteAndFavourite() {
        facebookLogin();
        // The favourite is added before Home starts, so the friends list shows the first friend's
        // star on.
        assertEquals("1040", HttpRequest.AddFav("302", "303", RuntimeEnvironment.getApplication())); // luca
        Home home = started();
        tap(home, R.id.homePlayButton);
        home.findViewById(R.id.playFacebook).performClick();
        ListView friends = home.findViewById(R.id.playFacebookList);
        TestSupport.waitUntil(() -> friends.getAdapter() != null);
        assertEquals("luca Luca Verdi Preferito Sfida\nanna Anna Neri + Preferiti Sfida\nPiero Nongioca Invita\n",
                rows(friends));

        View luca = row(friends, 0);
        luca.findViewById(R.id.itemButton).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Challenge.class.getName(), started.getComponent().getClassName());
        assertEquals("303", started.getStringExtra("target_id"));
        assertEquals("100000000000303", started.getStringExtra("target_fb"));

        // luca's row (star on) reused while scrolling for anna shows her own star
        View anna = friends.getAdapter().getView(1, luca, friends);
        ToggleButton star = anna.findViewById(R.id.itemFavourite);
        assertFalse(star.isChecked());
        star.performClick(); // AddFav
        assertTrue(star.isChecked());
        // Favourites of user 302 in the order the server lists them, with 304 added by the click
        // above.
        assertEquals("301 303 304", HttpRequest.GetFavs("302", home).stream().map(f -> f.get("user_id"))
                .collect(Collectors.joining(" ")));
        // anna's row reused for Piero (not a player) opens no profile from its image
        assertFalse(friends.getAdapter().getView(2, anna, friends).findViewById(R.id.itemImage).performClick());

        row(friends, 2).findViewById(R.id.itemButton).performClick();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite.isShowing());
        // The invite dialog shows the friend's Facebook id as its recipient.
        assertTrue(TestSupport.shownText(invite.getWindow().getDecorView()).contains("to: 100000000000999"));
    }
}
