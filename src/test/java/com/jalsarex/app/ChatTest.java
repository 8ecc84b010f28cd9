package com.jalsarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsarex.app.utils.HttpRequest;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 (chat) and 13 (another player's profile) in Home, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServerTest {

    private Home home;

    @Before
    public void setUp() throws Exception {
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        home = Robolectric.buildActivity(Home.class).setup().get();
        settle();
    }

    /**
     * Runs the animations, then waits until the app's AsyncTasks queued so far have finished
     * (a marker task runs after them on the same serial executor) and no progress dialog shows.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A one-element array lets the anonymous task set a flag that the lambda below can read.
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        // The condition waits for both the marker task and any progress dialog, because the app's
        // task may show its dialog before it runs and close it only in onPostExecute.
        TestSupport.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return done[0] && (d == null || !d.isShowing());
        });
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        settle();
    }

    /** The first line of each row of the list, one per line (rows off screen included). */
    private String rows(int listId) {
        ListView list = home.findViewById(listId);
        StringBuilder out = new StringBuilder();
        // With no adapter the result is the empty string. Otherwise it holds one line per row,
        // each ending in a newline: for example, rows giulia and prof.ferri give
        // "giulia\nprof.ferri\n".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.append(((TextView) row(list, i).findViewById(R.id.itemFirstLine)).getText()).append('\n');
        }
        return out.toString();
    }

    private static View row(ListView list, int pos) {
        // A fresh view is built for every call, so rows scrolled off screen can be read and
        // clicked too.
        return list.getAdapter().getView(pos, null, list);
    }

    private String title() {
        return ((TextView) home.findViewById(R.id.chatName)).getText().toString();
    }

    private void tapRow(int listId, int pos) {
        ListView list = home.findViewById(listId);
        // The position is passed as the item id as well.
        list.performItemClick(row(list, pos), pos, pos);
        settle();
    }

    private void tapContact(String username) {
        // The contact's position is its line index in the list's text.
        tapRow(R.id.contactsList, Arrays.asList(rows(R.id.contactsList).split("\n")).indexOf(username));
    }

    /** A real long press on a shown row (down, held past the timeout, up), then "Yes". */
    private void longPressRowAndConfirm(int listId, int pos) {
        ListView list = home.findViewById(listId);
        // Only a laid-out child has the coordinates a touch event needs, so the row must be on
        // screen.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Running the looper past the long-press timeout lets the long-press callback fire while
        // the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // If the row's click had also run, Home would have swapped in another panel, and the list
        // looked up by id would no longer be this one.
        assertSame("the row's click also ran", list, home.findViewById(listId));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void send(String text) {
        ((EditText) home.findViewById(R.id.chatText)).setText(text);
        click(R.id.chatSend);
    }

    @Test
    public void conversationsOpenAndSend() {
        click(R.id.homeChat);
        assertTrue(rows(R.id.convList).startsWith("giulia\n"));
        tapRow(R.id.convList, 0);
        assertEquals("giulia", title());
        assertEquals("Ciao Mario, pronto per la rivincita?\nCerto! Scegli tu la materia.\n",
                rows(R.id.messageList));

        // The text is trimmed before sending, and the input box is cleared after a message is
        // accepted.
        send("  Storia Antica!  ");
        assertEquals("", ((EditText) home.findViewById(R.id.chatText)).getText().toString());
        assertTrue(rows(R.id.messageList).endsWith("materia.\nStoria Antica!\n"));

        // Closing the chat loads the conversations again: the message is on the server.
        click(R.id.homeInflateClose);
        tapRow(R.id.convList, 0);
        assertTrue(rows(R.id.messageList).endsWith("materia.\nStoria Antica!\n"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedMessageIsRolledBack() {
        click(R.id.homeChat);
        tapRow(R.id.convList, 0);
        // A message made only of spaces is refused with the error toast, and the list keeps only
        // the two existing messages.
        send("   ");
        assertEquals("Error: Riprova.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ciao Mario, pronto per la rivincita?\nCerto! Scegli tu la materia.\n",
                rows(R.id.messageList));

        // The same in a new chat (from the contacts).
        click(R.id.homeInflateClose);
        click(R.id.chatContacts);
        tapContact("prof.ferri");
        send("");
        // The count of 2 shows that the empty message in the new chat also raised a toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("", rows(R.id.messageList));
    }

    @Test
    public void contactsOpenExistingOrNewChat() {
        click(R.id.homeChat);
        click(R.id.chatContacts);
        String contacts = rows(R.id.contactsList);
        assertTrue(contacts, contacts.contains("giulia\n") && contacts.contains("prof.ferri\n"));
        tapRow(R.id.contactsList, 0); // giulia, a favourite with a conversation
        assertEquals("giulia", title());
        assertTrue(rows(R.id.messageList).contains("Certo! Scegli tu la materia."));

        click(R.id.homeInflateClose);
        click(R.id.chatContacts);
        tapContact("prof.ferri");
        assertEquals("prof.ferri", title());
        assertEquals("", rows(R.id.messageList));
        send("Buongiorno prof.");
        assertEquals("Buongiorno prof.\n", rows(R.id.messageList));
        click(R.id.homeInflateClose);
        // The conversation just created is listed first, above giulia's.
        assertTrue(rows(R.id.convList).startsWith("prof.ferri\n"));
    }

    @Test
    public void deleteMessageLocallyAndConversations() {
        click(R.id.homeChat);
        tapRow(R.id.convList, 0);
        longPressRowAndConfirm(R.id.messageList, 0);
        // The first message has been removed from the screen, and only the second remains.
        assertEquals("Certo! Scegli tu la materia.\n", rows(R.id.messageList));
        // Only on this screen: the server still has it.
        click(R.id.homeInflateClose);
        tapRow(R.id.convList, 0);
        assertTrue(rows(R.id.messageList).startsWith("Ciao Mario"));

        // A second conversation, then the newest (first row) is deleted: the other one remains
        // and opens its own chat.
        click(R.id.homeInflateClose);
        click(R.id.chatContacts);
        tapContact("prof.ferri");
        send("Salve");
        click(R.id.homeInflateClose);
        // Removing row 0 must shift the remaining conversation to position 0, and a tap there must
        // open giulia's chat rather than the deleted one.
        longPressRowAndConfirm(R.id.convList, 0);
        assertTrue(rows(R.id.convList).startsWith("giulia\n"));
        tapRow(R.id.convList, 0);
        assertEquals("giulia", title());

        click(R.id.homeInflateClose);
        longPressRowAndConfirm(R.id.convList, 0);
        click(R.id.homeInflateClose);
        click(R.id.homeChat);
        // After the last conversation is removed, the list shows its placeholder row.
        assertEquals("Nessuna conversazione\n", rows(R.id.convList));
    }

    @Test
    public void aRefusedConversationDeleteKeepsItsRow() {
        click(R.id.homeChat);
        // The server-side conversation is deleted directly first, so the delete sent later from
        // the screen is refused.
        assertEquals("1010", HttpRequest.ChatDel("301", "302", home)); // already gone on the server
        longPressRowAndConfirm(R.id.convList, 0);
        assertEquals("Error: Riprova.", ShadowToast.getTextOfLatestToast());
        // A refused delete leaves the row in place, and the row still opens its chat.
        assertEquals("giulia\n", rows(R.id.convList));
        tapRow(R.id.convList, 0);
        assertEquals("giulia", title());
    }

    @Test
    public void theNoContactsRowOpensNothing() {
        // marco has a conversation but no favourites, Facebook friends or schoolmates
        TestSupport.login("marco.blu@example.com", "marco123");
        // The conversation is made through HttpRequest directly, and Home is then rebuilt so it
        // loads as marco.
        assertEquals("1000", HttpRequest.ChatSendMess("307", "302", "Ciao Giulia", home));
        home = Robolectric.buildActivity(Home.class).setup().get();
        settle();
        click(R.id.homeChat);
        click(R.id.chatContacts);
        assertEquals("Nessun contatto\n", rows(R.id.contactsList));
        tapRow(R.id.contactsList, 0);
        // Tapping the placeholder row leaves the contacts list on screen and opens no chat.
        assertEquals("Nessun contatto\n", rows(R.id.contactsList));
    }

    private void tapImage(int listId, int pos) {
        ListView list = home.findViewById(listId);
        // Clicking the image of an adapter-built row only works if the image's listener is set in
        // getView.
        row(list, pos).findViewById(R.id.itemImage).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void profileFromMatchList() {
        click(R.id.homePlayButton);
        tapImage(R.id.playMatchList, 1); // marco, who has still to play match 803
        assertEquals("marco", text(R.id.statsUserName));
        assertEquals("250", text(R.id.statsScore));
        click(R.id.challenge);
        Intent challenge = shadowOf(home).getNextStartedActivity();
        assertEquals(Challenge.class.getName(), challenge.getComponent().getClassName());
        assertEquals("307", challenge.getStringExtra("target_id"));
        assertEquals("marco", challenge.getStringExtra("target_name"));
        click(R.id.aggiungiPreferiti);
        assertEquals("Aggiunto ai preferiti", ShadowToast.getTextOfLatestToast());
        // The favourites are read back from the server: giulia (302) and now marco (307).
        assertEquals("[302, 307]", HttpRequest.GetFavs("301", home).stream().map(f -> f.get("user_id"))
                .collect(Collectors.toList()).toString());

        // Closing goes back to the play panel it was opened from; its chat button opens a chat.
        click(R.id.homeInflateClose);
        tapImage(R.id.playMatchList, 1);
        click(R.id.chat);
        assertEquals("marco", title());
    }
}
