package com.jalsarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest extends ServerTest {

    /** Opens Challenge (against target_id, or random when null) and waits for the subject pages. */
    static Challenge open(String targetId, String targetName) {
        // Without a target_id the screen runs in random-opponent mode. target_fb is the text
        // "null", not a null extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Challenge.class);
        if (targetId != null) {
            intent.putExtra("target_id", targetId).putExtra("target_fb", "null").putExtra("target_name", targetName);
        }
        Challenge c = Robolectric.buildActivity(Challenge.class, intent).setup().get();
        ViewPager pager = c.findViewById(R.id.gameCatFlipper);
        // The subjects arrive asynchronously, so the helper returns only once the adapter has at
        // least one page.
        TestSupport.waitUntil(() -> pager.getAdapter().getCount() > 0);
        return c;
    }

    /** Clicks the subject shown with this name on a page of the pager and waits for the answer. */
    static void pickSubject(Challenge c, String name) {
        ViewPager pager = c.findViewById(R.id.gameCatFlipper);
        View subject = null;
        // Only the pages the pager has attached are searched: the current page and, by the pager's
        // default limit, one on each side. The page holding the subject must therefore be current
        // or next to it. A slot counts only when it is shown and its text view matches the name
        // exactly.
        for (int i = 0; i < pager.getChildCount() && subject == null; i++) {
            for (int id : SLOTS) {
                View slot = pager.getChildAt(i).findViewById(id);
                if (slot.isShown() && name.equals(((TextView) slot.findViewById(R.id.text)).getText().toString())) {
                    subject = slot;
                }
            }
        }
        assertTrue(name + " not shown", subject != null);
        subject.performClick();
        // Picking a subject ends by finishing Challenge, whether Game is opened or a toast is
        // shown, so finishing is the sign that the server has answered.
        TestSupport.waitUntil(c::isFinishing);
    }

    /**
     * Each subject page has ten slots, and all ten ids are probed on every page.
     */
    private static final int[] SLOTS = {R.id.gameCatFirst, R.id.gameCatSecond, R.id.gameCatThird, R.id.gameCatFourth,
            R.id.gameCatFifth, R.id.gameCatSixth, R.id.gameCatSeventh, R.id.gameCatEighth, R.id.gameCatNinth, R.id.gameCatTenth};

    private static int dotRes(Challenge c, int i) {
        LinearLayout dots = c.findViewById(R.id.llPagerIndicator);
        // Reads the resource the dot's drawable was created from, which tells a selected dot from
        // a deselected one.
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    // Job 21: pages and dots from GetCats; a subject sends the challenge and opens Game with its questions.
    @Test
    public void subjectPagerSendsChallengeAndOpensGame() {
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        Challenge c = open("306", "sara");
        ViewPager pager = c.findViewById(R.id.gameCatFlipper);
        // Three pages and three dots: one dot per page, with the first page selected when the
        // screen opens.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) c.findViewById(R.id.llPagerIndicator)).getChildCount());
        assertEquals(R.drawable.pagenation_select, dotRes(c, 0));
        assertTrue(TestSupport.shownText(c.getWindow().getDecorView()).contains("sara"));

        // Switching pages moves the selection, so dot 0 turns deselected and dot 1 selected.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.pagenation_deselect, dotRes(c, 0));
        assertEquals(R.drawable.pagenation_select, dotRes(c, 1));
        String pages = TestSupport.shownText(pager);
        // A page lists each category followed by its subjects, one per line.
        assertTrue(pages, pages.contains("Scienze\nBiologia") && pages.contains("Storia\nStoria Antica\nStoria Moderna"));

        // Going back to page 0 keeps the target subject's page among the pages pickSubject
        // searches.
        pager.setCurrentItem(0);
        pickSubject(c, "Storia Antica");
        Intent started = shadowOf(c).getNextStartedActivity();
        assertEquals(Game.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("MATCH_CHALLENGE", false));
        @SuppressWarnings("unchecked")
        ArrayList<Map<String, String>> data = (ArrayList<Map<String, String>>) started.getSerializableExtra("MATCH_DATA");
        assertEquals("306", data.get(0).get("you"));
        assertEquals("Storia Antica", data.get(0).get("subcat_name"));
        // Entry 0 carries the match itself: the opponent in you and the subject in subcat_name.
        // Entries 1 to 5 are the five questions, so the size is 6.
        assertEquals(6, data.size());
        // Game reads each question's tip and image timings; the challenge answer must carry them.
        assertEquals("3", data.get(1).get("tip_time"));
        assertEquals("4", data.get(1).get("time1"));
    }

    // Job 21: the codes the challenge and random-opponent requests answer, each with its outcome.
    @Test
    public void serverCodesShowTheirOutcome() {
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        // Random: sara is waiting, so a match is made at once.
        Challenge c = open(null, null);
        assertTrue(TestSupport.shownText(c.getWindow().getDecorView()).contains("Casuale"));
        pickSubject(c, "Storia Antica");
        // Sara was waiting for a random opponent, so the request pairs the two at once and Game
        // opens.
        assertEquals(Game.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

        // Random again: nobody waits now, so mario waits (1010).
        c = open(null, null);
        pickSubject(c, "Storia Antica");
        assertEquals("Sei in attesa di trovare un avversario casuale...", ShadowToast.getTextOfLatestToast());
        // No Game is started when the player is only put on the waiting list.
        assertEquals(null, shadowOf(c).getNextStartedActivity());

        // Mario waits; giulia already has an open match with him (1011, random).
        TestSupport.login("giulia.bianchi@example.com", "giulia123");
        c = open(null, null);
        pickSubject(c, "Storia Antica");
        // Only the toast's opening is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hai gi"));

        // Challenging mario directly: the same open match is the limit (1011, challenge).
        c = open("301", "mario");
        pickSubject(c, "Storia Antica");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("L'avversario ha superato il limite"));

        // Challenging oneself is refused (1001): the error toast.
        c = open("302", "giulia");
        pickSubject(c, "Storia Antica");
        assertEquals("Errore: impossibile inviare la sfida. Riprova.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(c).getNextStartedActivity());
    }

    // Challenge keeps the screen on while it is open, and lets it go once it is closed.
    @Test
    public void screenWakeLockEndsWithTheScreen() {
        // Built without an intent, so the screen is in random mode.
        ActivityController<Challenge> controller = Robolectric.buildActivity(Challenge.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.gameCatFlipper);
        TestSupport.waitUntil(() -> pager.getAdapter().getCount() > 0);
        // ShadowPowerManager hands back the last wake lock created, which is the one Challenge
        // took when it opened.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.get().findViewById(R.id.challengeClose).performClick();
        // The lock must be gone once the activity has been destroyed, after the close button was
        // pressed.
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
