package com.jalsarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.jalsarex.app.utils.HttpRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        // The sounds are there, as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
    }

    private void freshServer() throws Exception {
        server.stop();
        startServer();
        setUp();
    }

    // ---------------------------------------------------------------- helpers

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Advances the clock in 50 ms steps until the condition holds (at most 60 s). */
    private static void advanceUntil(BooleanSupplier condition) {
        // 1200 steps of 50 ms each give the 60 s limit.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            advance(50);
        }
        assertTrue("clock ran out", condition.getAsBoolean());
    }

    /** Game started as the match list's "Inizia" starts it, loaded until Play shows. */
    private static ActivityController<Game> startMatch(String id, String category, String target) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class)
                .putExtra("match_id", id).putExtra("match_category", category).putExtra("match_target_name", target);
        // A dialog that appears while loading also ends the wait, as happens with the website-only
        // alert.
        Dialog before = ShadowDialog.getLatestDialog();
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
        Button play = controller.get().findViewById(R.id.gamePlayButton);
        TestSupport.waitUntil(() -> play.isShown() || controller.get().isFinishing()
                || ShadowDialog.getLatestDialog() != before);
        return controller;
    }

    private static void play(Game g) {
        Button play = g.findViewById(R.id.gamePlayButton);
        assertTrue(play.isShown());
        play.performClick();
        // The flipper's child 0 is the pre-game page, child 1 the questions and child 2 the
        // result.
        assertEquals(1, g.vf.getDisplayedChild());
    }

    /** Waits until question n's answers are enabled and its clock runs. */
    private static void awaitAnswers(Game g, int n) {
        // Checking the question number as well keeps the wait from passing on the previous
        // question's keys.
        advanceUntil(() -> g.currentQuestion == n && g.a_1.isEnabled() && g.a_2.isEnabled());
    }

    private static void press(Button key) {
        assertTrue(key.isShown() && key.isEnabled());
        key.performClick();
    }

    private static int exact(Game g) {
        // exact is the 1-based number of the right answer, taken from the current question's data.
        return Integer.parseInt(g.match_data.get(g.currentQuestion).get("exact"));
    }

    private static Button answer(Game g, int k) {
        return new Button[]{g.answer1, g.answer2, g.answer3, g.answer4, g.answer5}[k - 1];
    }

    /** Plays every question: after ms[i] on the clock answers right (1), wrong (0) or lets it run out (-1). */
    private static void playAll(Game g, int[] right, long[] ms) {
        for (int q = 1; q <= right.length; q++) {
            awaitAnswers(g, q);
            advance(ms[q - 1]);
            if (right[q - 1] >= 0) {
                int e = exact(g);
                // A wrong answer is answer 2 when the right one is 1, and answer 1 otherwise. For
                // example, exact 3 gives answer 1.
                press(answer(g, right[q - 1] == 1 ? e : e == 1 ? 2 : 1));
            }
        }
        awaitScore(g, right.length);
    }

    /** Lets the last answer's feedback and tip run out, then waits for the end of the match. */
    private static void awaitScore(Game g, int questions) {
        // answers gains one character per finished question. The 8 s that follow let the last
        // feedback and tip run out.
        advanceUntil(() -> g.answers.length() == questions);
        advance(8000);
        TestSupport.waitUntil(() -> g.vf.getDisplayedChild() == 2);
    }

    private static int starRes(Game g, int q) {
        return shadowOf(((ImageView) g.gameStars.getChildAt(q - 1)).getDrawable()).getCreatedFromResId();
    }

    private static String scores(Game g) {
        // Each side reads right/wrong/ignored/time; the player comes first, then the opponent,
        // with a space between. An example is "5/0/0/0'' 3/1/1/45''".
        return g.correctMe.getText() + "/" + g.wrongMe.getText() + "/" + g.ignoredMe.getText() + "/" + g.timeMe.getText()
                + " " + g.correctYou.getText() + "/" + g.wrongYou.getText() + "/" + g.ignoredYou.getText() + "/" + g.timeYou.getText();
    }

    private static Dialog clickDialogButton(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
        return d;
    }

    // ---------------------------------------------------------------- tests

    // Job 22: a challenge from Challenge played through: pre-game page, images, tips, both kinds of
    // keys, the clock running out, leaving mid-question, stars, sounds, EndMatch "waiting" and the banner.
    @Test
    public void playsAMatchSentFromChallenge() {
        Challenge c = ChallengeTest.open("306", "sara");
        ChallengeTest.pickSubject(c, "Storia Antica");
        // Game is built from the very intent Challenge started.
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class, shadowOf(c).getNextStartedActivity()).setup();
        Game g = controller.get();

        assertEquals(0, g.vf.getDisplayedChild());
        String pre = TestSupport.shownText(g.vf);
        assertTrue(pre, pre.contains("Storia Antica") && pre.contains("mario") && pre.contains("sara"));
        assertTrue(g.findViewById(R.id.gameAbandonButton).isShown());
        play(g);
        assertTrue(g.player.isPlaying());

        // 1: the on-screen answer, right, after 3 s; four answers only; then its tip.
        advance(2000);
        assertEquals("In che anno fu fondata Roma, secondo la tradizione?", g.question.getText().toString());
        awaitAnswers(g, 1);
        assertEquals("1. 753 a.C.", g.answer1.getText().toString());
        assertFalse(g.answer5.isShown() || g.a_5.isShown());
        advance(3000);
        // Pressed after 3 s on a 15 s clock, so 12.00 s are left.
        assertEquals("12.00 sec", g.timer.getText().toString());
        press(g.answer1);
        advance(2000);
        assertNotNull(g.sound);
        assertEquals(R.drawable.star_correct, starRes(g, 1));
        TextView tip = g.findViewById(R.id.gameTipHint);
        // The tip appears only after the star has been set.
        advanceUntil(tip::isShown);
        assertEquals("Secondo la leggenda la fond\u00f2 Romolo.", tip.getText().toString());

        // 2: the remote key, wrong.
        awaitAnswers(g, 2);
        press(g.a_1);
        advance(2000);
        assertEquals(R.drawable.star_wrong, starRes(g, 2));

        // 3: the picture shows before the question; the clock runs out (ticking in the last 5 s).
        advanceUntil(() -> g.currentQuestion == 3);
        advanceUntil(() -> g.findViewById(R.id.gameViewImage).isShown());
        assertEquals("", g.question.getText().toString());
        awaitAnswers(g, 3);
        advance(11000);
        // At 11 s, 4 s are left, which is inside the last 5 s in which the ticking sound plays.
        assertTrue(g.tic_tac.isPlaying());
        advance(4000);
        assertEquals("0", g.timer.getText().toString());
        advance(5000);
        assertEquals(R.drawable.star_wrong, starRes(g, 3));

        // 4: five answers; leaving the screen counts it as ignored.
        awaitAnswers(g, 4);
        assertEquals("5. Persiana", g.answer5.getText().toString());
        assertTrue(g.answer5.isShown() && g.a_5.isShown());
        controller.pause();
        controller.resume();
        // Pausing and resuming Game counts question 4 as ignored, added to question 3, which ran
        // out.
        assertEquals(2, g.ignored);

        // 5: the fifth answer, wrong.
        awaitAnswers(g, 5);
        press(g.answer5);
        awaitScore(g, 5);

        // One character per question: 1 (answer 1), 1 (key 1), 9 (ran out), 9 (left) and 5 (answer
        // 5).
        assertEquals("11995", g.answers);
        assertEquals("In attesa...", g.gameResult.getText().toString());
        // One right, two wrong (questions 2 and 5), two ignored (3 and 4). The time is 75 minus
        // left_time, and the opponent's side shows dashes while the match is waiting.
        assertEquals("1/2/2/" + (75 - g.left_time) + "'' " + " - / - / - / - ", scores(g));
        assertTrue(String.valueOf(g.left_time), g.left_time >= 39 && g.left_time <= 42);
        Dialog banner = clickDialogButton(R.id.adsClose);
        assertFalse(banner.isShowing());
    }

    // Job 22, the results EndMatch answers once both have played (giulia: 3 right, 30 s left), and
    // job 26: a win posts to the Facebook feed; a loss offers the rematch with the opponent.
    @Test
    public void endOfMatchShowsWonLostOrDraw() throws Exception {
        Session.getActiveSession().onActivityResult(null, LoginActivity.REQUEST_CODE, Activity.RESULT_OK,
                LoginActivity.newResultIntent("{\"id\":\"100000000000301\",\"name\":\"Mario Rossi\"}", null));
        Game g = startMatch("802", "Biologia", "giulia").get();
        play(g);
        playAll(g, new int[]{1, 1, 1, 1, 1}, new long[5]);
        assertEquals("Hai vinto", g.gameResult.getText().toString());
        // Giulia had 30 s left, so her time is 75 - 30 = 45.
        assertEquals("5/0/0/0'' 3/1/1/45''", scores(g));
        TestSupport.waitUntil(() -> !ShadowLog.getLogsForTag("FacebookStandIn").isEmpty());
        String post = ShadowLog.getLogsForTag("FacebookStandIn").get(0).msg;
        assertTrue(post, post.startsWith("POST me/feed") && post.contains("mario") && post.endsWith(" giulia in Biologia"));

        freshServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalsarex.app", Context.MODE_PRIVATE)
                .edit().putBoolean("OPTION_SOUND", false).commit();
        g = startMatch("802", "Biologia", "giulia").get();
        play(g);
        // With OPTION_SOUND false in the "com.jalsarex.app" preferences, neither the music player
        // nor the sound effects are created.
        assertNull(g.player);
        playAll(g, new int[]{0, 0, 0, 0, 0}, new long[5]);
        assertEquals("Hai perso", g.gameResult.getText().toString());
        assertNull(g.sound);
        press(g.findViewById(R.id.gameScoreChallenge));
        Intent rematch = shadowOf(g).getNextStartedActivity();
        assertEquals(Challenge.class.getName(), rematch.getComponent().getClassName());
        assertEquals("302", rematch.getStringExtra("target_id"));
        assertEquals("100000000000302", rematch.getStringExtra("target_fb"));
        assertEquals("giulia", rematch.getStringExtra("target_name"));

        // The draw, answered with an empty banner image: no banner.
        freshServer();
        server.setMatchBanner("");
        g = startMatch("802", "Biologia", "giulia").get();
        play(g);
        // Three right answers after 10 s leave 5 s each, the wrong one is pressed at once (15 s
        // left) and the last runs out (0). That makes 30 s left and a time of 75 - 30 = 45, with
        // 3/1/1, the same as giulia, so the match is a draw.
        playAll(g, new int[]{1, 1, 1, 0, -1}, new long[]{10000, 10000, 10000, 0, 0});
        assertEquals("Hai pareggiato", g.gameResult.getText().toString());
        assertEquals("3/1/1/45'' 3/1/1/45''", scores(g));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.adsClose));
    }

    // The platform calls onTick for whatever is left, so a late last tick has under 100 ms: it
    // reads "0.00 sec", and the question then times out as usual.
    @Test
    public void lateLastTickStillTimesOutTheQuestion() {
        Game g = startMatch("802", "Biologia", "giulia").get();
        play(g);
        awaitAnswers(g, 1);
        advanceUntil(() -> "0.20 sec".equals(g.timer.getText().toString()));
        // The clock is moved 130 ms ahead without running the looper, so the tick that follows
        // finds less than 100 ms left.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 130); // the main thread was busy
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.00 sec", g.timer.getText().toString());
        awaitAnswers(g, 2);
        // The question that ran out is recorded as 9 and counted as ignored once.
        assertEquals("9", g.answers);
        assertEquals(1, g.ignored);
    }

    // Leaving with the clock about to run out, after it ran out, or before the next question's
    // clock starts counts each question ignored once, and no question is skipped.
    @Test
    public void leavingAroundTheClockCountsTheQuestionOnce() {
        ActivityController<Game> controller = startMatch("802", "Biologia", "giulia");
        Game g = controller.get();
        play(g);
        awaitAnswers(g, 1);
        // 12 s into question 1, with 3 s still on the clock.
        advance(12000);
        controller.pause();
        controller.resume();
        awaitAnswers(g, 2);
        // 15 s into question 2, so its clock has already run out.
        advance(15000);
        controller.pause();
        controller.resume();
        // Leaving now, before question 3's clock starts, must neither count question 3 nor skip
        // it.
        advanceUntil(() -> g.currentQuestion == 3);
        controller.pause();
        controller.resume();
        awaitAnswers(g, 3);
        // Only questions 1 and 2 are recorded, each ignored once.
        assertEquals("99", g.answers);
        assertEquals(2, g.ignored);
    }

    // A question's image and tip times may come empty: the 4.5 s defaults are used.
    @Test
    public void emptyImageAndTipTimesUseTheDefault() {
        // The match data is fetched directly and question 1 (entry 1) is changed, then passed in
        // as a challenge's MATCH_DATA.
        ArrayList<Map<String, String>> data = HttpRequest.GetMatchData("301", "802", RuntimeEnvironment.getApplication());
        data.get(1).put("image1", "http://assets.quiz-backend.example/hsg/images/domande/cellula.jpg");
        data.get(1).put("time1", "");
        data.get(1).put("tip", "La cellula.");
        data.get(1).put("tip_time", "");
        Game g = Robolectric.buildActivity(Game.class, new Intent(RuntimeEnvironment.getApplication(), Game.class)
                .putExtra("MATCH_CHALLENGE", true).putExtra("MATCH_DATA", data)).setup().get();
        play(g);
        advance(7400); // image in at 0.5 s, out at 5 s, the text 2 s later
        assertTrue(g.findViewById(R.id.gameViewImage).isShown());
        assertEquals("", g.question.getText().toString());
        advance(200);
        assertEquals("Qual \u00e8 l'unit\u00e0 fondamentale degli esseri viventi?", g.question.getText().toString());
        awaitAnswers(g, 1);
        // Any answer is enough here; the tip follows it and stays for the default time before
        // question 2 opens.
        press(g.answer2);
        TextView tip = g.findViewById(R.id.gameTipHint);
        advanceUntil(tip::isShown);
        assertEquals("La cellula.", tip.getText().toString());
        awaitAnswers(g, 2);
    }

    // Job 23: a teacher's test: GetTestData, no abandoning, the question counter, EndTest passed or not.
    @Test
    public void playsATeachersTest() throws Exception {
        for (boolean pass : new boolean[]{true, false}) {
            if (!pass) {
                freshServer();
            }
            Game g = startMatch("901", "Test", "prof.ferri").get();
            assertFalse(g.findViewById(R.id.gameAbandonButton).isShown());
            play(g);
            TextView counter = g.findViewById(R.id.gameQuestionNumber);
            // A test shows a question counter instead of stars.
            assertFalse(g.gameStars.isShown());
            assertEquals("Domanda 1 di 5", counter.getText().toString());
            playAll(g, pass ? new int[]{1, 1, 1, 0, 0} : new int[]{1, 1, 0, 0, 0}, new long[5]);
            assertEquals("Domanda 5 di 5", counter.getText().toString());
            assertEquals(pass ? "Test superato" : "Test non superato", g.gameResult.getText().toString());
            // Only the player's own ten characters are compared. Three right answers out of five
            // pass and two do not.
            assertEquals(pass ? "3/2/0/0'' " : "2/3/0/0'' ", scores(g).substring(0, 10));
        }
    }

    // Job 22: what stops a match from loading: played already (1006), website only (1007), no answer.
    @Test
    public void matchThatCannotBePlayedHereIsClosed() {
        Game g = startMatch("803", "Aritmetica", "marco").get();
        assertEquals("Errore: Il match \u00e8 stato gi\u00e0 giocato.", ShadowToast.getTextOfLatestToast());
        assertTrue(g.isFinishing());

        g = startMatch("804", "Storia Moderna", "giulia").get();
        AlertDialog website = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(website).getMessage().toString().startsWith("Questo match deve essere completato dal sito web."));
        // The alert keeps Game open; only its button closes it.
        assertFalse(g.isFinishing());
        website.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(g.isFinishing());

        // No answer from the server: a match or a test says so and closes.
        server.stop();
        for (String[] m : new String[][]{{"802", "Biologia"}, {"901", "Test"}}) {
            g = startMatch(m[0], m[1], "giulia").get();
            assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
            assertTrue(g.isFinishing());
        }
    }

    // Job 24: a played match opened from the list (as Home builds its bundle) with the rematch button.
    @Test
    public void viewsAPlayedMatchWithRematch() {
        ArrayList<ArrayList<Map<String, String>>> lists = HttpRequest.GetMatches("301", RuntimeEnvironment.getApplication());
        String[][] cases = {{"0", "Hai vinto!", "4/1/0/40'' 3/2/0/35''"}, {"1", "In attesa...", "2/2/1/20''"}};
        for (String[] c : cases) {
            Map<String, String> m = lists.get(Integer.parseInt(c[0])).get(0);
            Bundle b = new Bundle();
            // These keys copy the bundle Home builds: the player's own figures and the opponent
            // for every match; the opponent's figures and the winner only for a finished one; a
            // waiting match marks whowon as "inattesa".
            for (String k : new String[]{"me_exact", "me_wrong", "me_ignored", "me_time", "you_name", "you_fb", "you_sex"}) {
                b.putString(k, m.get(k));
            }
            if (c[0].equals("0")) {
                for (String k : new String[]{"you_exact", "you_wrong", "you_ignored", "you_time", "whowon"}) {
                    b.putString(k, m.get(k));
                }
            } else {
                b.putString("whowon", "inattesa");
            }
            b.putString("you_id", m.get("you"));
            b.putString("sub_description", m.get("subcategory"));
            Game g = Robolectric.buildActivity(Game.class, new Intent(RuntimeEnvironment.getApplication(), Game.class)
                    .putExtra("view_match", true).putExtra("match_data", b)).setup().get();

            // With view_match the screen opens straight on the result page.
            assertEquals(2, g.vf.getDisplayedChild());
            assertEquals(c[1], g.gameResult.getText().toString());
            assertTrue(scores(g), scores(g).startsWith(c[2]));
            String shown = TestSupport.shownText(g.vf);
            assertTrue(shown, shown.contains("mario") && shown.contains(m.get("you_name")) && shown.contains(m.get("subcategory")));
            press(g.findViewById(R.id.gameScoreChallenge));
            Intent rematch = shadowOf(g).getNextStartedActivity();
            assertEquals(Challenge.class.getName(), rematch.getComponent().getClassName());
            assertEquals(m.get("you"), rematch.getStringExtra("target_id"));
            assertEquals(m.get("you_name"), rematch.getStringExtra("target_name"));
            // Starting the rematch also closes this screen.
            assertTrue(g.isFinishing());
        }
    }

    // Job 25: abandoning: back on the pre-game page just closes; the button asks first (cancel
    // keeps the match) and sends AbandonMatch; so does the back key during the questions.
    @Test
    public void abandonsAMatch() throws Exception {
        Game g = startMatch("802", "Biologia", "giulia").get();
        Dialog before = ShadowDialog.getLatestDialog();
        g.onBackPressed();
        assertTrue(g.isFinishing());
        // No confirmation dialog appears when leaving from the pre-game page.
        assertEquals(before, ShadowDialog.getLatestDialog());

        g = startMatch("802", "Biologia", "giulia").get();
        press(g.findViewById(R.id.gameAbandonButton));
        // Cancel closes the dialog and leaves the match running.
        assertFalse(clickDialogButton(R.id.cancel).isShowing());
        assertFalse(g.isFinishing());
        press(g.findViewById(R.id.gameAbandonButton));
        clickDialogButton(R.id.ok);
        // The lambda needs a variable that is never reassigned, and g is reassigned later on.
        Game abandoning = g;
        TestSupport.waitUntil(abandoning::isFinishing);
        assertEquals("Sfida abbandonata correttamente.", ShadowToast.getTextOfLatestToast());
        Map<String, String> lost = HttpRequest.GetMatches("301", g).get(0).get(0);
        assertEquals("802", lost.get("id"));
        // The abandoned match becomes the first entry of the first list, with result 5.
        assertEquals("5", lost.get("result"));

        freshServer();
        g = startMatch("802", "Biologia", "giulia").get();
        play(g);
        awaitAnswers(g, 1);
        // The back key during the questions asks for the same confirmation as the button.
        g.onBackPressed();
        clickDialogButton(R.id.ok);
        Game leaving = g;
        TestSupport.waitUntil(leaving::isFinishing);
        assertEquals("Sfida abbandonata correttamente.", ShadowToast.getTextOfLatestToast());
        assertEquals("5", HttpRequest.GetMatches("301", g).get(0).get(0).get("result"));
    }
}
