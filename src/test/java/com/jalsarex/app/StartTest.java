/*
 * Robolectric tests of the Start launcher against the per-test GameServer. Helpers build Start,
 * flip to a page and fill its fields, then click and wait with TestSupport.waitUntil for a toast,
 * a dialog or Start finishing, because the app's requests run as AsyncTasks. The error tests walk
 * one Start through several server answer codes, noted in trailing comments, and check the message
 * each one gives. The Facebook tests answer the LoginButton's sign-in request with a LoginActivity
 * result. After a Facebook account is made or linked, Start restarts itself, and the restarted
 * Start opens Home.
 */
package com.jalsarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.LoginActivity;
import com.jalsarex.app.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen: register, log in (e-mail and Facebook), page flipping. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTest {

    private static Start start() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable.
        return Robolectric.buildActivity(Start.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static int page(Start s) {
        // As these tests use it, child 0 is the first page, 1 the login page, 2 the register page
        // and 3 the Facebook account page.
        return ((ViewFlipper) s.findViewById(R.id.startFlipper)).getDisplayedChild();
    }

    /** Waits for Start to finish and returns the activity it started. */
    private static Intent opened(Start s) {
        // Start finishes once it hands over, so the next started activity is read only after that;
        // assertNotNull makes a finish that starts nothing fail here.
        TestSupport.waitUntil(s::isFinishing);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private static void assertOpensHome(Start s) {
        assertEquals(Home.class.getName(), opened(s).getComponent().getClassName());
    }

    /** Follows Start's restart, whose Facebook login stores the account and opens Home, then builds Home. */
    private static Home restartedIntoHome(Start s) {
        Intent restart = opened(s);
        assertEquals(Start.class.getName(), restart.getComponent().getClassName());
        // The restart Intent is passed unchanged, so the restarted Start sees whatever it carries.
        Start again = Robolectric.buildActivity(Start.class, restart).setup().get(); // session still open
        Intent home = opened(again);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        return HomeStartupTest.home(home);
    }

    /** Clicks, then waits for a toast and returns its text. */
    private static String toastAfter(View button) {
        // Resetting first keeps a toast from an earlier step from satisfying the wait, since the
        // latest text is null until a new toast appears.
        ShadowToast.reset();
        button.performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks, then waits for a new dialog (not the progress one) and returns it. */
    private static AlertDialog dialogAfter(View button) {
        // The dialog shown before the click is remembered so that only a newer one is accepted;
        // ProgressDialog has to be excluded explicitly because it is itself an AlertDialog.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button; its listener runs from the main looper. */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Without this idle the listener's effect, such as a page flip, would not yet be visible
        // to the assertions that follow.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog d) {
        // android.R.id.message is the TextView in which an AlertDialog shows its message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void register(Start s, String user, String pwd, String mail) {
        // The click flips to the register page first; calling this again while already there just
        // overwrites the three fields.
        s.findViewById(R.id.startRegister).performClick();
        type(s, R.id.startRegisterUsername, user);
        type(s, R.id.startRegisterPassword, pwd);
        type(s, R.id.startRegisterMail, mail);
    }

    private static void login(Start s, String mail, String pwd) {
        // Flips to the login page, then overwrites its two fields, so one Start can be reused for
        // several attempts.
        s.findViewById(R.id.startLogin).performClick();
        type(s, R.id.startLoginEmail, mail);
        type(s, R.id.startLoginPassword, pwd);
    }

    // ---------------------------------------------------------------- job 1: register

    @Test
    public void registerLogsInAndOpensHome() {
        Start s = start();
        register(s, "nuovo", "nuovo123", "nuovo@example.com");
        s.findViewById(R.id.startRegisterButton).performClick();
        assertOpensHome(s);
        // The username must have been stored by the time Home opens.
        assertEquals("nuovo", Utility.getUserData(s, "username"));
    }

    @Test
    public void registerNeedingConfirmationShowsDialogThenTheFilledLoginPage() {
        Start s = start();
        // The confirm.example address is what leads the server to answer with the confirmation
        // dialog rather than a login.
        register(s, "nuovo", "nuovo123", "nuovo@confirm.example");
        AlertDialog d = dialogAfter(s.findViewById(R.id.startRegisterButton));
        assertTrue(message(d).contains("e-mail di conferma"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The positive button must flip to the login page with the address filled in; shownText
        // ends each line with a newline, hence the trim.
        assertEquals(1, page(s));
        assertEquals("nuovo@confirm.example", TestSupport.shownText(s.findViewById(R.id.startLoginEmail)).trim());
        assertFalse(s.isFinishing());
    }

    @Test
    public void registerErrorCodesShowTheirToasts() {
        Start s = start();
        View button = s.findViewById(R.id.startRegisterButton);
        // One Start serves every case: each call refills all three fields, so only the value under
        // test differs from a valid registration.
        register(s, "mario", "pw", "altro@example.com");
        assertTrue(toastAfter(button).contains("nome utente"));           // 1005
        register(s, "altro", "pw", TestSupport.MARIO);
        assertTrue(toastAfter(button).contains("L'e-mail indicata"));     // 1008
        register(s, "altro", "pw", "nonmail");
        assertEquals("Errore registrazione: E-Mail non valida.", toastAfter(button)); // 1007
        register(s, "errore", "pw", "altro@example.com");
        assertEquals("Errore registrazione: Errore server.", toastAfter(button));     // 1009
        // A single space gets past the app's own empty-field check, which only the empty string
        // trips (see the test below), so the server answers 1003.
        register(s, " ", "pw", "altro@example.com");
        assertEquals("Errore registrazione: Dati mancanti.", toastAfter(button));     // 1003
        // None of these answers may close the launcher.
        assertFalse(s.isFinishing());
    }

    @Test
    public void theLoginAfterRegisteringRunsAsBackgroundWork() {
        List<Runnable> work = new ArrayList<>();
        // The executor only collects tasks, so each AsyncTask runs only when the test runs it, in
        // order.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        Start s = start();
        register(s, "nuovo", "nuovo123", "nuovo@example.com");
        s.findViewById(R.id.startRegisterButton).performClick();
        work.remove(0).run();                                  // RegisterTask: 1010
        // The idle delivers the register result on the main thread; Start must not be finishing
        // yet, which shows the login was not done right there.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("logged in on the UI thread", s.isFinishing());
        work.remove(0).run();                                  // LoginTask
        // Only after the second queued task, the login, has run may Home be opened.
        assertOpensHome(s);
    }

    // ---------------------------------------------------------------- jobs 1 and 2: empty fields

    @Test
    public void emptyFieldsShowTheirToastsWithoutAsking() {
        Start s = start();
        View reg = s.findViewById(R.id.startRegisterButton);
        register(s, "", "pw", "a@example.com");
        assertEquals("Devi inserire un username.", toastAfter(reg));
        register(s, "u", "", "a@example.com");
        assertEquals("Devi inserire una password.", toastAfter(reg));
        register(s, "u", "pw", "");
        assertEquals("Devi inserire un e-mail.", toastAfter(reg));
        View log = s.findViewById(R.id.startLoginButton);
        login(s, "", "pw");
        assertEquals("Devi inserire l'e-mail.", toastAfter(log));
        login(s, TestSupport.MARIO, "");
        assertEquals("Devi inserire la password.", toastAfter(log));
        // No dialog at all, not even a progress one, shows that these checks never reach the
        // server.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    // ---------------------------------------------------------------- job 2: log in

    @Test
    public void loginOpensHomeAndTheSavedCredentialsLogInOnTheNextStart() {
        Start s = start();
        login(s, TestSupport.MARIO, TestSupport.MARIO_PASSWORD);
        s.findViewById(R.id.startLoginButton).performClick();
        assertOpensHome(s);
        assertEquals("301", Utility.getUserData(s, "user_id"));
        // user_key is expected to be filled by a later request, not by the login answer itself.
        assertNotNull(Utility.getUserData(s, "user_key")); // from home.asp

        // After the user fields are cleared, a new Start must still log in on its own and get
        // user_id 301 back, so the credentials it reuses survive this reset.
        Utility.resetUserData(s);
        Start again = start();
        assertOpensHome(again);
        assertEquals("301", Utility.getUserData(again, "user_id"));
    }

    @Test
    public void loginErrorCodesShowTheirMessages() {
        Start s = start();
        View button = s.findViewById(R.id.startLoginButton);
        // As in the register test, one Start is reused; each login() call replaces both fields.
        login(s, "nessuno@example.com", "x");
        assertEquals("Errore login: E-mail inesistente.", toastAfter(button));   // 1001
        login(s, TestSupport.MARIO, "sbagliata");
        assertEquals("Errore login: Password errata.", toastAfter(button));      // 1002
        login(s, "nessuno", "x");
        assertEquals("Errore login: E-Mail non valida.", toastAfter(button));    // 1007
        login(s, "anna.neri@example.com", "anna123");
        assertEquals("Errore login: Non puoi accedere.", toastAfter(button));    // 1023
        // A blank address passes the app's empty check and reaches the server, which answers the
        // generic 1003.
        login(s, " ", "x");
        assertEquals("Errore login: Generico.", toastAfter(button));             // 1003
        login(s, "luca.verdi@example.com", "luca123");
        // Code 1011 gives a confirmation dialog rather than a toast.
        assertTrue(message(dialogAfter(button)).contains("e-mail di conferma")); // 1011
        assertFalse(s.isFinishing()); // a failed login leaves the filled login page open
    }

    // ---------------------------------------------------------------- job 3: Facebook

    private static String me(String id, String email) {
        // Builds the Graph "me" JSON by plain concatenation, so the values must not contain quotes
        // or backslashes; a null email leaves the email key out entirely, which is how the
        // missing-email path is reached.
        return "{\"id\":\"" + id + "\",\"first_name\":\"Nome\",\"last_name\":\"Cognome\",\"gender\":\"male\","
                + "\"locale\":\"it_IT\"" + (email == null ? "" : ",\"email\":\"" + email + "\"") + "}";
    }

    /** Clicks the LoginButton on a new Start and answers the sign-in screen with the account. */
    private static Start fbLogin(String meJson) {
        // Clearing the session makes the LoginButton ask for a new sign-in, even when an earlier
        // fbLogin in the same test left a session open.
        com.facebook.Session.setActiveSession(null);
        Start s = start();
        s.findViewById(R.id.authButton).performClick();
        // The LoginButton must have started LoginActivity for a result; its Intent is needed to
        // route the answer back.
        Intent signIn = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        // Delivers RESULT_OK with the account (no friends) to Start's onActivityResult, as the
        // sign-in screen would.
        shadowOf(s).receiveResult(signIn, Activity.RESULT_OK, LoginActivity.newResultIntent(meJson, null));
        return s;
    }

    private static AlertDialog waitDialog(String text) {
        // isShowing matters because a dismissed dialog stays the latest one until another is
        // created.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message((AlertDialog) ShadowDialog.getLatestDialog()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void facebookLoginOpensHome() {
        // This Facebook id belongs to the server's user 302; the login type must also be recorded
        // as a Facebook login.
        Start s = fbLogin(me("100000000000302", "giulia.bianchi@example.com"));
        assertOpensHome(s);
        assertEquals("302", Utility.getUserData(s, "user_id"));
        assertEquals(Utility.FB_LOGIN, Utility.getUserData(s, "login_type", 0));
    }

    @Test
    public void facebookErrorCodesShowTheirMessages() {
        fbLogin(me("100000000000303", "luca.verdi@example.com"));
        waitDialog("in attesa di essere verificato");                    // 1011
        // The later waits compare the whole toast text, so the reset plus the different texts keep
        // one failure's toast from passing for the next.
        ShadowToast.reset();
        fbLogin(me("100000000000304", "anna.neri@example.com"));         // 1023
        TestSupport.waitUntil(() -> "Errore: Non sei abilitato a giocare.".equals(ShadowToast.getTextOfLatestToast()));
        // An empty Facebook id is answered with code 1022.
        fbLogin(me("", "x@example.com"));                                // 1022
        TestSupport.waitUntil(() -> "Errore: ID Facebook vuoto.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void facebookWithoutAccountMakesANewOneThenLogsIn() {
        Start s = fbLogin(me("555", "nuovo.fb@example.com"));
        // An unknown id brings up an offer: the positive button creates an account, the negative
        // one links an existing account.
        AlertDialog offer = waitDialog("Nessun account trovato");
        press(offer, DialogInterface.BUTTON_POSITIVE); // "Nuovo Account"
        assertEquals(3, page(s));
        // The account page starts with the e-mail that came from Facebook.
        assertEquals("nuovo.fb@example.com", ((EditText) s.findViewById(R.id.startFBMail)).getText().toString());
        type(s, R.id.startFBUsername, "nuovofb");
        type(s, R.id.startFBPassword, "pw123");
        s.findViewById(R.id.startFBButton).performClick();
        Home home = restartedIntoHome(s);
        // The new username must reach Home's header after the restart.
        assertEquals("nuovofb", ((TextView) home.findViewById(R.id.homeUser)).getText().toString());
    }

    @Test
    public void facebookWithoutAccountAssociatesAnExistingOne() {
        Start s = fbLogin(me("556", "altro.fb@example.com"));
        AlertDialog offer = waitDialog("Nessun account trovato");
        press(offer, DialogInterface.BUTTON_NEGATIVE); // "Associa"
        assertEquals(3, page(s));
        // Linking needs only an e-mail and a password, so the username field is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.startFBUsername).getVisibility());
        type(s, R.id.startFBMail, TestSupport.MARIO);
        type(s, R.id.startFBPassword, TestSupport.MARIO_PASSWORD);
        s.findViewById(R.id.startFBButton).performClick();
        Home home = restartedIntoHome(s);
        assertEquals("mario", ((TextView) home.findViewById(R.id.homeUser)).getText().toString());
        // The account was linked with mario's password, yet the stored login type is still
        // Facebook.
        assertEquals(Utility.FB_LOGIN, Utility.getUserData(home, "login_type", 0));
    }

    @Test
    public void facebookWithoutEmailAsksForOneThenOpensHome() {
        Start s = fbLogin(me("557", null));
        AlertDialog ask = waitDialog("Non \u00e8 presente una mail");
        // Only an e-mail is typed on the account page here; no username or password is entered.
        press(ask, DialogInterface.BUTTON_POSITIVE); // "Inserisci"
        assertEquals(3, page(s));
        type(s, R.id.startFBMail, "senza.mail@example.com");
        s.findViewById(R.id.startFBButton).performClick();
        Home home = restartedIntoHome(s);
        assertEquals("senza.mail@example.com", Utility.getUserData(home, "email"));
        // The failure text is the message JUnit shows if no username view is found; with no
        // username chosen, the first Home must ask for one.
        assertTrue("no username dialog", HomeStartupTest.shown(R.id.flUsername) != null); // first login
    }

    @Test
    public void facebookAccountPageCodesShowTheirMessages() {
        Start s = fbLogin(me("558", "x.fb@example.com"));
        press(waitDialog("Nessun account trovato"), DialogInterface.BUTTON_NEGATIVE); // "Associa"
        View action = s.findViewById(R.id.startFBButton);
        type(s, R.id.startFBMail, TestSupport.MARIO);
        type(s, R.id.startFBPassword, "sbagliata");
        // The same account page is reused, and each step changes only the fields under test.
        assertEquals("Errore login: password errata.", toastAfter(action));   // 1002
        type(s, R.id.startFBMail, "nessuno@example.com");
        assertEquals("Errore login: email inesistente.", toastAfter(action));  // 1001
        type(s, R.id.startFBMail, "luca.verdi@example.com");
        type(s, R.id.startFBPassword, "luca123");
        // Checking only the prefix avoids the accented character that follows.
        assertTrue(toastAfter(action).startsWith("Errore login: E-Mail gi"));  // 1008: linked elsewhere

        // Back returns to the first page and shows the account offer again, so it has to be waited
        // for and answered once more.
        s.findViewById(R.id.startFBBack).performClick();                      // offers both again
        assertEquals(0, page(s));
        press(waitDialog("Nessun account trovato"), DialogInterface.BUTTON_POSITIVE); // "Nuovo Account"
        // The password from the link attempt is still in its field, so only the username and
        // e-mail need setting for the new-account path.
        type(s, R.id.startFBUsername, "nuovofb");
        type(s, R.id.startFBMail, "nonmail");
        assertEquals("Errore login: E-Mail non valida.", toastAfter(action));  // 1007
        type(s, R.id.startFBMail, "nuovo.fb@confirm.example");
        // The confirm.example address again ends in the confirmation dialog, and Start stays open.
        assertTrue(message(dialogAfter(action)).contains("e-mail di conferma")); // 1010
        assertFalse(s.isFinishing());
    }

    // ---------------------------------------------------------------- job 4: pages and links

    @Test
    public void pagesFlipAndTheProblemsLinkOpensTheBrowser() {
        Start s = start();
        s.findViewById(R.id.startLogin).performClick();
        assertEquals(1, page(s));
        s.findViewById(R.id.startLoginBack).performClick();
        assertEquals(0, page(s));
        s.findViewById(R.id.startRegister).performClick();
        assertEquals(2, page(s));
        s.findViewById(R.id.startRegisterBack).performClick();
        assertEquals(0, page(s));
        s.findViewById(R.id.startRegister).performClick();
        // Both key events are needed: Activity starts tracking Back on key-down and acts on it at
        // key-up.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, page(s));
        assertFalse(s.isFinishing());

        s.findViewById(R.id.startLogin).performClick();
        s.findViewById(R.id.loginProblems).performClick();
        Intent browser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The problems link opens a browser view of a page on the app's server.
        assertTrue(browser.getData().toString().endsWith("/problemi_login.asp"));

        // Back from the login page flips to the first page; only Back on the first page finishes
        // Start.
        s.onBackPressed();
        assertEquals(0, page(s));
        s.onBackPressed();
        assertTrue(s.isFinishing());
    }

    @Test
    public void theScreenWakeLockIsReleasedWhenStartIsDestroyed() {
        ActivityController<Start> c = Robolectric.buildActivity(Start.class).setup();
        // The latest wake lock is taken to be the one Start acquired during setup.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        c.pause().stop().destroy();
        // Destroying Start must release that same lock.
        assertFalse(lock.isHeld());
    }
}
