/*
 * Simulates push messages by broadcasting the receive action with key and value extras, and checks
 * that Home reacts according to the tipo extra: 1 and 2 refresh the match list, 3 reloads an open
 * achievements list, and 4 appends a chat message when that sender's chat is open. When Notifiche
 * is not switched off, a push posts a notification whose tap intent reopens Home with QUEUE_CHAT
 * or QUEUE_GAME, and the tests start Home from that intent. One test checks that the registration
 * id reaches the server on every start. setUp logs in, and every interaction is followed by
 * ChatTest.settle so that background work ends before the asserts.
 */
package com.jalsarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsarex.app.utils.HttpRequest;
import com.melritor.app.list.ChatItem;
import com.melritor.app.list.ChatViewItem;
import com.melritor.app.list.MatchItem;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 17 (push messages, notifications), 18 (push registration) and 20 (Home from a notification). */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {

    /**
     * The registration id the server is expected to hold for user 301.
     */
    private static final String REG_ID = "gcm:com.jalsarex.app:YOUR_GCM_SENDER_ID";

    /**
     * Shared by the helpers below and set either by startHome or from a notification intent.
     */
    private Home home;

    @Before
    public void setUp() throws Exception {
        TestSupport.login(TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
    }

    private void startHome() {
        home = Robolectric.buildActivity(Home.class).setup().get();
        ChatTest.settle();
    }

    /** A push as the push service delivers it: the receive action with the message as extras. */
    private void push(String... keyValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments are read in pairs as key then value, so an odd count throws at the missing
        // value.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // The broadcast reaches the push receiver, and settling lets the refresh it triggers
        // finish.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ChatTest.settle();
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        ChatTest.settle();
    }

    private Adapter adapter(int id) {
        return ((ListView) home.findViewById(id)).getAdapter();
    }

    /**
     * Each row's first line ends with a newline, so a contains check on "name\n" matches a whole
     * line only.
     */
    private String matchRows() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter(R.id.playMatchList).getCount(); i++) {
            out.append(((MatchItem) adapter(R.id.playMatchList).getItem(i)).firstLine).append('\n');
        }
        return out.toString();
    }

    @Test
    public void registrationIdReachesServer() throws Exception {
        startHome();
        TestSupport.waitUntil(() -> !server.pushTokens().isEmpty());
        // A single entry means exactly one token was stored, mapping user 301 to the expected id.
        assertEquals(Collections.singletonMap("301", REG_ID), server.pushTokens());

        // Next start: the stored id is sent again (here to a server that has forgotten it).
        server.stop();
        server = TestSupport.startServer();
        startHome();
        TestSupport.waitUntil(() -> !server.pushTokens().isEmpty());
        assertEquals(Collections.singletonMap("301", REG_ID), server.pushTokens());
    }

    @Test
    public void pushMessagesRefreshWhatTheirTipoSaysWithNotificheOff() {
        startHome();
        click(R.id.homeOptionsButton);
        // With Notifiche off, no push in this test may post a notification, which the last assert
        // checks.
        click(R.id.optionNotesToggle); // "Notifiche" off
        click(R.id.homeInflateClose);
        // A tipo 3 push while the achievements list has never been built must do nothing and must
        // not fail.
        push("tipo", "3"); // achievements panel never opened: nothing to refresh
        // tipo 1 and 2: a new challenge for mario shows in the match list.
        HttpRequest.SendChallenge("308", "301", "61", home);
        push("tipo", "1");
        HttpRequest.SendChallenge("303", "301", "63", home);
        push("tipo", "2");
        click(R.id.homePlayButton);
        assertTrue(matchRows(), matchRows().contains("prof.ferri\n") && matchRows().contains("luca\n"));
        click(R.id.homeInflateClose);

        // tipo 3: the open achievements list is loaded again.
        click(R.id.homeAchiviementsButton);
        Adapter before = adapter(R.id.achList);
        push("tipo", "3");
        // A different adapter instance shows that the list was loaded again rather than left as it
        // was.
        assertNotSame(before, adapter(R.id.achList));
        click(R.id.homeInflateClose);

        // tipo 4: a message from the player whose chat is open is appended; others are not.
        click(R.id.homeChat);
        ListView conv = home.findViewById(R.id.convList);
        // Opens the first conversation, which is with player 302, the sender of the first tipo 4
        // push below.
        conv.performItemClick(null, 0, 0);
        ChatTest.settle();
        push("tipo", "4", "id_user", "302", "testo", "Eccomi!");
        push("tipo", "4", "id_user", "307", "testo", "Ciao da Marco");
        Adapter messages = adapter(R.id.messageList);
        // Three rows mean the message from 302 was appended, which is why it is at index 2, and
        // the one from 307 was not, because that chat is closed.
        assertEquals(3, messages.getCount());
        assertEquals("Eccomi!", ((ChatViewItem) messages.getItem(2)).firstLine);
        assertTrue(notifications().isEmpty());
    }

    // ---------------------------------------------------------------- notifications ("Notifiche" on)

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The one notification posted: its text, and the Intent its tap starts. */
    private static Intent tapOnlyNotification(String text) {
        // Exactly one notification may have been posted before its tap intent is read.
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The intent stored in the notification's PendingIntent is the one a tap would start.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
        return open;
    }

    @Test
    public void chatPushNotificationOpensHomeOnTheChat() {
        // Home is not started here, so the push only posts a notification because Notifiche was
        // never switched off.
        push("tipo", "4", "id_user", "302", "testo", "Eccomi!");
        Intent open = tapOnlyNotification("Eccomi!");
        assertTrue(open.getBooleanExtra("QUEUE_CHAT", false));
        assertFalse(open.getBooleanExtra("QUEUE_GAME", false) || open.getBooleanExtra("ALERT", false));

        home = HomeStartupTest.home(open);
        // Waits up to 50 steps of 100 ms for Home to inflate the chat panel that QUEUE_CHAT asks
        // for.
        for (int i = 0; i < 50 && home.findViewById(R.id.convList) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ListView conversations = home.findViewById(R.id.convList);
        TestSupport.waitUntil(() -> conversations.getAdapter() != null);
        assertEquals("giulia", ((ChatItem) conversations.getAdapter().getItem(0)).firstLine);
    }

    @Test
    public void matchPushNotificationOpensThatMatch() {
        push("tipo", "1", "match_id", "802", "match_category", "Biologia", "match_target_name", "giulia",
                "testo", "giulia ti ha sfidato!");
        Intent open = tapOnlyNotification("giulia ti ha sfidato!");
        assertTrue(open.getBooleanExtra("QUEUE_GAME", false));
        assertFalse(open.getBooleanExtra("QUEUE_CHAT", false));

        home = HomeStartupTest.home(open);
        // Home started with QUEUE_GAME at once starts Game, passing on the match id, category and
        // target name from the push.
        Intent game = shadowOf(home).getNextStartedActivity();
        assertEquals(Game.class.getName(), game.getComponent().getClassName());
        assertEquals("802", game.getStringExtra("match_id"));
        assertEquals("Biologia", game.getStringExtra("match_category"));
        assertEquals("giulia", game.getStringExtra("match_target_name"));
    }

}
