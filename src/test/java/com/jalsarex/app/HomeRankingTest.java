/*
 * Drives Home's ranking panel under Robolectric against the ServerTest server, using
 * HomePlayTest's helpers to open a signed-in Home, tap, settle pending work and read row text. One
 * test walks every tab and records header, first row and row count per tab, then checks that
 * tapping a row asks for confirmation and that its OK starts Challenge with that row's player id,
 * including after a filter drill-down. Another registers a fresh account whose local rankings are
 * empty and checks that the placeholder row opens no dialog. The last stops the server so a load
 * fails, then restarts it and checks that the retry reloads the list.
 */
package com.jalsarex.app;

import static com.jalsarex.app.HomePlayTest.home;
import static com.jalsarex.app.HomePlayTest.rowText;
import static com.jalsarex.app.HomePlayTest.settle;
import static com.jalsarex.app.HomePlayTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsarex.app.utils.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Home's ranking panel. */
@RunWith(RobolectricTestRunner.class)
public class HomeRankingTest extends ServerTest {

    /**
     * Reads the panel title, which the expected strings show as "Classifica: " followed by the
     * scope of the current tab.
     */
    private static String header(Home home) {
        return ((TextView) home.findViewById(R.id.rankHeader)).getText().toString();
    }

    /** Taps a ranking tab and returns the header and the first row. */
    private static String tab(Home home, int button) {
        // Settling after the click lets the tab's load finish before the list is read, and the
        // returned "header | first row | count" uses the same format as the first entry built
        // below, so all lines compare as one block.
        home.findViewById(button).performClick();
        settle();
        ListView list = home.findViewById(R.id.rankList);
        return header(home) + " | " + rowText(list, 0) + " | " + list.getAdapter().getCount();
    }

    @Test
    public void rankingsFilterAndChallengeFromRow() {
        // Opening the ranking panel first shows the tab titled Preferiti, which holds 2 rows in
        // the expected text.
        Home home = home(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        tap(home, R.id.homeRankingButton);
        settle();
        ListView list = home.findViewById(R.id.rankList);
        StringBuilder seen = new StringBuilder(header(home) + " | " + rowText(list, 0) + " | " + list.getAdapter().getCount());
        // The order matters: friends comes after world, so the row click that follows must hit the
        // friends list, not the world list whose first row is a different player.
        for (int button : new int[] {R.id.rankSchoolButton, R.id.rankCityButton, R.id.rankProvinceButton,
                R.id.rankRegionButton, R.id.rankWorldButton, R.id.rankFriendsButton}) {
            seen.append('\n').append(tab(home, button));
        }
        // City and province both carry the header Roma with the same 4 rows, and only the world
        // tab has a different first player and 5 rows.
        assertEquals("Classifica: Preferiti | giulia Giulia Bianchi Liceo Classico Virgilio 780 | 2\n"
                + "Classifica: Liceo Classico Virgilio | giulia Giulia Bianchi Liceo Classico Virgilio 780 | 3\n"
                + "Classifica: Roma | giulia Giulia Bianchi Liceo Classico Virgilio 780 | 4\n"
                + "Classifica: Roma | giulia Giulia Bianchi Liceo Classico Virgilio 780 | 4\n"
                + "Classifica: Lazio | giulia Giulia Bianchi Liceo Classico Virgilio 780 | 4\n"
                + "Classifica: Mondo | sara Sara Gialli Liceo Scientifico Volta 1500 | 5\n"
                + "Classifica: Preferiti | giulia Giulia Bianchi Liceo Classico Virgilio 780 | 2", seen.toString());

        // a friends row (shown after the world ranking) asks about that friend, not the world's first
        list.performItemClick(null, 0, 0);
        // The latest dialog is the confirmation that the row click just opened.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Vuoi sfidare Giulia Bianchi?", ((TextView) ask.findViewById(R.id.text)).getText().toString());
        ask.findViewById(R.id.ok).performClick();
        // Player id 302 belongs to the friends row, which shows that the click used the list on
        // screen.
        assertEquals("302", shadowOf(home).getNextStartedActivity().getStringExtra("target_id"));

        // filter: region Lazio -> province Roma -> commune Roma -> school ITIS Galileo Galilei
        home.findViewById(R.id.rankFilter).performClick();
        settle();
        list.performItemClick(null, 0, 0);
        settle();
        list.performItemClick(null, 0, 0);
        settle();
        list.performItemClick(null, 0, 0);
        settle();
        list.performItemClick(null, 1, 0);
        settle();
        assertEquals("Filtro: ITIS Galileo Galilei",
                ((TextView) home.findViewById(R.id.rankFilterResult)).getText().toString());
        // The filtered ranking has exactly one row.
        assertEquals("marco Marco Blu ITIS Galileo Galilei 250 | 1", rowText(list, 0) + " | " + list.getAdapter().getCount());

        // a row asks "Vuoi sfidare ...?" and its OK opens Challenge for that player
        list.performItemClick(null, 0, 0);
        ask = ShadowDialog.getLatestDialog();
        assertEquals("Vuoi sfidare Marco Blu?", ((TextView) ask.findViewById(R.id.text)).getText().toString());
        ask.findViewById(R.id.ok).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Challenge.class.getName(), started.getComponent().getClassName());
        // The target id comes from the clicked filtered row, 307, not from any earlier list.
        assertEquals("307", started.getStringExtra("target_id"));
    }

    @Test
    public void anEmptyRankingsPlaceholderRowChallengesNobody() {
        // a new player has no school: its school, city, province and region rankings are empty
        assertEquals("1010", HttpRequest.RegisterTask("nuovo", "nuovo123", "nuovo@example.com",
                RuntimeEnvironment.getApplication()));
        Home home = home("nuovo@example.com", "nuovo123");
        tap(home, R.id.homeRankingButton);
        settle();
        ListView list = home.findViewById(R.id.rankList);
        for (int button : new int[] {R.id.rankSchoolButton, R.id.rankCityButton, R.id.rankProvinceButton,
                R.id.rankRegionButton}) {
            // Each empty tab is loaded right after a list of real, challengeable rows, so the
            // check covers a filled list being replaced by the placeholder.
            tab(home, R.id.rankWorldButton); // players, whose rows challenge them
            // An empty ranking still has one row, the placeholder text, so the adapter count is 1
            // and not 0.
            assertTrue(tab(home, button).endsWith(" | Nessun dato disponibile. | 1"));
            list.performItemClick(null, 0, 0);
            // The latest dialog is not showing, so tapping the placeholder opened no confirmation.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void failedRankingLoadOffersTryAgainWhichRetries() throws Exception {
        Home home = home(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        tap(home, R.id.homeRankingButton);
        settle();
        // With the server stopped, the world tab's request fails.
        server.stop();
        home.findViewById(R.id.rankWorldButton).performClick();
        settle();
        ListView list = home.findViewById(R.id.rankList);
        // A failed load leaves the list with no adapter at all rather than an empty one, and the
        // try-again panel is shown instead.
        assertNull(list.getAdapter());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cTryAgain).getVisibility());

        // A fresh server is assigned to the shared field, and tapping try again repeats the world
        // load that failed.
        server = TestSupport.startServer();
        home.findViewById(R.id.tryAgainButton).performClick();
        settle();
        assertEquals(View.GONE, home.findViewById(R.id.cTryAgain).getVisibility());
        // The message argument shows the actual first row if the check fails.
        assertTrue(rowText(list, 0), rowText(list, 0).startsWith("sara"));
    }
}
