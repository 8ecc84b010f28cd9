/*
 * Runs the home screen and every panel opened from it. onCreate fills the header from stored user
 * data through Utility, then gives each menu button an animation that slides the five buttons away
 * and inflates one panel into viewContainer; closeWindow empties the container and slides the
 * buttons back. Network calls go through HttpRequest inside AsyncTask subclasses that bind list
 * adapters in onPostExecute, so a panel must bind its views (rankList, tryAgainC, matchList,
 * searchList, favsList) before its tasks finish. Match data flows from RefreshMatchesAndLists into
 * temp_matches and through refreshMatchList into match_items. Push broadcasts reach
 * mHandleMessageReceiver, which refreshes matches or achievements or appends to the open chat.
 */
package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.FacebookError;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hb.views.PinnedSectionListView;
import com.melritor.app.list.AchiviementAdapter;
import com.melritor.app.list.AchiviementItem;
import com.melritor.app.list.ChatAdapter;
import com.melritor.app.list.ChatItem;
import com.melritor.app.list.ChatViewAdapter;
import com.melritor.app.list.ChatViewItem;
import com.melritor.app.list.ExtraAdapter;
import com.melritor.app.list.ExtraItem;
import com.melritor.app.list.FBListAdapter;
import com.melritor.app.list.FBListItem;
import com.melritor.app.list.FavListAdapter;
import com.melritor.app.list.FavListItem;
import com.melritor.app.list.MatchAdapter;
import com.melritor.app.list.MatchItem;
import com.melritor.app.list.RankingAdapter;
import com.melritor.app.list.RankingItem;
import com.melritor.app.list.SchoolAdapter;
import com.melritor.app.list.SchoolItem;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.ServerUtilities;
import com.jalsarex.app.utils.Utility;
import com.jalsarex.app.utils.WakeLocker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.rubengees.introduction.entity.Slide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import io.paperdb.Paper;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Home screen. It hosts the ranking list (region, school or friends), the two-level extras list,
 * the match refresh and push registration.
 * <p>
 * Rankings show one at a time in rankList. Each inner task loads one scope into the
 * list and makes its rows open a challenge dialog. A load that fails shows tryAgainC, whose button
 * retries the same task.
 * <p>
 * Lint warnings about case conversion without an explicit locale are suppressed for the whole
 * activity.
 */
@SuppressLint("DefaultLocale")
public class Home extends Activity {
    /**
     * Set to this activity in onCreate before any listener is attached. Nested tasks and listeners
     * use it to start Challenge and Game and to read or write user data through Utility.
     */
    Context context;

    /**
     * Progress dialog of the game status check started by blockApp; it is dismissed in that
     * check's onPostExecute.
     */
    protected ProgressDialog loginProgress;
    /**
     * Progress dialog of the running RefreshMatchesAndLists, replaced by each new task. onPause
     * and onDestroy cancel it while it is showing, and the ten-second timer of that task tests
     * isShowing on whichever dialog the field holds when the timer fires.
     */
    protected ProgressDialog downloadMatches;

    /**
     * Filled in steps of 25 from the stored user_level in onCreate.
     */
    private ProgressBar userProgress;

    /**
     * Welcome text showing the stored username, or a dash when none is stored.
     */
    private TextView welcomeUser;
    /**
     * Contest status line; its colour and text follow the stored user_partecipate value.
     */
    private TextView statusText;
    /**
     * First of four level badges. onCreate gives the badges their orange images up to the stored
     * level, so level 2 lights the first three and level 3 lights all four.
     */
    private ImageView userProgress1;
    private ImageView userProgress2;
    private ImageView userProgress3;
    private ImageView userProgress4;
	// Connection issues
    private Button tryAgainButton;
    /**
     * Retry strip of the ranking panel, bound when that panel opens. Every ranking task hides it
     * in onPreExecute and shows it, with a retry listener for its own kind, when the reply is
     * null.
     */
    private LinearLayout tryAgainC;
    /**
     * Holds the five menu buttons; hidden while a panel is open and made visible again by
     * closeWindow.
     */
    private LinearLayout menuContainer;

    /**
     * The five menu buttons play, ranking, achievements, options and extra move as a group: panel
     * openers slide them away and disable them once the slide ends, and closeWindow enables them
     * and animates both translations back to zero.
     */
    Button playButton;
    Button rankingButton;
    Button achiviementsButton;
    Button optionsButton;
    Button extraButton;
    Button logoutButton;
    private Button tutorialButton;

    /**
     * Opens the conversation list through goToChat, the same path the QUEUE_CHAT intent extra
     * takes.
     */
    private ImageView chatButton;

    ImageView logo;
    /**
     * Header avatar; tapping it opens the user's own stats panel.
     */
    ImageView userImage;
    TextView user;
    /**
     * Shows the stored score text, or 0 when none is stored.
     */
    TextView score;

    /**
     * Sideways slide distance in pixels, computed from 500 dp; at a display density of 2.0 it is
     * 1000 px. Panel openers move the buttons to minus this value, well past the left edge.
     */
    private int vcMenuLeftOut;
    /**
     * Downward slide distance in pixels, computed from 300 dp (600 px at density 2.0), used by the
     * stats, chat and profile openers.
     */
    private int vcMenuTopOut;

    /**
     * Scope buttons of the ranking panel, found again on every opening; each records its rankIndex
     * and starts its own ranking task.
     */
    private Button rankWorldButton;
    private Button rankRegionButton;
    private Button rankProvinceButton;
    private Button rankCityButton;
    private Button rankSchoolButton;
    private Button rankFriendsButton;
    /**
     * Title text the ranking tasks write, for example Classifica: Mondo. Bound to the ranking
     * header when that panel opens and to the search header when the play panel opens, since both
     * panels write through this field.
     */
    private TextView rankHeader;

    /**
     * Holds at most the one open panel; onBackPressed uses its child count to tell whether a panel
     * is open.
     */
    LinearLayout viewContainer;


	/* - - - - - - - - - - - - */
	// EXTRA
    private ListView mExtraList;

    /**
     * Favourites list of the play panel, found on each opening. initializeFavsList binds its
     * result here, so this must be set before that task finishes.
     */
    private ListView favsList;
    /**
     * Favourites built in the background by refreshFavs and initializeFavsList. When set, the play
     * panel binds it at once instead of loading, and the search list shows it when the search box
     * is emptied or a search fails.
     */
    protected ArrayList<FavListItem> fav_items;

    /**
     * Search results list of the play panel. The filter drill-down reuses it for provinces, towns
     * and schools, replacing its adapter and click listener at each level.
     */
    private ListView searchList;
    /**
     * Achievements list, bound when that panel opens; the push receiver refreshes achievements
     * only while it is shown.
     */
    private ListView achList;
    /**
     * Sectioned match list of the play panel, bound from match_items.
     */
    private PinnedSectionListView matchList;
    /**
     * Sectioned rows built by refreshMatchList. They outlive the panel, so reopening the play
     * panel shows the last list without waiting for a refresh.
     */
    private ArrayList<MatchItem> match_items;
    /**
     * Raw GetMatches reply. refreshMatchList reads group 0 as completed challenges, 1 as matches
     * waiting for the opponent, 2 as pending challenges, 3 as pending tests and 4 as completed
     * tests.
     */
    private ArrayList<ArrayList<Map<String, String>>> temp_matches;
    /**
     * GetChats reply, one inner list per conversation: entry 0 is the header with me, you, code
     * and the other user's profile, and later entries are messages with text and who. Conversation
     * rows are built in the same order, so a row index is also a conversation index.
     */
    private ArrayList<ArrayList<Map<String, String>>> conversations;

    /**
     * Facebook friends list of the play panel; initializeFacebookList binds it, so the panel finds
     * it before loading.
     */
    private ListView fbList;
    /** Set once a failed Facebook friends load has been sent again. */
    private boolean fbListRetried;
    private ArrayList<FBListItem> fb_items;

    /**
     * Message list of the chat shown by openChat; the push receiver rebinds it when a message
     * arrives for that chat.
     */
    private ListView messages;
    /**
     * Messages of the chat opened by openChat, replaced on each opening. The push receiver and the
     * send and delete handlers change it and then rebind messages with a fresh adapter.
     */
    private ArrayList<ChatViewItem> chatMessages;

	/* COMPONENTI RANKING LIST */
	// List
    private ListView rankList;

    /**
     * Set by a ranking task when its reply is an empty list, so onPostExecute shows the one
     * placeholder row with no challenge listener; each task clears it in onPreExecute.
     */
    private boolean filterDataNull;


    /**
     * Set when a school lookup gives no schools, so the single placeholder row does something else
     * when tapped: in the search and ranking drill-downs it filters by the chosen town, in the
     * options flow it opens the school suggestion dialog.
     */
    private boolean noSchools;

    /**
     * Guard of RefreshMatchesAndLists: set before GetMatches and cleared in onPostExecute, so a
     * task whose doInBackground finds it set skips the request and rebuilds from the temp_matches
     * already held.
     */
    private boolean refreshingMatches = false;
    /**
     * Set from the QUEUE_GAME intent extra. The first refreshMatchList that builds the lists
     * clears it and starts Game with the match extras of the launching intent, so the game starts
     * once.
     */
    private boolean gameActivityQueue = false;
    /**
     * Together with currentChatID, tells the push receiver whether a new message belongs to the
     * chat on screen. openChat sets both; its close button clears this flag.
     */
    private boolean chatOpened = false;
    private String currentChatID;

    /**
     * Preferences file holding the sound and notes toggles; logout clears it.
     */
    SharedPreferences optionPrefs;
    /**
     * True when the stored login_type equals Utility.APP_LOGIN. When false the user came through
     * Facebook, which turns on the friends list, the Graph profile picture and the first-login
     * username dialog.
     */
    boolean app_login;
    /**
     * Ranking filter picked in the region, province, town, school drill-down. Each pick sets its
     * own level and empties the other three, and every opening of the panel empties all four.
     * Picking a region and then a province leaves only the province set, so GetRanking sees the
     * province alone.
     */
    private String rankFilterSchoolID;
    private String rankFilterCommonID;
    private String rankFilterProvinceID;
    private String rankFilterRegionID;

    /**
     * Province and town picked in the options school flow. They go into stored user data, together
     * with the school, only when SetSchool replies 1000 or 1010.
     */
    private String cid, cname, pid, pname;
    /**
     * Text of the me/friends Graph reply, set in onCreate and by initializeFacebookList and sent
     * to GetContacts. Empty for app logins or when the request failed.
     */
    private String fbFriendsIds = "";
    /**
     * Search filter of the play panel, set by the province, town, school drill-down. Each pick
     * sets its level and empties the other two, and SearchFilterTask sends all three.
     */
    private String searchFilterCommonID;
    private String searchFilterSchoolID;
    private String searchFilterProvinceID;
    /**
     * Last non-empty text typed in the play search box; SearchFilterTask sends it with the filter
     * IDs.
     */
    public String favSearchText = "";

    /**
     * 1 while the play panel is open and 0 after closeWindow; refreshMatchList rebinds matchList
     * only while it is 1.
     */
    private int currentView = 0;

    /**
     * Scope loaded when the ranking panel opens: 0 RankingFriendTask, 1 school, 2 world, 3 city, 4
     * province, 5 region. The scope buttons update it, so after tapping city it is 3 and reopening
     * the panel runs RankingCityTask.
     */
    private int rankIndex = 0;

    /**
     * Spinner shown while showBlockedUi loads its banner; Picasso's callback dismisses it on
     * success and on error.
     */
    ProgressDialog progressDialog;

    /**
     * Loads remote profile pictures into image views for the header, stats, options and profile
     * panels.
     */
    ImageLoader imageLoader;

    /**
     * Empty until onCreate reads the stored user_id; sent with most server calls.
     */
    String user_id = "";
    String fb_id;
    /**
     * Stored fbtoken of a Facebook login, passed to initializeFacebookList.
     */
    String token;
    /**
     * Push registration ID, taken from GCMRegistrar's stored value or from
     * GCMBackgroundRegistering; ServerUtilities.register sends it to the server.
     */
    String regId = "";

	// PUSH NOTIFICATION //
    GoogleCloudMessaging gcm;
    /**
     * Task that sends regId to the server; set back to null when it finishes, so onDestroy cancels
     * it only while it is still running.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * Screen-dim wake lock taken in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * App indexing client built at the end of onCreate; onStart connects it and onStop disconnects
     * it.
     */
    private GoogleApiClient client;

    /**
     * Facebook login button of the options panel, found on each opening; hidden when an account is
     * already linked or after the server accepts the link.
     */
    private LoginButton authButton;

    private LinearLayout ll = null;

    // Push messages: "tipo" selects what has to be refreshed
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each DISPLAY_MESSAGE broadcast; registered at the end of
        // onCreate and unregistered in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            // WakeLocker keeps the device awake while the push is handled; the tipo 4 branch
            // releases it after updating the chat.
            WakeLocker.acquire(getApplicationContext());
            // The push payload is a Bundle under DATA. Its tipo value picks what to refresh, and
            // id_user and testo are read only for chat messages.
            Bundle data = intent.getBundleExtra("DATA");
            // Types 1 and 2 both rebuild temp_matches, and the match list when the play panel is
            // open, through a new RefreshMatchesAndLists.
            if (data.getString("tipo").equals("1")) {
                new RefreshMatchesAndLists().execute();
            } else if (data.getString("tipo").equals("2")) {
                new RefreshMatchesAndLists().execute();
            } else if (data.getString("tipo").equals("3")) {
                // like tipo 4, only while its panel (the achievements list) is shown
                if (achList != null && achList.isShown())
                    new RefreshAchiviements().execute();
            } else if (data.getString("tipo").equals("4")) {
                // new chat message from the user whose chat is currently open
                if (chatOpened && currentChatID.equals(data.getString("id_user"))) {
                    // The pushed text becomes a type 0 row appended at the end, and a fresh
                    // adapter over the same list makes it appear.
                    ChatViewItem item = new ChatViewItem(0, null, data.getString("testo"));
                    chatMessages.add(item);
                    ChatViewAdapter adapter = new ChatViewAdapter(Home.this, R.layout.chat_item_base,
                            chatMessages);
                    messages.setAdapter(adapter);
                }
                WakeLocker.release();
            }
        }
    };

    /**
     * Links the Facebook session just opened to the current app account. In the background a Graph
     * me request reads the profile; when its email equals the stored USER_EMAIL, FBAssociation is
     * sent with the stored password, that email and the Facebook id. onPostExecute turns the reply
     * code into a message and, for every code but 1000, clears the stored Facebook data and closes
     * the session; null and EXCEPTION replies change nothing.
     */
    private void onSessionStateChange(final Session session, SessionState state,
                                      Exception exception) {
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String returnV = null;
                Bundle parameters = new Bundle();
                // Fields asked of the Graph me request; only email and id are read below.
                parameters.putString("fields", "id, first_name, last_name, email,"
                        + "gender, birthday, location");

                /* make the API call */
                Request request = new Request(
                        session,
                        "me",
                        parameters,
                        null
                );

                // executeAndWait blocks until Graph answers, which is why it stays in
                // doInBackground.
                Response response = request.executeAndWait();
                // With no graph object, as when the request fails, returnV stays null and
                // onPostExecute does nothing.
                if (response.getGraphObject() != null) {

                    Map<String, Object> fb_map = response.getGraphObject().asMap();
                    // A missing Facebook email is treated like a different one, so no link request
                    // is sent.
                    if (fb_map.get("email") == null
                            || !fb_map.get("email").equals(Utility.getUserData(context, "USER_EMAIL"))) {
                        returnV = "343"; // custom error code: Facebook email differs from the account email
                    } else {
                        returnV = HttpRequest.FBAssociation(Utility.getUserData(Home.this, "USER_PASSWORD"),
                                Utility.getUserData(context, "USER_EMAIL"),
                                (String) fb_map.get("email"),
                                (String) fb_map.get("id"),
                                Home.this);
                    }
                }
                return returnV;
            }

            @Override
            protected void onPostExecute(String result) {
                // Null comes from a failed Graph request; EXCEPTION, in any letter case, is
                // skipped as well.
                if (result != null && !result.equalsIgnoreCase("EXCEPTION")){
                    if (result.equals("1000")){ //SE TUTTO ANDATO A BUON FINE
                        // Success keeps the stored Facebook data and only hides the link button.
                        Log.d("FB_LOGINAUS", result);
                        authButton.setVisibility(View.GONE);
                    }else if (result.equals("343")){
                        Toast.makeText(Home.this, "Different Email is registered",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }else if (result.equals("1003")){
                        Toast.makeText(Home.this, " Campo username vuoto.",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }else if (result.equals("1004")){
                        Toast.makeText(Home.this, "Campo password vuoto.",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }else if (result.equals("1005")){
                        Toast.makeText(Home.this, "Campo username vuoto.",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }else if (result.equals("1006")){
                        Toast.makeText(Home.this, "Campo email vuoto.",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }else if (result.equals("1007")){
                        Toast.makeText(Home.this, "E-Mail non valida.",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }else if (result.equals("1008")){
                        Toast.makeText(Home.this, "E-Mail gi\u0413\u00a0 utilizzata.",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }else if (result.equals("1010")){
                        // 1010 shows an alert instead of a toast, with one Ok button that only
                        // dismisses it; the Facebook data is cleared as with the other failures.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Home.this);
                        alertDialog.setMessage("Il tuo account \u0413\u0401 in attesa di essere verificato. Ti abbiamo inviato una e-mail di conferma.")
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setTitle("Registrazione effettuata");

                        AlertDialog alert = alertDialog.create();
                        alert.show();
                        clearFbData();
                    }else if (result.equals("1023")){
                        Toast.makeText(Home.this, "Errore login: Non puoi accedere.",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }else if (result.equals("1012")){
                        Toast.makeText(Home.this, "id facebook gi\u0413\u00a0 esistente nel db",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                        // Code 1012 clears the data like the other failures but also hides the
                        // link button.
                        authButton.setVisibility(View.GONE);

                    }else{
                        Toast.makeText(Home.this, "Account Non \u0413\u0401 possibile connettersi a Facebook",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }
                }
            }
        }.execute();
    }

    /**
     * Undoes a failed link: both FBLogin keys become empty strings, which the options panel and
     * logout read as not linked, and an active session is closed with its token cleared.
     */
    private void clearFbData() {
        Utility.setUserData(context, "FBLogin_ID", "");
        Utility.setUserData(context, "FBLogin_email", "");
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

	/**
	 * Builds the screen in a fixed order: wake lock and thread policy, layout, optional ad dialog,
	 * Facebook friends fetch, stored profile into the header, one click listener per menu button,
	 * then the push receiver, registration and the app indexing client. Views are found before the
	 * listeners that use them are set.
	 */
	@Override
	@SuppressLint({ "DefaultLocale", "Wakelock" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen-dim wake lock acquired without a timeout. It keeps the screen on, at least
		// dimmed, until onDestroy releases it.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		mWakeLock.acquire();
		// On API levels above 9 the thread policy becomes permitAll, which lets the direct network
		// calls on the main thread go ahead: the ad image download and the friends request below,
		// and later calls such as AddFav in openProfile.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		setContentView(R.layout.home_layout);
		// With the ALERT extra, a dialog shows the intent's description and image; it cannot be
		// cancelled, so only its close button dismisses it.
		if (getIntent().getBooleanExtra("ALERT", false)) {

			String description = getIntent().getStringExtra("description");
			String image = getIntent().getStringExtra("image");

			final Dialog adsDialog = new Dialog(this, R.style.DialogTheme);
			adsDialog.setCancelable(false);
			adsDialog.setContentView(R.layout.ads_layout);
			TextView descriptionTextView = (TextView) adsDialog
					.findViewById(R.id.adsDescription);
			Button cancelBtn = (Button) adsDialog.findViewById(R.id.adsClose);
			ImageView adsImage = (ImageView) adsDialog
					.findViewById(R.id.adsImage);
			descriptionTextView.setText(description);
			descriptionTextView.setBackgroundResource(R.color.md_red_app);

			// The image is read synchronously. A malformed URL is an IOException too, so it lands
			// in the same catch; bmp then stays null and the image view is left empty.
			Bitmap bmp = null;
			try {
				URL url = new URL(image);
				InputStream in = url.openConnection().getInputStream();
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			adsImage.setImageBitmap(bmp);
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adsDialog.dismiss();
				}
			});

			adsDialog.show();
		}
		// QUEUE_GAME defers starting Game until refreshMatchList has built the match lists.
		if (getIntent().getBooleanExtra("QUEUE_GAME", false))
			gameActivityQueue = true;

		context = this;
		// This is the same preferences file the options toggles
		// write with MODE_PRIVATE, so both read and write OPTION_SOUND and OPTION_NOTES.
		optionPrefs = getSharedPreferences("com.jalsarex.app", Context.MODE_PRIVATE);

		// The stored login_type is compared with Utility.APP_LOGIN; any other value takes the
		// Facebook paths below.
		app_login = (Utility.getUserData(this, "login_type", 0) == Utility.APP_LOGIN);

		// Facebook logins read me/friends synchronously here so fbFriendsIds is ready for the
		// contacts list; on a Graph error it stays empty.
		if (!app_login) {
			token = Utility.getUserData(this, "fbtoken");
			Session session = Session.getActiveSession();

			Request request = new Request(session, "me/friends");

			Response response = request.executeAndWait();
			if (response.getError() == null) {
				fbFriendsIds = response.getGraphObject().getInnerJSONObject()
						.toString();
			}

		}
		// Keeps the empty default when no user_id is stored, so user_id never becomes null here.
		if (Utility.getUserData(this, "user_id") != null)
			user_id = Utility.getUserData(this, "user_id");

		Log.v("USER_ID", user_id);

		imageLoader = new ImageLoader(this);

		// Menu and header views are found once here; panel views are found again on every opening,
		// since each panel is inflated anew.
		menuContainer = (LinearLayout) findViewById(R.id.homeMenuC);
		playButton = (Button) findViewById(R.id.homePlayButton);
		optionsButton = (Button) findViewById(R.id.homeOptionsButton);
		achiviementsButton = (Button) findViewById(R.id.homeAchiviementsButton);
		rankingButton = (Button) findViewById(R.id.homeRankingButton);
		extraButton = (Button) findViewById(R.id.homeExtraButton);
		tutorialButton = (Button) findViewById(R.id.tutorialButton);
		userProgress = (ProgressBar) findViewById(R.id.userProgress);

		logo = (ImageView) findViewById(R.id.homeLogo);
		userImage = (ImageView) findViewById(R.id.homeUserImage);
		chatButton = (ImageView) findViewById(R.id.homeChat);

		userProgress1 = (ImageView) findViewById(R.id.userProgress1);
		userProgress2 = (ImageView) findViewById(R.id.userProgress2);
		userProgress3 = (ImageView) findViewById(R.id.userProgress3);
		userProgress4 = (ImageView) findViewById(R.id.userProgress4);
		score = (TextView) findViewById(R.id.homeScore);
		user = (TextView) findViewById(R.id.homeUser);
		welcomeUser = (TextView) findViewById(R.id.welcomeUsername);
		statusText = (TextView) findViewById(R.id.statusText);

		user = (TextView) findViewById(R.id.homeUser);
		viewContainer = (LinearLayout) findViewById(R.id.homeViewContainer);
		// Marks the tutorial as done with a direct call on the main thread, then opens the stored
		// user_tutorial address in a browser when one is stored.
		tutorialButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HttpRequest.SetTutorialDone(user_id, context);
				if(Utility.getUserData(Home.this, "user_tutorial")!=null){
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.getUserData(Home.this, "user_tutorial")));
					startActivity(browserIntent);
				}
			}
		});
		// user_level is stored as text. Null or the word null shows only the first badge; 0 to 3
		// light one to four badges; any other number leaves the layout's images.
		if (Utility.getUserData(this, "user_level") == null)
			userProgress1.setImageResource(R.drawable.principiante_orange);
		else if (Utility.getUserData(this, "user_level").equals("null"))
			userProgress1.setImageResource(R.drawable.principiante_orange);
		else
			switch (Integer.valueOf(Utility.getUserData(this, "user_level"))) {
			case 0:
				userProgress1.setImageResource(R.drawable.principiante_orange);
				break;
			case 1:
				userProgress1.setImageResource(R.drawable.principiante_orange);
				userProgress2.setImageResource(R.drawable.intermedio_orange);
				break;
			case 2:
				userProgress1.setImageResource(R.drawable.principiante_orange);
				userProgress2.setImageResource(R.drawable.intermedio_orange);
				userProgress3.setImageResource(R.drawable.esperto_orange);
				break;
			case 3:
				userProgress1.setImageResource(R.drawable.principiante_orange);
				userProgress2.setImageResource(R.drawable.intermedio_orange);
				userProgress3.setImageResource(R.drawable.esperto_orange);
				userProgress4.setImageResource(R.drawable.campione_orange);
				break;
			default:
				break;
			}
		// ProgressBar
		if (Utility.getUserData(this, "user_level") != null
				&& !Utility.getUserData(this, "user_level").equals("null")) {
			// Each level fills a quarter of the bar. Level 0 gives 25, level 2 gives 75 and level
			// 3 gives 100. With no stored level, or "null", the bar shows 25.
			userProgress.setProgress((Integer.valueOf(Utility.getUserData(this,
					"user_level")) + 1) * 25);
		} else
			userProgress.setProgress(25);

		// TextView
		if (Utility.getUserData(this, "score") != null)
			score.setText(Utility.getUserData(this, "score"));
		else
			score.setText("0");
		// A missing username shows a dash in both the header and the welcome text.
		user.setText((Utility.getUserData(this, "username") == null ? "-" : Utility
				.getUserData(this, "username")));
		welcomeUser.setText((Utility.getUserData(this, "username") == null ? "-" : Utility
				.getUserData(this, "username")));
		// A user_partecipate of 1 gives the white text for taking part in the contest; any other
		// value, or none, gives the red text for not taking part.
		if (Utility.getUserData(this, "user_partecipate") != null) {
			if (Utility.getUserData(this, "user_partecipate").equals("1")) {
				statusText.setTextColor(ContextCompat.getColor(this, android.R.color.white));
				statusText.setText("Partecipi al contest");
			} else {
				statusText.setTextColor(ContextCompat.getColor(this, R.color.md_red_app));
				statusText.setText("Non partecipi al contest");

			}
		} else {
			statusText.setTextColor(ContextCompat.getColor(this, R.color.md_red_app));
			statusText.setText("Non partecipi al contest");
		}

		// DP
		vcMenuLeftOut = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 500, getResources()
						.getDisplayMetrics());
		vcMenuTopOut = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 300, getResources()
						.getDisplayMetrics());

		// Facebook logins store and show the Graph picture of the stored fbid at 200 by 200; the
		// stored user_image_url is reused by the stats and options panels.
		if (!app_login) {
			Utility.setUserData(Home.this, "user_image_url", "https://graph.facebook.com/"
					+ Utility.getUserData(this, "fbid")
					+ "/picture?width=" + 200 + "&height=" + 200);
			imageLoader.DisplayImage("https://graph.facebook.com/"
					+ Utility.getUserData(this, "fbid")
					+ "/picture?width=" + 200 + "&height=" + 200, userImage);
		} else {
			// App logins use a drawable chosen by stored sex: m male, f female, any other value or
			// none the default profile icon.
			if (Utility.getUserData(this, "sex") != null) {
				if (Utility.getUserData(this, "sex").equals("m"))
					userImage.setImageResource(R.drawable.male);
				else if (Utility.getUserData(this, "sex").equals("f"))
					userImage.setImageResource(R.drawable.female);
				else { // no sex
					userImage
							.setImageResource(R.drawable.com_facebook_profile_default_icon);
				}
			} else { // null
				userImage
						.setImageResource(R.drawable.com_facebook_profile_default_icon);
			}
		}
		// QUEUE_CHAT opens the conversation list straight away.
		if (getIntent().getBooleanExtra("QUEUE_CHAT", false))
			goToChat();

		// A Facebook login whose firstlogin is 0 must pick a username first. The dialog cannot be
		// cancelled: Back closes the session and returns to Start, OK sends the typed name with
		// FBFirstLogin.
		if (!app_login) {
			if (Utility.getUserData(this, "firstlogin").equals("0")) {

				final Dialog commentDialog = new Dialog(this,
						R.style.DialogTheme);
				commentDialog.setCancelable(false);
				commentDialog.setContentView(R.layout.first_login_username);
				Button okBtn = (Button) commentDialog
						.findViewById(R.id.ok);
				Button backBtn = (Button) commentDialog
						.findViewById(R.id.back);

				backBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Session.getActiveSession() != null)
							Session.getActiveSession()
									.closeAndClearTokenInformation();
						// Back leaves this screen for Start and finishes it, so the user logs in
						// again from there.
						Intent intent = new Intent(Home.this, Start.class);
						startActivity(intent);
						finish();
					}
				});
				final EditText usernameTxt = (EditText) commentDialog
						.findViewById(R.id.flUsername);
				okBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						AsyncTask<Void, Void, String> firstLoginTask = new AsyncTask<Void, Void, String>() {
							private ProgressDialog firstLoginProgress;

							@Override
							protected String doInBackground(Void... params) {
								return HttpRequest.FBFirstLogin(
										user_id,
										usernameTxt.getText().toString(), Home.this);
							}

							@Override
							protected void onPostExecute(String result) {
								firstLoginProgress.dismiss();
								// 1050 stores the name, shows it and closes the dialog; 1055 also
								// closes it. 1051 to 1054 keep the dialog open with a message so
								// the user can try again, and other codes do nothing.
								if (result.equals("1050")) {
									Utility.setUserData(Home.this, "username", usernameTxt.getText()
											.toString());
									// The name is read back from user data; the text null shows a
									// dash.
									user.setText(((Utility.getUserData(Home.this,
											"username").equals("null")) ? "-"
													: Utility.getUserData(Home.this,
													"username")));
									commentDialog.dismiss();
								} else if (result.equals("1051")) {
									Toast.makeText(Home.this, "Utente vuoto. Riprova.",
											Toast.LENGTH_LONG).show();
								} else if (result.equals("1052")) {
									Toast.makeText(Home.this,
											"Username vuoto. Riprova.",
											Toast.LENGTH_LONG).show();
								} else if (result.equals("1053")) {
									Toast.makeText(Home.this,
											"Username gi\u043f\u0457\u0405 in uso. Riprova.",
											Toast.LENGTH_LONG).show();
								} else if (result.equals("1054")) {
									Toast.makeText(Home.this,
											"Utente non esistente. Riprova.",
											Toast.LENGTH_LONG).show();
								} else if (result.equals("1055")) {
									Toast.makeText(Home.this,
											"Username non necessario.",
											Toast.LENGTH_LONG).show();
									commentDialog.dismiss();
								}
							}

							@Override
							protected void onPreExecute() {
								// onPreExecute runs on the UI thread before doInBackground, so the
								// dialog exists when onPostExecute dismisses it.
								firstLoginProgress = ProgressDialog.show(Home.this, "",
										"Salvando i dati...", true);
							}
						};
						firstLoginTask.execute();
					}
				});
				commentDialog.show();
			}
		} else {
			// App logins start loading favourites now, so the play panel may already find
			// fav_items filled.
			refreshFavs(Utility.getUserData(Home.this, "user_id"));
		}

		// Opens the user's own stats: the buttons slide down by vcMenuTopOut, and when the slide
		// ends the menu hides, the buttons are disabled, stats_layout is inflated and GetStats
		// loads the numbers for user_id.
		userImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any open panel is removed first, so the container holds only the stats.
				viewContainer.removeAllViews();
				AnimatorSet stats = new AnimatorSet();
				// The down-slide openers move all five buttons together by vcMenuTopOut, 600 px at
				// density 2.0.
				stats.playTogether(ObjectAnimator.ofFloat(playButton,
						"translationY", (float) vcMenuTopOut),
						ObjectAnimator.ofFloat(rankingButton, "translationY",
								(float) vcMenuTopOut),
						ObjectAnimator.ofFloat(optionsButton, "translationY",
								(float) vcMenuTopOut),
						ObjectAnimator.ofFloat(achiviementsButton,
								"translationY", (float) vcMenuTopOut),
						ObjectAnimator.ofFloat(extraButton, "translationY",
								(float) vcMenuTopOut));
				stats.addListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The menu is hidden and the buttons disabled only once the slide ends, so
						// the slide stays visible.
						menuContainer.setVisibility(View.GONE);
						playButton.setEnabled(false);
						optionsButton.setEnabled(false);
						achiviementsButton.setEnabled(false);
						extraButton.setEnabled(false);
						rankingButton.setEnabled(false);
						// inflate attaches the layout to viewContainer, so its close button can be
						// found through the activity.
						View.inflate(Home.this, R.layout.stats_layout,
								viewContainer);

						((Button) findViewById(R.id.homeInflateClose))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										closeWindow();
									}
								});

						final ImageView statsUserImage = (ImageView) viewContainer
								.findViewById(R.id.statsUserImage);
						final TextView statsUserName = (TextView) viewContainer
								.findViewById(R.id.statsUserName);
						final TextView statsWon = (TextView) viewContainer
								.findViewById(R.id.statsWon);
						final TextView statsLost = (TextView) viewContainer
								.findViewById(R.id.statsLost);
						final TextView statsPlayed = (TextView) viewContainer
								.findViewById(R.id.statsPlayed);
						final TextView statsEqualized = (TextView) viewContainer
								.findViewById(R.id.statsEqualized);
						final TextView statsScore = (TextView) viewContainer
								.findViewById(R.id.statsScore);
						final TextView statsScoreMax = (TextView) viewContainer
								.findViewById(R.id.statsScoreMax);
						final TextView statsScoreMed = (TextView) viewContainer
								.findViewById(R.id.statsScoreMed);
						final TextView statsScoreMin = (TextView) viewContainer
								.findViewById(R.id.statsScoreMin);

						// GetStats runs in the background; the progress dialog covers it and is
						// dismissed first in onPostExecute.
						AsyncTask<Void, Void, Map<String, String>> refreshStats = new AsyncTask<Void, Void, Map<String, String>>() {

							private ProgressDialog statsLoading;

							@Override
							protected Map<String, String> doInBackground(
									Void... params) {
								return HttpRequest
										.GetStats(user_id, Home.this);
							}

							@Override
							protected void onPostExecute(
									Map<String, String> stats) {
								statsLoading.dismiss();
								// The avatar follows the login type: the stored Graph picture for
								// Facebook logins, otherwise the drawable for the stored sex or
								// the default icon.
								if (!app_login)
									imageLoader.DisplayImage(
											Utility.getUserData(Home.this, "user_image_url"),
											statsUserImage);
								else if ("m".equals(
										Utility.getUserData(Home.this, "sex")))
									statsUserImage.setImageResource(R.drawable.male);
								else if ("f".equals(
										Utility.getUserData(Home.this, "sex")))
									statsUserImage
											.setImageResource(R.drawable.female);
								else
									statsUserImage
											.setImageResource(R.drawable.com_facebook_profile_default_icon);
								// Code 1000 fills every field from the reply map; any other code
								// shows an error and closes the panel.
								if (stats.get("code").equals("1000")) {
									statsUserName.setText(stats.get("username"));
									statsWon.setText(stats.get("won"));
									statsLost.setText(stats.get("lost"));
									statsPlayed.setText(stats.get("played"));
									statsEqualized.setText(stats.get("equalized"));
									statsScore.setText(stats.get("score"));
									statsScoreMax.setText(stats.get("score_max"));
									statsScoreMed.setText(stats.get("score_med"));
									statsScoreMin.setText(stats.get("score_min"));
								} else {
									Toast.makeText(Home.this,
											"Errore statistiche: Riprova.",
											Toast.LENGTH_LONG).show();
									closeWindow();
								}
							}

							@Override
							protected void onPreExecute() {
								statsLoading = ProgressDialog.show(Home.this, "",
										"Caricamento profilo...", true);
							}
						};
						refreshStats.execute();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				// Openers slide for 200 ms; closeWindow brings the buttons back over 500 ms.
				stats.setDuration(200).start();
			}
		});

		chatButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goToChat();

			}
		});

		// Opens the play panel. The buttons slide left by vcMenuLeftOut; when the slide ends
		// play_layout is inflated, currentView becomes 1, and its entries are wired: random
		// opponent, search with filters, favourites and, for Facebook logins only, friends. The
		// panel's ViewFlipper shows its menu as child 0 and the search, favourites and Facebook
		// lists as children 1 to 3.
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimatorSet set = new AnimatorSet();
				set.playTogether(ObjectAnimator.ofFloat(playButton,
						"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(achiviementsButton,
								"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(rankingButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(optionsButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(extraButton, "translationX",
								-vcMenuLeftOut));
				set.addListener(new AnimatorListener() {
					// Search filter views, held as fields of this listener so the nested
					// drill-down callbacks can reach them.
					private RelativeLayout searchFilterC;
					private TextView searchFilterHeader;
					private TextView searchFilterText;
					private Button searchFilterSearch;
					private Button searchFilterCancel;
					private Button searchFilter;
					private TextView searchFilterResult;

					@Override
					public void onAnimationStart(Animator animation) {
						// The tapped button's text moves to its right side during the slide;
						// closeWindow sets CENTER back on all five.
						playButton.setGravity(Gravity.RIGHT);

					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						playButton.setEnabled(false);
						optionsButton.setEnabled(false);
						achiviementsButton.setEnabled(false);
						extraButton.setEnabled(false);
						rankingButton.setEnabled(false);
						menuContainer.setVisibility(View.GONE);

						View.inflate(Home.this, R.layout.play_layout,
								viewContainer);
						// Marks the play panel as open, so refreshMatchList rebinds matchList.
						currentView = 1;

						// vf is captured by the close, search, favourites and friends listeners
						// below.
						final ViewFlipper vf = (ViewFlipper) viewContainer
								.findViewById(R.id.playFlipper);
						((Button) findViewById(R.id.homeInflateClose))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Close steps back one level: from a list child to the
										// flipper's menu, and from the menu out of the panel.
										if (vf.getDisplayedChild() == 0)
											closeWindow();
										else {
											vf.setInAnimation(Home.this,
													R.anim.fade_in);
											vf.setOutAnimation(Home.this,
													R.anim.fade_out);
											vf.setDisplayedChild(0);
										}
									}
								});

						LinearLayout randomOpponent = (LinearLayout) viewContainer
								.findViewById(R.id.playRandomOpponent);
						randomOpponent
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Offline, a toast is shown and no request starts.
										if (Utility.isOnline(Home.this)) {

											AsyncTask<Void, Void, ArrayList<Map<String, String>>> challengeRequest = new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
												private ProgressDialog challengeProgress;
												private ArrayList<Map<String, String>> match_data;

												@Override
												protected ArrayList<Map<String, String>> doInBackground(
														Void... params) {
													// RandomOpponent returns a list of maps; the code in
													// the first map tells whether the match was made.
													match_data = HttpRequest
															.RandomOpponent(
																	Utility.getUserData(Home.this, "user_id"),
																	Home.this);
													return match_data;
												}

												@Override
												protected void onPostExecute(
														ArrayList<Map<String, String>> result) {
													challengeProgress.dismiss();
													// Code 1000 in the first map starts Game with
													// MATCH_CHALLENGE and the whole reply as MATCH_DATA;
													// another code shows an error, and an empty or null
													// reply only closes the progress dialog.
													if (result != null && result.size() > 0) {
														if (result.get(0).get(
																"code").equals(
																"1000")) {
															Intent intent = new Intent(
																	Home.this,
																	Game.class);
															intent.putExtra(
																	"MATCH_CHALLENGE",
																	true);
															intent.putExtra(
																	"MATCH_DATA",
																	result);
															startActivity(intent);
														} else {
															Toast.makeText(
																	Home.this,
																	"Errore: impossibile inviare la sfida. Riprova.",
																	Toast.LENGTH_LONG)
																	.show();
														}
													}
												}

												@Override
												protected void onPreExecute() {
													challengeProgress = ProgressDialog
															.show(Home.this,
																	"",
																	"Cercando uno sfidante...",
																	true);
												}
											};
											challengeRequest.execute();
										} else
											Toast.makeText(
													Home.this,
													"Please Check the Network!",
													Toast.LENGTH_SHORT).show();
									}
								});

						// REFRESH FB FRIENDS LIST
						fbList = (ListView) findViewById(R.id.playFacebookList);
						// Facebook logins bind fb_items when it is set, otherwise load the
						// friends, first clearing fbListRetried so this opening may retry once.
						if (!app_login) {
							if (fb_items != null) {
								FBListAdapter fbAdapter = new FBListAdapter(
										Home.this, R.layout.list_item_base,
										fb_items);
								fbList.setAdapter(fbAdapter);
							} else {
								fbListRetried = false;
								initializeFacebookList(token);
							}
						}

						// REFRESH FAVOURITES LIST
						favsList = (ListView) findViewById(R.id.playFavsList);
						searchList = (ListView) findViewById(R.id.searchList);
						searchFilter = (Button) findViewById(R.id.searchFilter);
						rankHeader = (TextView) viewContainer.findViewById(R.id.searchHeader);
						searchFilterC = (RelativeLayout) viewContainer
								.findViewById(R.id.searchFilterC);
						searchFilterSearch = (Button) viewContainer
								.findViewById(R.id.searchFilterSearch);
						searchFilterCancel = (Button) viewContainer
								.findViewById(R.id.searchFilterCancel);
						searchFilterHeader = (TextView) viewContainer
								.findViewById(R.id.searchFilterHeader);
						searchFilterText = (TextView) viewContainer
								.findViewById(R.id.searchFilterText);
						searchFilterResult = (TextView) viewContainer
								.findViewById(R.id.searchFilterResult);
						// Each opening starts without a search filter.
						noSchools = false;
						searchFilterProvinceID = "";
						searchFilterCommonID = "";
						searchFilterSchoolID = "";

						// Favourites come from fav_items when already built, otherwise
						// initializeFavsList loads and binds them.
						if (fav_items != null) {
							FavListAdapter adapter = new FavListAdapter(
									Home.this, R.layout.list_item_base,
									fav_items);
							favsList.setAdapter(adapter);
						} else {
							initializeFavsList(user_id);
						}

						// favSearch is final so the text watcher, the editor action and the
						// drill-down below can all use it.
						final EditText favSearch = (EditText) viewContainer
								.findViewById(R.id.playFavSearch);
						favSearch.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence arg0,
									int arg1, int arg2, int arg3) {

							}

							@Override
							public void onTextChanged(CharSequence arg0,
									int arg1, int arg2, int arg3) {

							}

							@Override
							public void afterTextChanged(Editable arg0) {
								// Each non-empty edit starts a SearchFilterTask with the new text;
								// an empty box shows fav_items in the search list.
								if (arg0.length() > 0) {
									favSearchText = arg0.toString();
									SearchFilterTask task = new SearchFilterTask();
									task.execute();
								} else {
									FavListAdapter adapter = new FavListAdapter(
											Home.this, R.layout.list_item_base,
											fav_items);
									searchList.setAdapter(adapter);
								}
							}
						});

						favSearch
								.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									@Override
									public boolean onEditorAction(
											TextView arg0, int actionId,
											KeyEvent event) {
										boolean handled = false;
										// The IME action checks come first. event, which can be
										// null for soft-keyboard actions, is read only when none
										// of them matched and it is there; a hardware Enter
										// carries KEYCODE_ENTER as its key code. Any match just
										// hides the keyboard, because the text watcher already
										// runs the search.
										if (actionId == EditorInfo.IME_ACTION_GO
												|| actionId == EditorInfo.IME_ACTION_DONE
												|| actionId == EditorInfo.IME_ACTION_NEXT
												|| actionId == EditorInfo.IME_ACTION_SEND
												|| actionId == EditorInfo.IME_ACTION_SEARCH
												|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
											InputMethodManager imm = (InputMethodManager) getApplication()
													.getSystemService(
															Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(
													favSearch.getWindowToken(),
													0);
											handled = true;
										}
										return handled;
									}
								});

						// Applies the chosen filter: hides the picker, shows Filtro: with the
						// chosen name, empties the picker, disables Search again and searches with
						// the current text and filter IDs. The item listener is removed first so
						// taps on results no longer act as picks.
						searchFilterSearch
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
										searchList
												.setOnItemClickListener(null);
										favSearch.setVisibility(View.VISIBLE);
										searchFilterC.setVisibility(View.GONE);
										searchFilterResult
												.setVisibility(View.VISIBLE);
										searchFilterResult
												.setText("Filtro: "
														+ searchFilterText
																.getText()
																.toString());
										searchFilterHeader.setText("");
										searchFilterText.setText("");
										noSchools = false;
										searchFilterSearch.setClickable(false);
										searchFilterSearch.setEnabled(false);
										new SearchFilterTask().execute();
									}
								});

						// Drops the filter: clears the three IDs and searches again with only the
						// text.
						searchFilterCancel
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
										searchList
												.setOnItemClickListener(null);
										searchFilterC.setVisibility(View.GONE);
										searchFilterResult
												.setText("Nessun filtro applicato.");
										searchFilterProvinceID = "";
										searchFilterCommonID = "";
										searchFilterSchoolID = "";
										new SearchFilterTask().execute();
									}
								});

						// Starts the province, town, school drill-down inside searchList. Each
						// level's task replaces the adapter and click listener; a pick stores that
						// level's ID, empties the others and loads the next level.
						searchFilter.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								searchFilterC.setVisibility(View.VISIBLE);
								searchFilterHeader.setText("Cerca nella provincia:");
								searchFilterText.setText("");
								// Search stays disabled until a province is picked.
								searchFilterSearch.setClickable(false);
								searchFilterSearch.setEnabled(false);

								AsyncTask<Void, Void, ArrayList<SchoolItem>> getProvinces = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
									ArrayList<Map<String, String>> provinces;
									private ArrayList<SchoolItem> items;
									private ProgressDialog pDialog;

									@Override
									protected ArrayList<SchoolItem> doInBackground(
											Void... params) {
										// All three location arguments empty returns the province
										// list here, the same call the options flow uses; later
										// levels pass the picked province in the second slot and
										// the town in the third.
										provinces = HttpRequest
												.GetSchools(
														Utility.getUserData(Home.this, "user_id"),
														"", "", "", Home.this);
										items = new ArrayList<SchoolItem>();
										for (int i = 0; i < provinces.size(); i++) {
											// Each map becomes one row with its description as the
											// name and its id stored on the item.
											SchoolItem temp_item = new SchoolItem(
													provinces.get(i).get(
															"description"));
											temp_item.setID(provinces.get(i)
													.get("id"));
											items.add(temp_item);
										}

										return items;
									}

									@Override
									protected void onPreExecute() {
										pDialog = ProgressDialog
												.show(Home.this, "",
														"Caricamento province...",
														true);
									}

									@Override
									protected void onPostExecute(
											final ArrayList<SchoolItem> result) {
										pDialog.dismiss();
										SchoolAdapter schoolAdapter = new SchoolAdapter(
												Home.this, R.layout.list_item_base,
												result, -1);
										searchList.setAdapter(schoolAdapter);
										searchList
												.setOnItemClickListener(new OnItemClickListener() {
													@Override
													public void onItemClick(
															AdapterView<?> arg0,
															View arg1,
															final int position,
															long arg3) {

														searchFilterHeader
																.setText("Cerca nella provincia:");
														// The chosen name shows in the picker and is later
														// copied into the Filtro: text.
														searchFilterText
																.setText(provinces
																		.get(position)
																		.get("description"));
														searchFilterProvinceID = provinces
																.get(position)
																.get("id");
														searchFilterCommonID = "";
														searchFilterSchoolID = "";
														// A province alone is enough to search, so Search is
														// enabled now.
														searchFilterSearch
																.setClickable(true);
														searchFilterSearch
																.setEnabled(true);

														AsyncTask<Void, Void, ArrayList<SchoolItem>> getCommon = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
															ArrayList<Map<String, String>> commons;

															@Override
															protected ArrayList<SchoolItem> doInBackground(
																	Void... params) {
																// items is the outer task's field, still holding the
																// provinces, so position maps to the tapped
																// province; it is then replaced by the towns, which
																// the next level reads the same way.
																String pid = items
																		.get(position)
																		.getID();
																commons = HttpRequest
																		.GetSchools(
																				Utility.getUserData(Home.this, "user_id"),
																				"",
																				pid,
																				"",
																				Home.this);
																items = new ArrayList<SchoolItem>();
																for (int i = 0; i < commons
																		.size(); i++) {
																	SchoolItem temp_item = new SchoolItem(
																			commons.get(
																					i).get(
																					"description"));
																	temp_item
																			.setID(commons
																					.get(i)
																					.get("id"));
																	items.add(temp_item);
																}
																return items;
															}

															@Override
															protected void onPreExecute() {
																// pDialog is the outer task's field, reused by each
																// nested level.
																pDialog = ProgressDialog
																		.show(Home.this,
																				"",
																				"Caricamento comuni...",
																				true);
															}

															@Override
															protected void onPostExecute(
																	ArrayList<SchoolItem> result) {
																pDialog.dismiss();
																SchoolAdapter schoolAdapter = new SchoolAdapter(
																		Home.this,
																		R.layout.list_item_base,
																		result,
																		-1);
																searchList
																		.setAdapter(schoolAdapter);
																searchList
																		.setOnItemClickListener(new OnItemClickListener() {

																			@Override
																			public void onItemClick(
																					AdapterView<?> arg0,
																					View arg1,
																					final int pos,
																					long arg3) {

																				searchFilterHeader
																						.setText("Cerca nel comune:");
																				searchFilterText
																						.setText(commons
																								.get(pos)
																								.get("description"));
																				// A town pick replaces the province filter.
																				searchFilterCommonID = commons
																						.get(pos)
																						.get("id");
																				searchFilterProvinceID = "";
																				searchFilterSchoolID = "";

																				AsyncTask<Void, Void, ArrayList<SchoolItem>> getSchools = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
																					ArrayList<Map<String, String>> schools;

																					@Override
																					protected ArrayList<SchoolItem> doInBackground(
																							Void... params) {
																						// items now holds the towns, so pos maps to the
																						// tapped town.
																						String cid = items
																								.get(pos)
																								.getID();
																						schools = HttpRequest
																								.GetSchools(
																										Utility.getUserData(Home.this, "user_id"),
																										"",
																										"",
																										cid,
																										Home.this);
																						items = new ArrayList<SchoolItem>();
																						// A null reply gives one placeholder row and sets
																						// noSchools, so tapping it searches with the chosen
																						// town.
																						if (schools != null) {
																							for (int i = 0; i < schools
																									.size(); i++) {
																								SchoolItem temp_item = new SchoolItem(
																										schools.get(
																												i).get(
																												"description"));
																								temp_item
																										.setID(schools
																												.get(i)
																												.get("id"));
																								items.add(temp_item);
																							}
																						} else {
																							items.add(new SchoolItem(
																									"Non ci sono scuole in questa provincia."));
																							noSchools = true;
																						}
																						return items;
																					}

																					@Override
																					protected void onPreExecute() {
																						pDialog = ProgressDialog
																								.show(Home.this,
																										"",
																										"Caricamento scuole...",
																										true);
																					}

																					@Override
																					protected void onPostExecute(
																							ArrayList<SchoolItem> result) {
																						pDialog.dismiss();
																						SchoolAdapter schoolAdapter = new SchoolAdapter(
																								Home.this,
																								R.layout.list_item_base,
																								result,
																								-1);
																						searchList
																								.setAdapter(schoolAdapter);
																						searchList
																								.setOnItemClickListener(new OnItemClickListener() {
																									@Override
																									public void onItemClick(
																											AdapterView<?> arg0,
																											View arg1,
																											int schoolpos,
																											long arg3) {
																										// The placeholder row applies the town filter with
																										// the same steps as the Search button.
																										if (noSchools) {
																											searchList
																													.setOnItemClickListener(null);
																											favSearch
																													.setVisibility(View.VISIBLE);
																											searchFilterC
																													.setVisibility(View.GONE);
																											searchFilterResult
																													.setVisibility(View.VISIBLE);
																											searchFilterResult
																													.setText("Filtro: "
																															+ searchFilterText
																																	.getText()
																																	.toString());
																											searchFilterHeader
																													.setText("");
																											searchFilterText
																													.setText("");
																											noSchools = false;
																											searchFilterSearch
																													.setClickable(false);
																											searchFilterSearch
																													.setEnabled(false);
																											new SearchFilterTask()
																													.execute();
																										} else {
																											items.get(schoolpos)
																													.getID();
																											// A real school becomes the only filter and the
																											// search runs at once.
																											searchFilterC
																													.setVisibility(View.GONE);
																											searchFilterResult
																													.setText("Filtro: "
																															+ schools.get(
																																	schoolpos)
																																	.get("description"));
																											searchFilterSchoolID = schools
																													.get(schoolpos)
																													.get("id");
																											searchFilterProvinceID = "";
																											searchFilterCommonID = "";
																											searchFilterResult
																													.setVisibility(View.VISIBLE);
																											new SearchFilterTask()
																													.execute();
																										}
																									}

																								});
																					}
																				};
																				getSchools
																						.execute();
																			}
																		});
															}

														};

														getCommon.execute();
													}
												});
									}
								};
								getProvinces.execute();
							}
						});

						// Bound to the last built match_items when present; refreshMatchList
						// rebinds it while currentView is 1.
						matchList = (PinnedSectionListView) viewContainer
								.findViewById(R.id.playMatchList);
						if (match_items != null) {
							MatchAdapter adapter = new MatchAdapter(Home.this,
									R.layout.list_item_base, match_items);
							matchList.setAdapter(adapter);
						}

						LinearLayout searchButton = (LinearLayout) viewContainer
								.findViewById(R.id.playSearch);
						searchButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Search shows flipper child 1 with a fade.
								vf.setInAnimation(Home.this, R.anim.fade_in);
								vf.setOutAnimation(Home.this, R.anim.fade_out);
								vf.setDisplayedChild(1);
							}
						});

						LinearLayout favouriteButton = (LinearLayout) viewContainer
								.findViewById(R.id.playFavourites);
						// refreshFavs rebuilds fav_items in the background, for later bindings,
						// before child 2 shows.
						favouriteButton
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										vf.setInAnimation(Home.this, R.anim.fade_in);
										vf.setOutAnimation(Home.this, R.anim.fade_out);
										refreshFavs(user_id);
										vf.setDisplayedChild(2);
									}
								});

						LinearLayout playContainer = (LinearLayout) viewContainer
								.findViewById(R.id.playContainer);
						LinearLayout facebookButton = (LinearLayout) viewContainer
								.findViewById(R.id.playFacebook);
						// App logins have no friends entry: it is hidden, the weight sum drops to
						// 3 for the entries left, and favourites takes the last-button background.
						if (!app_login)
							facebookButton
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											vf.setInAnimation(Home.this,R.anim.fade_in);
											vf.setOutAnimation(Home.this, R.anim.fade_out);
											vf.setDisplayedChild(3);
										}
									});
						else {
							playContainer.setWeightSum(3);
							facebookButton.setVisibility(View.GONE);
							favouriteButton
									.setBackgroundResource(R.drawable.button_play_red_last);
						}

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				set.setDuration(200).start();
			}
		});

		// Opens the ranking panel. When the slide ends ranking_layout is inflated, its views are
		// bound to the fields the ranking tasks use, all filter IDs are emptied and the task for
		// rankIndex runs. A filter drill-down over region, province, town and school reuses
		// rankList itself for its choices.
		rankingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimatorSet set = new AnimatorSet();
				set.playTogether(ObjectAnimator.ofFloat(playButton,
						"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(achiviementsButton,
								"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(rankingButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(optionsButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(extraButton, "translationX",
								-vcMenuLeftOut));
				set.addListener(new AnimatorListener() {
					private LinearLayout rankChooseC;
					private RelativeLayout rankFilterC;
					private TextView rankFilterHeader;
					private TextView rankFilterText;
					private Button rankFilterSearch;
					private Button rankFilterCancel;
					private Button rankFilter;
					private TextView rankFilterResult;

					@Override
					public void onAnimationStart(Animator animation) {
						rankingButton.setGravity(Gravity.RIGHT);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						playButton.setEnabled(false);
						optionsButton.setEnabled(false);
						rankingButton.setEnabled(false);
						achiviementsButton.setEnabled(false);
						extraButton.setEnabled(false);
						menuContainer.setVisibility(View.GONE);
						View.inflate(Home.this, R.layout.ranking_layout,
								viewContainer);
						((Button) findViewById(R.id.homeInflateClose))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										closeWindow();
									}
								});

						// rankList, rankHeader, tryAgainC and tryAgainButton must be bound before
						// any ranking task runs, since its onPreExecute and onPostExecute both use
						// them.
						rankList = (ListView) findViewById(R.id.rankList);
						rankWorldButton = (Button) viewContainer
								.findViewById(R.id.rankWorldButton);
						rankSchoolButton = (Button) viewContainer
								.findViewById(R.id.rankSchoolButton);
						rankFriendsButton = (Button) viewContainer
								.findViewById(R.id.rankFriendsButton);
						rankCityButton = (Button) viewContainer
								.findViewById(R.id.rankCityButton);
						rankProvinceButton = (Button) viewContainer
								.findViewById(R.id.rankProvinceButton);
						rankRegionButton = (Button) viewContainer
								.findViewById(R.id.rankRegionButton);
						rankHeader = (TextView) viewContainer.findViewById(R.id.rankHeader);
						rankFilter = (Button) viewContainer.findViewById(R.id.rankFilter);
						rankChooseC = (LinearLayout) viewContainer
								.findViewById(R.id.rankChooseLayout);
						rankFilterC = (RelativeLayout) viewContainer
								.findViewById(R.id.rankFilterC);
						rankFilterSearch = (Button) viewContainer
								.findViewById(R.id.rankFilterSearch);
						rankFilterCancel = (Button) viewContainer
								.findViewById(R.id.rankFilterCancel);
						rankFilterHeader = (TextView) viewContainer
								.findViewById(R.id.rankFilterHeader);
						rankFilterText = (TextView) viewContainer
								.findViewById(R.id.rankFilterText);
						rankFilterResult = (TextView) viewContainer
								.findViewById(R.id.rankFilterResult);
						tryAgainC = (LinearLayout) viewContainer
								.findViewById(R.id.cTryAgain);
						tryAgainButton = (Button) tryAgainC
								.findViewById(R.id.tryAgainButton);
						// Every opening starts unfiltered, so the first load uses only the scope.
						rankFilterRegionID = "";
						rankFilterProvinceID = "";
						rankFilterCommonID = "";
						rankFilterSchoolID = "";

						// Reopens the last scope; an index outside 0 to 5 loads nothing.
						switch (rankIndex) {
						case 0:
							new RankingFriendTask().execute();
							break;
						case 1:
							new RankingSchoolTask().execute();
							break;
						case 2:
							new RankingWorldTask().execute();
							break;
						case 3:
							new RankingCityTask().execute();
							break;
						case 4:
							new RankingProvinceTask().execute();
							break;
						case 5:
							new RankingRegionTask().execute();
							break;
						default:
							break;
						}

						// Each scope button records its index before loading, so closing and
						// reopening keeps the scope.
						rankRegionButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								rankIndex = 5;
								new RankingRegionTask().execute();
							}
						});
						rankProvinceButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								rankIndex = 4;
								new RankingProvinceTask().execute();
							}
						});
						rankCityButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								rankIndex = 3;
								new RankingCityTask().execute();
							}
						});
						rankWorldButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								rankIndex = 2;
								new RankingWorldTask().execute();
							}
						});
						rankSchoolButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								rankIndex = 1;
								new RankingSchoolTask().execute();
							}
						});
						rankFriendsButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								rankIndex = 0;
								new RankingFriendTask().execute();
							}
						});

						// Cancel shows the scope buttons again, empties the filters and loads
						// RankingFriendTask, whichever scope was on screen; rankIndex is not
						// changed.
						rankFilterCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// The drill-down's listener is removed so rows no longer act as
								// picks.
								rankList.setOnItemClickListener(null);
								rankChooseC.setVisibility(View.VISIBLE);
								rankFilterC.setVisibility(View.GONE);
								rankFilterResult.setText("Nessun filtro applicato.");
								rankFilterRegionID = "";
								rankFilterProvinceID = "";
								rankFilterCommonID = "";
								rankFilterSchoolID = "";
								new RankingFriendTask().execute();
							}
						});

						// Search runs RankingFilterTask with the picked filter and writes the
						// chosen name into both the result text and the header.
						rankFilterSearch.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								rankList.setOnItemClickListener(null);
								rankFilterResult.setText("Filtro: "
										+ rankFilterText.getText().toString());
								rankHeader.setText("Filtro: "
										+ rankFilterText.getText().toString());
								rankFilterHeader.setText("");
								rankFilterText.setText("");
								// Search is disabled again until the next pick.
								rankFilterSearch.setClickable(false);
								rankFilterSearch.setEnabled(false);
								new RankingFilterTask().execute();
							}
						});

						// Starts the drill-down: region, then province, town and school, each
						// level replacing rankList's adapter and click listener. Search becomes
						// usable at the first pick.
						rankFilter.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// The scope buttons hide while the picker shows; only Cancel
								// brings them back.
								rankChooseC.setVisibility(View.GONE);
								rankFilterC.setVisibility(View.VISIBLE);
								noSchools = false;

								rankFilterHeader.setText("Cerca nella regione:");
								rankFilterText.setText("");
								rankFilterSearch.setClickable(false);
								rankFilterSearch.setEnabled(false);

								AsyncTask<Void, Void, ArrayList<SchoolItem>> getRegions = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
									ArrayList<Map<String, String>> regions;
									private ArrayList<SchoolItem> items;
									private ProgressDialog pDialog;

									@Override
									protected ArrayList<SchoolItem> doInBackground(
											Void... params) {
										// The reply is shown as the region level; the next level
										// sends the picked region id in this first slot.
										regions = HttpRequest.GetSchools(
												Utility.getUserData(Home.this, "user_id"),
												"1", "", "", Home.this);
										items = new ArrayList<SchoolItem>();
										for (int i = 0; i < regions.size(); i++) {
											SchoolItem temp_item = new SchoolItem(
													regions.get(i).get(
															"description"));
											temp_item.setID(regions.get(i).get(
													"id"));
											items.add(temp_item);
										}

										return items;
									}

									@Override
									protected void onPreExecute() {
										pDialog = ProgressDialog
												.show(Home.this, "",
														"Caricamento regioni...",
														true);
									}

									@Override
									protected void onPostExecute(
											final ArrayList<SchoolItem> result) {
										pDialog.dismiss();

										SchoolAdapter schoolAdapter = new SchoolAdapter(
												Home.this, R.layout.list_item_base,
												result, -1);
										rankList.setAdapter(schoolAdapter);
										rankList.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> arg0,
													View arg1,
													final int position,
													long arg3) {

												rankFilterHeader
														.setText("Cerca nella regione:");
												rankFilterText.setText(regions
														.get(position).get(
																"description"));
												// A region pick empties the other levels and enables
												// Search.
												rankFilterRegionID = regions
														.get(position).get("id");
												rankFilterProvinceID = "";
												rankFilterCommonID = "";
												rankFilterSchoolID = "";
												rankFilterSearch.setClickable(true);
												rankFilterSearch.setEnabled(true);

												AsyncTask<Void, Void, ArrayList<SchoolItem>> getProvinces = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
													ArrayList<Map<String, String>> provinces;
													private ArrayList<SchoolItem> items;
													private ProgressDialog pDialog;

													@Override
													protected ArrayList<SchoolItem> doInBackground(
															Void... params) {
														// The region id just stored on the UI thread selects
														// the provinces.
														provinces = HttpRequest
																.GetSchools(
																		Utility.getUserData(Home.this, "user_id"),
																		rankFilterRegionID,
																		"", "",
																		Home.this);
														items = new ArrayList<SchoolItem>();
														for (int i = 0; i < provinces
																.size(); i++) {
															SchoolItem temp_item = new SchoolItem(
																	provinces.get(
																			i).get(
																			"description"));
															temp_item
																	.setID(provinces
																			.get(i)
																			.get("id"));
															items.add(temp_item);
														}
														return items;
													}

													@Override
													protected void onPreExecute() {
														pDialog = ProgressDialog
																.show(Home.this,
																		"",
																		"Caricamento province...",
																		true);
													}

													@Override
													protected void onPostExecute(
															ArrayList<SchoolItem> result) {
														pDialog.dismiss();
														SchoolAdapter schoolAdapter = new SchoolAdapter(
																Home.this,
																R.layout.list_item_base,
																result, -1);
														rankList.setAdapter(schoolAdapter);
														rankList.setOnItemClickListener(new OnItemClickListener() {

															@Override
															public void onItemClick(
																	AdapterView<?> arg0,
																	View arg1,
																	final int position,
																	long arg3) {

																rankFilterHeader
																		.setText("Cerca nella provincia:");
																rankFilterText
																		.setText(provinces
																				.get(position)
																				.get("description"));
																// A province pick replaces the region filter.
																rankFilterProvinceID = provinces
																		.get(position)
																		.get("id");
																rankFilterRegionID = "";
																rankFilterCommonID = "";
																rankFilterSchoolID = "";

																AsyncTask<Void, Void, ArrayList<SchoolItem>> getCommon = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
																	ArrayList<Map<String, String>> commons;

																	@Override
																	protected ArrayList<SchoolItem> doInBackground(
																			Void... params) {
																		// items is the provinces task's field, so position
																		// maps to the tapped province; it is then replaced
																		// with the towns for the next level.
																		String pid = items
																				.get(position)
																				.getID();
																		commons = HttpRequest
																				.GetSchools(
																						Utility.getUserData(Home.this, "user_id"),
																						"",
																						pid,
																						"",
																						Home.this);
																		items = new ArrayList<SchoolItem>();
																		for (int i = 0; i < commons
																				.size(); i++) {
																			SchoolItem temp_item = new SchoolItem(
																					commons.get(
																							i)
																							.get("description"));
																			temp_item
																					.setID(commons
																							.get(i)
																							.get("id"));
																			items.add(temp_item);
																		}
																		return items;
																	}

																	@Override
																	protected void onPreExecute() {
																		pDialog = ProgressDialog
																				.show(Home.this,
																						"",
																						"Caricamento comuni...",
																						true);
																	}

																	@Override
																	protected void onPostExecute(
																			ArrayList<SchoolItem> result) {
																		pDialog.dismiss();
																		SchoolAdapter schoolAdapter = new SchoolAdapter(
																				Home.this,
																				R.layout.list_item_base,
																				result,
																				-1);
																		rankList.setAdapter(schoolAdapter);
																		rankList.setOnItemClickListener(new OnItemClickListener() {

																			@Override
																			public void onItemClick(
																					AdapterView<?> arg0,
																					View arg1,
																					final int pos,
																					long arg3) {

																				rankFilterHeader
																						.setText("Cerca nel comune:");
																				rankFilterText
																						.setText(commons
																								.get(pos)
																								.get("description"));
																				// A town pick replaces the province filter.
																				rankFilterCommonID = commons
																						.get(pos)
																						.get("id");
																				rankFilterRegionID = "";
																				rankFilterProvinceID = "";
																				rankFilterSchoolID = "";

																				AsyncTask<Void, Void, ArrayList<SchoolItem>> getSchools = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
																					ArrayList<Map<String, String>> schools;

																					@Override
																					protected ArrayList<SchoolItem> doInBackground(
																							Void... params) {
																						// items now holds the towns, so pos maps to the
																						// tapped town.
																						String cid = items
																								.get(pos)
																								.getID();
																						schools = HttpRequest
																								.GetSchools(
																										Utility.getUserData(Home.this, "user_id"),
																										"",
																										"",
																										cid,
																										Home.this);
																						items = new ArrayList<SchoolItem>();
																						if (schools != null) {
																							for (int i = 0; i < schools
																									.size(); i++) {
																								SchoolItem temp_item = new SchoolItem(
																										schools.get(
																												i).get(
																												"description"));
																								temp_item
																										.setID(schools
																												.get(i)
																												.get("id"));
																								items.add(temp_item);
																							}
																						} else {
																							// No schools: one placeholder row, and noSchools
																							// makes a tap on it search with the town.
																							noSchools = true;
																							items.add(new SchoolItem(
																									"Non ci sono scuole"));
																						}
																						return items;
																					}

																					@Override
																					protected void onPreExecute() {
																						pDialog = ProgressDialog
																								.show(Home.this,
																										"",
																										"Caricamento scuole...",
																										true);
																					}

																					@Override
																					protected void onPostExecute(
																							ArrayList<SchoolItem> result) {
																						pDialog.dismiss();
																						SchoolAdapter schoolAdapter = new SchoolAdapter(
																								Home.this,
																								R.layout.list_item_base,
																								result,
																								-1);
																						rankList.setAdapter(schoolAdapter);
																						rankList.setOnItemClickListener(new OnItemClickListener() {
																							@Override
																							public void onItemClick(
																									AdapterView<?> arg0,
																									View arg1,
																									int schoolpos,
																									long arg3) {
																								// The placeholder row searches with the town filter,
																								// like the Search button.
																								if (noSchools) {
																									rankList.setOnItemClickListener(null);
																									rankFilterResult
																											.setText("Filtro: "
																													+ rankFilterText
																															.getText()
																															.toString());
																									rankHeader
																											.setText("Filtro: "
																													+ rankFilterText
																															.getText()
																															.toString());
																									rankFilterHeader
																											.setText("");
																									rankFilterText
																											.setText("");
																									rankFilterSearch
																											.setClickable(false);
																									rankFilterSearch
																											.setEnabled(false);
																									new RankingFilterTask()
																											.execute();
																								} else {
																									items.get(schoolpos)
																											.getID();
																									// A real school becomes the only filter and loads at
																									// once.
																									rankList.setOnItemClickListener(null);
																									rankFilterResult
																											.setText("Filtro: "
																													+ schools.get(
																															schoolpos)
																															.get("description"));
																									rankFilterSchoolID = schools
																											.get(schoolpos)
																											.get("id");
																									rankFilterRegionID = "";
																									rankFilterProvinceID = "";
																									rankFilterCommonID = "";
																									new RankingFilterTask()
																											.execute();
																								}
																							}

																						});
																					}
																				};
																				getSchools
																						.execute();
																			}
																		});
																	}
																};
																getCommon
																		.execute();
															}
														});
													}
												};
												getProvinces.execute();
											}
										});
									}
								};
								getRegions.execute();
							}
						});
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
				set.setDuration(200).start();
			}
		});

		// Opens achievements_layout and loads RefreshAchiviements into achList.
		achiviementsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimatorSet set = new AnimatorSet();
				set.playTogether(ObjectAnimator.ofFloat(playButton,
						"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(achiviementsButton,
								"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(rankingButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(optionsButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(extraButton, "translationX",
								-vcMenuLeftOut));
				set.addListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						achiviementsButton.setGravity(Gravity.RIGHT);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						playButton.setEnabled(false);
						optionsButton.setEnabled(false);
						achiviementsButton.setEnabled(false);
						extraButton.setEnabled(false);
						rankingButton.setEnabled(false);
						menuContainer.setVisibility(View.GONE);
						View.inflate(Home.this, R.layout.achiviements_layout,
								viewContainer);
						((Button) findViewById(R.id.homeInflateClose))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										closeWindow();
									}
								});
						// achList is bound before the task starts, since its onPostExecute binds
						// here and the push receiver checks isShown on it.
						achList = (ListView) findViewById(R.id.achList);
						RefreshAchiviements refreshAchiviements = new RefreshAchiviements();
						refreshAchiviements.execute();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				set.setDuration(200).start();
			}
		});

		// Opens the options panel: sound and notes toggles, name and sex, the profile picture,
		// logout and the Facebook link button. Save stores name and sex, moves the flipper on, and
		// walks province, town and school lists in schoolList; picking a school sends it with
		// SetSchool, while a town without schools offers a suggestion dialog.
		optionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimatorSet set = new AnimatorSet();
				set.playTogether(ObjectAnimator.ofFloat(playButton,
						"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(achiviementsButton,
								"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(rankingButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(optionsButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(extraButton, "translationX",
								-vcMenuLeftOut));
				set.addListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						optionsButton.setGravity(Gravity.RIGHT);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						playButton.setEnabled(false);
						optionsButton.setEnabled(false);
						achiviementsButton.setEnabled(false);
						extraButton.setEnabled(false);
						menuContainer.setVisibility(View.GONE);
						View.inflate(Home.this, R.layout.options_layout,
								viewContainer);

						((Button) findViewById(R.id.homeInflateClose))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										closeWindow();
									}
								});

						final ToggleButton sound = (ToggleButton) viewContainer
								.findViewById(R.id.optionSoundToggle);
						final ToggleButton notes = (ToggleButton) viewContainer
								.findViewById(R.id.optionNotesToggle);

						// Both toggles are on when their key was never written.
						sound.setChecked(optionPrefs.getBoolean("OPTION_SOUND", true));
						notes.setChecked(optionPrefs.getBoolean("OPTION_NOTES", true));
						sound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// commit writes at once to the same file optionPrefs reads, so the
								// panel shows the change when reopened.
								getSharedPreferences("com.jalsarex.app",
										Context.MODE_PRIVATE).edit()
										.putBoolean("OPTION_SOUND", isChecked)
										.commit();
							}
						});
						notes.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								getSharedPreferences("com.jalsarex.app",
										Context.MODE_PRIVATE).edit()
										.putBoolean("OPTION_NOTES", isChecked)
										.commit();
							}
						});

						// name and sex are found in the panel and filled from stored user data.
						final EditText name = (EditText) findViewById(R.id.optionsName);
						final Spinner sex = (Spinner) findViewById(R.id.optionsSex);
						final ListView schoolList = (ListView) viewContainer.findViewById(R.id.schoolList);
						name.setText(Utility.getUserData(Home.this, "name"));
						// A stored "m" selects item 1 and any other value, or none, selects item 2.
						sex.setSelection(("m".equals(Utility.getUserData(Home.this, "sex")) ? 1
								: 2));
						final ViewFlipper vf = (ViewFlipper) findViewById(R.id.optionsFlipper);
						ImageView optionProfileImage = (ImageView) viewContainer
								.findViewById(R.id.optionsProfileImage);
						// The profile image uses the stored user_image_url, which onCreate sets
						// for Facebook logins.
						imageLoader
								.DisplayImage(Utility.getUserData(Home.this, "user_image_url"),
										optionProfileImage);
						logoutButton = (Button) findViewById(R.id.optionLogout);
						logoutButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								logout();
							}
						});
						final Button save = (Button) findViewById(R.id.optionsSave);
						authButton = (LoginButton) findViewById(R.id.authButton);

						// A stored non-empty FBLogin_ID means the account is already linked, so
						// the button hides.
						if (Utility.getUserData(Home.this, "FBLogin_ID") != null && !Utility.getUserData(Home.this, "FBLogin_ID").equalsIgnoreCase(""))
							authButton.setVisibility(View.GONE);

						// Permissions asked when the button logs in; the result comes back through
						// onActivityResult to onSessionStateChange.
						authButton.setReadPermissions(Arrays.asList("email",
								"user_location"));
						save.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The first letter of the chosen entry, lower-cased, is stored as
								// the sex; an entry starting with M gives m.
								String sex_sel = String.valueOf(sex
										.getSelectedItem().toString()
										.toLowerCase().charAt(0));
								// Name and sex are stored locally before the school flow;
								// SetSchool later sends them with the school.
								Utility.setUserData(Home.this, "name", name
										.getText().toString());
								Utility.setUserData(Home.this, "sex", sex_sel);

								// From any other child the flipper first jumps to child 1, so the
								// showNext below always lands on the child after 1.
								if (vf.getDisplayedChild() != 1) {
									vf.setInAnimation(Home.this, R.anim.fade_in);
									vf.setOutAnimation(Home.this, R.anim.fade_out);
									vf.setDisplayedChild(1);
								}
								vf.setInAnimation(Home.this, R.anim.fade_in);
								vf.setOutAnimation(Home.this, R.anim.fade_out);
								vf.showNext();

								AsyncTask<Void, Void, ArrayList<SchoolItem>> getProvinces = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
									ArrayList<Map<String, String>> provinces;
									private ArrayList<SchoolItem> items;
									private ProgressDialog pDialog;

									@Override
									protected ArrayList<SchoolItem> doInBackground(Void... params) {
										provinces = HttpRequest
												.GetSchools(
														Utility.getUserData(Home.this, "user_id"),
														"",
														"",
														"",
														Home.this);
										items = new ArrayList<SchoolItem>();
										// A null reply gives an empty list.
										for (int i = 0; provinces != null
												&& i < provinces.size(); i++) {
											SchoolItem temp_item = new SchoolItem(provinces
													.get(i).get("description"));
											temp_item.setID(provinces.get(i).get("id"));
											items.add(temp_item);
										}
										return items;
									}

									@Override
									protected void onPreExecute() {
										pDialog = ProgressDialog.show(Home.this, "",
												"Caricamento province...", true);
									}

									@Override
									protected void onPostExecute(
											final ArrayList<SchoolItem> result) {
										pDialog.dismiss();
										// Preselects the row whose name equals the stored
										// province_name, or -1 with no match; with several matches
										// the last one wins.
										int provinciaPosition = -1;
										pname = Utility.getUserData(Home.this,"province_name");
										for(int i = 0; i<result.size(); i++){
											SchoolItem item = result.get(i);
											if(item.getName().equals(pname))
												provinciaPosition = i;
										}
										SchoolAdapter schoolAdapter = new SchoolAdapter(
												Home.this, R.layout.list_item_base,
												result, provinciaPosition);
										schoolList.setAdapter(schoolAdapter);
										// setSelection scrolls the list to the preselected row.
										schoolList.setSelection(provinciaPosition);
										schoolList
												.setOnItemClickListener(new OnItemClickListener() {
													@Override
													public void onItemClick(
															AdapterView<?> arg0,
															View arg1,
															final int position,
															long id) {

														AsyncTask<Void, Void, ArrayList<SchoolItem>> getCommon = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
															ArrayList<Map<String, String>> commons;
															@Override
															protected ArrayList<SchoolItem> doInBackground(
																	Void... params) {
																// pid and pname take the tapped province before
																// items is replaced by the towns; they are saved
																// only when SetSchool succeeds.
																pid = items.get(
																		position)
																		.getID();
																pname = items.get(
																		position)
																		.getName();
																commons = HttpRequest
																		.GetSchools(
																				Utility.getUserData(Home.this, "user_id"),
																				"",
																				pid,
																				"",
																				Home.this);
																// items is replaced by the towns here, so the town
																// level reads them by index.
																items = new ArrayList<SchoolItem>();
																for (int i = 0; commons != null
																		&& i < commons
																				.size(); i++) {
																	SchoolItem temp_item = new SchoolItem(
																			commons.get(
																					i).get(
																					"description"));
																	temp_item
																			.setID(commons
																					.get(i)
																					.get("id"));
																	items.add(temp_item);
																}
																return items;
															}

															@Override
															protected void onPreExecute() {
																pDialog = ProgressDialog
																		.show(Home.this,
																				"",
																				"Caricamento comuni...",
																				true);
															}

															@Override
															protected void onPostExecute(
																	ArrayList<SchoolItem> resultC) {
																pDialog.dismiss();
																// cname and cid are first loaded with the stored
																// common_residence and common_name, and cid, the
																// stored town name, picks the preselected row; the
																// tapped town overwrites both before saving.
																int residencePosition = -1;
																cname = Utility.getUserData(Home.this,"common_residence");
																cid = Utility.getUserData(Home.this,"common_name");
																for(int i = 0; i<resultC.size(); i++){
																	SchoolItem item = resultC.get(i);
																	if(item.getName().equals(cid))
																		residencePosition = i;
																}
																SchoolAdapter schoolAdapter = new SchoolAdapter(
																		Home.this,
																		R.layout.list_item_base,
																		resultC,residencePosition);
																schoolList.setAdapter(schoolAdapter);
																schoolList.setSelection(residencePosition);
																schoolList.setOnItemClickListener(new OnItemClickListener() {
																	@Override
																	public void onItemClick(
																			AdapterView<?> arg0,
																			View arg1,
																			final int pos,
																			long id) {
																		AsyncTask<Void, Void, ArrayList<SchoolItem>> getSchools = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
																			@Override
																			protected ArrayList<SchoolItem> doInBackground(
																					Void... params) {
																				// cid and cname take the tapped town; items still
																				// holds the towns here, so pos maps to it.
																				cid = items
																						.get(pos)
																						.getID();
																				cname = items
																						.get(pos)
																						.getName();
																				ArrayList<Map<String, String>> schools = HttpRequest
																						.GetSchools(
																								Utility.getUserData(Home.this, "user_id"),
																								"",
																								"",
																								cid,
																								Home.this);
																				items = new ArrayList<SchoolItem>();
																				for (int i = 0; schools != null
																						&& i < schools
																								.size(); i++) {
																					SchoolItem temp_item = new SchoolItem(
																							schools.get(
																									i).get(
																									"description"));
																					temp_item
																							.setID(schools
																									.get(i)
																									.get("id"));
																					items.add(temp_item);
																				}
																				// No schools, null or empty, adds a suggestion row
																				// and sets noSchools; a load with schools clears it.
																				if (schools == null
																						|| schools.size() == 0) {
																					noSchools = true;
																					items.add(new SchoolItem(
																							"Non trovi la tua scuola? Suggeriscila!"));
																				} else
																					noSchools = false;
																				return items;
																			}

																			@Override
																			protected void onPreExecute() {
																				pDialog = ProgressDialog
																						.show(Home.this,
																								"",
																								"Caricamento scuole...",
																								true);
																			}

																			@Override
																			protected void onPostExecute(
																					ArrayList<SchoolItem> resultS) {
																				pDialog.dismiss();
																				int schoolPosition = -1;
																				String sname = Utility.getUserData(Home.this,"school_name");
																				for(int i = 0; i<resultS.size(); i++){
																					SchoolItem item = resultS.get(i);
																					if(item.getName().equals(sname))
																						schoolPosition = i;
																				}
																				SchoolAdapter schoolAdapter = new SchoolAdapter(
																						Home.this,
																						R.layout.list_item_base,
																						resultS, schoolPosition);
																				schoolList.setAdapter(schoolAdapter);
																				schoolList.setSelection(schoolPosition);
																				schoolList.setOnItemClickListener(new OnItemClickListener() {

																					@Override
																					public void onItemClick(
																							AdapterView<?> arg0,
																							View arg1,
																							int schoolpos,
																							long arg3) {
																						// With no schools the only row opens the suggestion
																						// dialog, which sends the typed name with the town
																						// id cid.
																						if (noSchools) {
																							final Dialog commentDialog = new Dialog(
																									Home.this,
																									R.style.DialogTheme);
																							commentDialog.setCancelable(false);
																							commentDialog.setContentView(R.layout.suggest_layout);
																							Button okBtn = (Button) commentDialog
																									.findViewById(R.id.ok);
																							final EditText schoolEdit = (EditText) commentDialog
																									.findViewById(R.id.school_text);
																							okBtn.setOnClickListener(new OnClickListener() {
																								@Override
																								public void onClick(View v) {
																									AsyncTask<Void, Void, Void> suggestSchool = new AsyncTask<Void, Void, Void>() {
																										private String code;
																										private ProgressDialog acceptProgress;

																										@Override
																										protected Void doInBackground(Void... params) {
																											commentDialog.dismiss();
																											code = HttpRequest
																													.SuggestSchool(
																															schoolEdit
																																	.getText()
																																	.toString(),
																															cid,
																															Utility.getUserData(Home.this, "user_id"),
																															Home.this);
																											return null;
																										}

																										@Override
																										protected void onPostExecute(
																												Void result) {
																											acceptProgress
																													.dismiss();
																											// 1000 is success; 1001 to 1005 name the empty or
																											// unknown field; anything else is a generic error.
																											if (code
																													.equals("1000"))
																												Toast.makeText(
																														Home.this,
																														"Suggerimento inviato con successo!",
																														Toast.LENGTH_LONG)
																														.show();
																											else if (code
																													.equals("1001"))
																												Toast.makeText(
																														Home.this,
																														"Errore: id utente vuoto.",
																														Toast.LENGTH_LONG)
																														.show();
																											else if (code
																													.equals("1002"))
																												Toast.makeText(
																														Home.this,
																														"Errore: id utente inesistente.",
																														Toast.LENGTH_LONG)
																														.show();
																											else if (code
																													.equals("1003"))
																												Toast.makeText(
																														Home.this,
																														"Errore: campo nome scuola vuoto.",
																														Toast.LENGTH_LONG)
																														.show();
																											else if (code
																													.equals("1004"))
																												Toast.makeText(
																														Home.this,
																														"Errore: comune vuoto.",
																														Toast.LENGTH_LONG)
																														.show();
																											else if (code
																													.equals("1005"))
																												Toast.makeText(
																														Home.this,
																														"Errore: comune inesistente.",
																														Toast.LENGTH_LONG)
																														.show();
																											else
																												Toast.makeText(
																														Home.this,
																														"Errore: generico.",
																														Toast.LENGTH_LONG)
																														.show();
																											commentDialog
																													.dismiss();
																											// Whatever the code, the flipper moves on one child.
																											vf.setInAnimation(Home.this,R.anim.fade_in);
																											vf.setOutAnimation(Home.this,R.anim.fade_out);
																											vf.showNext();
																										}

																										@Override
																										protected void onPreExecute() {
																											acceptProgress = ProgressDialog
																													.show(Home.this,
																															"",
																															"Inviando...",
																															true);
																										}
																									};
																									suggestSchool
																											.execute();
																								}
																							});
																							commentDialog.show();
																						} else {
																							// sid and sname come from the tapped row; SetSchool
																							// sends sid with the stored name and sex.
																							final String sid = items
																									.get(schoolpos)
																									.getID();
																							final String sname = items.get(schoolpos).getName();
																							AsyncTask<Void, Void, String> updateSettings = new AsyncTask<Void, Void, String>() {
																								@Override
																								protected String doInBackground(
																										Void... params) {
																									return HttpRequest
																											.SetSchool(
																													Utility.getUserData(Home.this, "user_id"),
																													Utility.getUserData(Home.this, "name"),
																													Utility.getUserData(Home.this, "sex"),
																													sid,
																													Home.this);
																								}

																								@Override
																								protected void onPreExecute() {
																									pDialog = ProgressDialog
																											.show(Home.this,
																													"",
																													"Salvando i dati...",
																													true);
																								}

																								@Override
																								protected void onPostExecute(
																										String result) {
																									pDialog.dismiss();
																									// 1000 and 1010 both count as saved: town, province
																									// and school ids and names are stored, which the
																									// ranking headers and the next options visit read.
																									if (result.equals("1000")) {
																										Toast.makeText(
																												Home.this,
																												"Dati salvati.",
																												Toast.LENGTH_LONG)
																												.show();
																										Utility.setUserData(context,"common_residence",cid);
																										Utility.setUserData(context,"common_name",cname);
																										Utility.setUserData(context,"province",pid);
																										Utility.setUserData(context,"province_name",pname);
																										Utility.setUserData(context,"school",sid);
																										Utility.setUserData(context,"school_name",sname);
																									} else if (result.equals("1010")) {
																										Toast.makeText(
																												Home.this,
																												"Dati salvati.",
																												Toast.LENGTH_LONG)
																												.show();
																										Utility.setUserData(context,"common_residence",cid);
																										Utility.setUserData(context,"common_name",cname);
																										Utility.setUserData(context,"province",pid);
																										Utility.setUserData(context,"province_name",pname);
																										Utility.setUserData(context,"school",sid);
																										Utility.setUserData(context,"school_name",sname);
																									} else
																										Toast.makeText(
																												Home.this,
																												"C'"
																														+ (char) 232
																														+ " stato un errore nel salvare i dati. Riprova.",
																												Toast.LENGTH_LONG)
																												.show();
																									// Saved or not, the flipper moves on one child.
																									vf.setInAnimation(Home.this,R.anim.fade_in);
																									vf.setOutAnimation(Home.this,R.anim.fade_out);
																									vf.showNext();
																								}
																							};
																							updateSettings.execute();
																						}
																					}

																				});
																			}
																		};
																		getSchools.execute();
																	}
																});
															}
														};
														getCommon.execute();
													}
												});
									}
								};
								getProvinces.execute();
							}
						});
					}
					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				set.setDuration(200).start();
			}
		});

		// Opens extra_layout and runs ExtraTask into mExtraList.
		extraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimatorSet set = new AnimatorSet();
				set.playTogether(ObjectAnimator.ofFloat(playButton,
						"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(achiviementsButton,
								"translationX", -vcMenuLeftOut),
						ObjectAnimator.ofFloat(rankingButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(optionsButton, "translationX",
								-vcMenuLeftOut),
						ObjectAnimator.ofFloat(extraButton, "translationX",
								-vcMenuLeftOut));
				set.addListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						extraButton.setGravity(Gravity.RIGHT);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						playButton.setEnabled(false);
						optionsButton.setEnabled(false);
						achiviementsButton.setEnabled(false);
						extraButton.setEnabled(false);
						rankingButton.setEnabled(false);

						menuContainer.setVisibility(View.GONE);
						View.inflate(Home.this, R.layout.extra_layout,
								viewContainer);
						((Button) findViewById(R.id.homeInflateClose))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										closeWindow();
									}
								});

						mExtraList = (ListView) viewContainer.findViewById(R.id.extraList);
						ExtraTask extraTask = new ExtraTask();
						extraTask.execute();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				set.setDuration(200).start();
			}
		});

		// checkDevice and checkManifest run before any registration; the receiver then listens for
		// DISPLAY_MESSAGE broadcasts until onDestroy.
		GCMRegistrar.checkDevice(getApplicationContext());
		GCMRegistrar.checkManifest(this);
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter("com.jalsarex.app.DISPLAY_MESSAGE"));

		// An empty stored ID starts GCMBackgroundRegistering, which gets one and then registers it
		// with the server; a stored ID is sent to the server straight away.
		regId = GCMRegistrar.getRegistrationId(this);

		if (regId.equals(""))
			new GCMBackgroundRegistering().execute();
		else {
			mRegisterTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ServerUtilities.register(context, regId);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}
			};
			mRegisterTask.execute(null, null, null);
		}

		// Built here and connected in onStart, which runs after onCreate.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

    /**
     * Checks the game status in the background and shows the blocking dialog when the game is blocked.
     * The check runs asynchronously, so the returned value is the initial one.
     */
    private boolean blockApp() {
        // A one-element array lets the anonymous task write the flag from its callbacks.
        final Boolean[] isBlocked = {false};
        AsyncTask<Void, Void, Boolean> gameStatusTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                loginProgress = ProgressDialog.show(Home.this, "", "Carregando...", true);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return HttpRequest.checkGameStatus(Home.this);
            }

            @Override
            protected void onPostExecute(Boolean blocked) {
                loginProgress.dismiss();
                isBlocked[0] = blocked;
                // A blocked reply shows the non-cancelable block dialog.
                if (blocked) {
                    showBlockedUi();
                }
            }
        };
        gameStatusTask.execute();
        return isBlocked[0];
    }

    /**
     * Builds the block dialog: a banner from the stored BANNER_URL, a tap on it opening the stored
     * PLAY_STORE_LINK, and a close button that finishes this activity and the ones below it with
     * the same affinity.
     */
    private void showBlockedUi() {
        Dialog adsDialog = new Dialog(Home.this, R.style.DialogTheme);
        adsDialog.setCancelable(false);
        adsDialog.setContentView(R.layout.activity_block_app);
        final Button close_BTN = (Button) adsDialog.findViewById(R.id.close_BTN);
        ImageView bannerImage_IV = (ImageView) adsDialog.findViewById(R.id.bannerImage_IV);
        progressDialog = ProgressDialog.show(Home.this, "", "Carregando...", true);
        // BANNER_URL defaults to an empty string when Paper has no stored value. Picasso refuses an
        // empty path string, but an empty Uri fails its load, so onError shows the fallback.
        Picasso.with(this).load(Uri.parse(Paper.book().read("BANNER_URL", ""))).error(R.drawable.dummy_redirection_banner).into(bannerImage_IV, new Callback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
            }
        });
        bannerImage_IV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no app can open the link, startActivity throws and the catch shows a toast
                // instead.
                try {
                    Uri uri = Uri.parse(String.valueOf(Paper.book().read("PLAY_STORE_LINK", "")));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Home.this, "New Link Currently not Available.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        close_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity exists on the activity from API 16; older devices use the support
                // library's version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                } else {
                    ActivityCompat.finishAffinity(Home.this);
                }
            }
        });
        // Shown only when not already showing.
        if (!adsDialog.isShowing()) {
            adsDialog.show();
            adsDialog.setCancelable(false);
        }
    }

    /**
     * Funzione per chiudere la finestra
     */
    void closeWindow() {
        // Undoes any panel opener: clears the container, resets currentView, shows and enables the
        // menu, and animates both translations of all five buttons to zero over 500 ms, so it
        // works after a sideways or a downward slide.
        viewContainer.removeAllViews();
        currentView = 0;
        menuContainer.setVisibility(LinearLayout.VISIBLE);
        playButton.setEnabled(true);
        optionsButton.setEnabled(true);
        rankingButton.setEnabled(true);
        achiviementsButton.setEnabled(true);
        extraButton.setEnabled(true);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(optionsButton, "translationX", 0),
                ObjectAnimator.ofFloat(optionsButton, "translationY", 0),
                ObjectAnimator.ofFloat(playButton, "translationX", 0),
                ObjectAnimator.ofFloat(playButton, "translationY", 0),
                ObjectAnimator.ofFloat(achiviementsButton, "translationY", 0),
                ObjectAnimator.ofFloat(achiviementsButton, "translationX", 0),
                ObjectAnimator.ofFloat(rankingButton, "translationY", 0),
                ObjectAnimator.ofFloat(rankingButton, "translationX", 0),
                ObjectAnimator.ofFloat(extraButton, "translationY", 0),
                ObjectAnimator.ofFloat(extraButton, "translationX", 0)
        );
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                playButton.setGravity(Gravity.CENTER);
                achiviementsButton.setGravity(Gravity.CENTER);
                optionsButton.setGravity(Gravity.CENTER);
                rankingButton.setGravity(Gravity.CENTER);
                extraButton.setGravity(Gravity.CENTER);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        set.setDuration(500).start();
    }

    /**
     * Used to populate the facebook friend list
     */
    void initializeFacebookList(String token) {
        // Loads Facebook friends in the background: Graph me/friends, then FBFriends maps the JSON
        // to friend records, each turned into an FBListItem with its Graph picture, username,
        // name, hsg flag, user id, Facebook id and favourite star. The items live in this task's
        // own field and are bound to fbList on success.
        AsyncTask<Void, Void, String> FBFriendsTask = new AsyncTask<Void, Void, String>() {
            ArrayList<FBListItem> fb_items;

            @Override
            protected String doInBackground(Void... arg0) {
                Session session = Session.getActiveSession();
                Request request = new Request(session, "me/friends");
                Response response = request.executeAndWait();
                String returnValue;
                try {
                    FacebookRequestError error = response.getError();
                    if (error == null) {
                        JSONObject friendsJson = response.getGraphObject().getInnerJSONObject();
                        // Also refreshes fbFriendsIds for the contacts list.
                        fbFriendsIds = friendsJson.toString();
                        ArrayList<Map<String, String>> fbfriends = HttpRequest.FBFriends(friendsJson.toString());
                        fb_items = new ArrayList<FBListItem>();
                        for (int i = 0; i < fbfriends.size(); i++) {
                            // hsg 1 sets the item's flag and, below, fav 1 sets its star.
                            FBListItem temp_item = new FBListItem("https://graph.facebook.com/" + fbfriends.get(i).get("fb_id") + "/picture?width=200&height=200", fbfriends.get(i).get("username"), fbfriends.get(i).get("name"), fbfriends.get(i).get("hsg").equals("1"));
                            temp_item.setID(fbfriends.get(i).get("user_id"));
                            temp_item.setFB(fbfriends.get(i).get("fb_id"));
                            temp_item.setStar(fbfriends.get(i).get("fav").equals("1"));
                            fb_items.add(temp_item);

                        }
                        returnValue = "OK";
                    } else {
                        returnValue = "ERROR";
                    }
                } catch (FacebookError e) {
                    e.printStackTrace();
                    returnValue = null;
                }
                return returnValue;
            }

            @Override
            protected void onPostExecute(String result) {
                if ("OK".equals(result)) {
                    FBListAdapter adapter = new FBListAdapter(Home.this, R.layout.list_item_base, fb_items);
                    fbList.setAdapter(adapter);
                } else if (!fbListRetried) {
                    // Any result other than "OK", a Graph error ("ERROR") or a FacebookError (null),
                    // starts the whole friends request again, once for each opening of the play
                    // panel.
                    fbListRetried = true;
                    initializeFacebookList(user_id);
                }
            }
        };

        FBFriendsTask.execute();
    }

    /**
     * Funzione per aggiornare la lista degli amici
     */
    void refreshFavs(String u_id) {
        // Rebuilds fav_items from GetFavs in the background, for the play panel and the search
        // fallback to bind later.
        final String u_id_1 = u_id;
        AsyncTask<Void, Void, ArrayList<FavListItem>> refreshFavsTask = new AsyncTask<Void, Void, ArrayList<FavListItem>>() {
            ArrayList<Map<String, String>> favs;

            @Override
            protected ArrayList<FavListItem> doInBackground(Void... arg0) {
                favs = HttpRequest.GetFavs(u_id_1, Home.this);
                fav_items = new ArrayList<FavListItem>();
                for (int i = 0; i < favs.size(); i++) {
                    FavListItem temp_item;
                    // fb_id given as the text null selects a drawable, male for sex m and female
                    // for any other value; other rows get the Graph picture. Every favourite is
                    // starred.
                    if (favs.get(i).get("fb_id").equals("null")) {
                        temp_item = new FavListItem(favs.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female, favs.get(i).get("username"), favs.get(i).get("name"), true);
                    } else {
                        temp_item = new FavListItem("https://graph.facebook.com/" + favs.get(i).get("fb_id") + "/picture?width=200&height=200", favs.get(i).get("username"), favs.get(i).get("name"), true);
                    }
                    temp_item.setID(favs.get(i).get("user_id"));
                    fav_items.add(temp_item);
                }
                return fav_items;
            }

            @Override
            protected void onPostExecute(ArrayList<FavListItem> result) {
            }
        };
        refreshFavsTask.execute();
    }

    /**
     * Same load as refreshFavs, but the result is bound to favsList, so the play panel finds that
     * view first and calls this only while fav_items is null.
     */
    void initializeFavsList(String u_id) {
        final String u_id_1 = u_id;
        AsyncTask<Void, Void, ArrayList<FavListItem>> refreshFavsTask = new AsyncTask<Void, Void, ArrayList<FavListItem>>() {
            ArrayList<Map<String, String>> favs;

            @Override
            protected ArrayList<FavListItem> doInBackground(Void... arg0) {
                favs = HttpRequest.GetFavs(u_id_1, Home.this);
                fav_items = new ArrayList<FavListItem>();
                for (int i = 0; i < favs.size(); i++) {
                    FavListItem temp_item;
                    if (favs.get(i).get("fb_id").equals("null")) {
                        temp_item = new FavListItem(favs.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female, favs.get(i).get("username"), favs.get(i).get("name"), true);
                    } else {
                        temp_item = new FavListItem("https://graph.facebook.com/" + favs.get(i).get("fb_id") + "/picture?width=200&height=200", favs.get(i).get("username"), favs.get(i).get("name"), true);
                    }
                    temp_item.setID(favs.get(i).get("user_id"));
                    fav_items.add(temp_item);
                }
                return fav_items;
            }

            @Override
            protected void onPostExecute(ArrayList<FavListItem> result) {
                FavListAdapter adapter = new FavListAdapter(Home.this, R.layout.list_item_base, result);
                favsList.setAdapter(adapter);
            }
        };
        refreshFavsTask.execute();
    }

    /**
     * Reports a view of the home page to app indexing while the screen is visible; onStop ends the
     * same action before disconnecting.
     */
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Home Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.jalsarex.app/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Home Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.jalsarex.app/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Funzione per aggiornare la lista delle partite
     */
    void refreshMatchList() {
        // Turns temp_matches into the sectioned match_items: waiting for opponent, pending tests,
        // pending challenges, completed tests, completed challenges. Headers are type 1,
        // placeholders type 2, entries type 0. One waiting match, no tests, no pending challenges
        // and two completed ones give seven rows: header and row, header and placeholder, header
        // and two rows. Null or empty temp_matches starts a new refresh instead.
        ArrayList<MatchItem> items = new ArrayList<MatchItem>();
        if (temp_matches != null && temp_matches.size() >= 1) {
            final ArrayList<Map<String, String>> played = temp_matches.get(0);
            // A timeout key in the first completed entry is treated as a reply to fetch again
            // rather than show.
            if (played.size() > 0 && played.get(0).containsKey("timeout")) {
                new RefreshMatchesAndLists().execute();
            } else {
                ArrayList<Map<String, String>> matches_waiting = temp_matches.get(1);
                ArrayList<Map<String, String>> matches = temp_matches.get(2);
                ArrayList<Map<String, String>> tests = temp_matches.get(3);
                ArrayList<Map<String, String>> tests_played = temp_matches.get(4);
                Bundle m_bundle;
                // The waiting section appears only when it has entries.
                if (matches_waiting.size() > 0) {
                    MatchItem temp_item = new MatchItem(1, "In attesa dell'avversario");
                    items.add(temp_item);
                    for (int i = 0; i < matches_waiting.size(); i++) {
                        MatchItem temp_item1;
                        // you_fb given as the text null gives the drawable for you_sex; anything
                        // else the opponent's Graph picture.
                        if (matches_waiting.get(i).get("you_fb").equals("null")) {
                            temp_item1 = new MatchItem(0, matches_waiting.get(i).get("you_sex").equals("m") ? R.drawable.male : R.drawable.female, matches_waiting.get(i).get("you_username"), matches_waiting.get(i).get("you_name"), matches_waiting.get(i).get("school"));
                        } else {
                            temp_item1 = new MatchItem(0, "https://graph.facebook.com/" + matches_waiting.get(i).get("you_fb") + "/picture?width=200&height=200", matches_waiting.get(i).get("you_username"), matches_waiting.get(i).get("you_name"), matches_waiting.get(i).get("school"));
                        }
                        // The bundle carries this user's exact, wrong and ignored counts and time
                        // with the opponent's data; whowon is inattesa for every waiting match.
                        m_bundle = new Bundle();
                        m_bundle.putString("me_exact", matches_waiting.get(i).get("me_exact"));
                        m_bundle.putString("me_wrong", matches_waiting.get(i).get("me_wrong"));
                        m_bundle.putString("me_ignored", matches_waiting.get(i).get("me_ignored"));
                        m_bundle.putString("me_time", matches_waiting.get(i).get("me_time"));
                        m_bundle.putString("you_name", matches_waiting.get(i).get("you_name"));
                        m_bundle.putString("you_fb", matches_waiting.get(i).get("you_fb"));
                        m_bundle.putString("you_id", matches_waiting.get(i).get("you"));
                        m_bundle.putString("you_sex", matches_waiting.get(i).get("you_sex"));
                        m_bundle.putString("whowon", "inattesa");
                        m_bundle.putString("sub_description", matches_waiting.get(i).get("subcategory"));
                        temp_item1.setBundle(m_bundle);
                        temp_item1.setID(matches_waiting.get(i).get("id"));
                        temp_item1.setMatch(true);
                        items.add(temp_item1);
                    }
                }
                MatchItem temp_item;
                // Pending tests appear only when there are some, with the prof drawable and
                // category Test.
                if (tests.size() != 0) {
                    MatchItem temp_section = new MatchItem(1, "Test in sospeso");
                    items.add(temp_section);
                    Log.d("TEST_LIST", tests.toString());
                    for (int i = 0; i < tests.size(); i++) {
                        temp_item = new MatchItem(0, R.drawable.prof, tests.get(i).get("test_name"), tests.get(i).get("you_username"), tests.get(i).get("school"));
                        temp_item.setID(tests.get(i).get("id"));
                        temp_item.setCategory("Test");
                        items.add(temp_item);
                    }
                }
                // Pending challenges always get a header; with none, a type 2 placeholder row
                // follows.
                MatchItem temp_section = new MatchItem(1, "Sfide in sospeso");
                items.add(temp_section);
                if (matches.size() == 0) {
                    temp_item = new MatchItem(2, "In attesa di sfide");
                    items.add(temp_item);
                } else {
                    for (int i = 0; i < matches.size(); i++) {
                        if (matches.get(i).get("you_fb").equals("null")) {
                            temp_item = new MatchItem(0, matches.get(i).get("you_sex").equals("m") ? R.drawable.male : R.drawable.female, matches.get(i).get("you_username"), matches.get(i).get("you_name"), matches.get(i).get("school"));
                        } else {
                            temp_item = new MatchItem(0, "https://graph.facebook.com/" + matches.get(i).get("you_fb") + "/picture?width=200&height=200", matches.get(i).get("you_username"), matches.get(i).get("you_name"), matches.get(i).get("school"));
                        }
                        temp_item.setID(matches.get(i).get("id"));
                        // Pending challenges carry their subcategory but no bundle and are not
                        // marked as matches.
                        temp_item.setCategory(matches.get(i).get("subcategory"));
                        items.add(temp_item);
                    }
                }
                if (tests_played.size() != 0) {
                    MatchItem temp_section1 = new MatchItem(1, "Test completati");
                    items.add(temp_section1);
                    for (int i = 0; i < tests_played.size(); i++) {
                        temp_item = new MatchItem(0, R.drawable.prof, tests_played.get(i).get("test_name"), tests_played.get(i).get("you_username"), tests_played.get(i).get("school"));
                        m_bundle = new Bundle();
                        m_bundle.putString("me_exact", tests_played.get(i).get("me_exact"));
                        m_bundle.putString("me_wrong", tests_played.get(i).get("me_wrong"));
                        m_bundle.putString("me_ignored", tests_played.get(i).get("me_ignored"));
                        m_bundle.putString("me_time", tests_played.get(i).get("me_time"));
                        m_bundle.putString("you_name", tests_played.get(i).get("you_name"));
                        m_bundle.putString("you_id", tests_played.get(i).get("you"));
                        // result 1 gives whowon io, anything else tu.
                        m_bundle.putString("whowon", tests_played.get(i).get("result").equals("1") ? "io" : "tu");
                        m_bundle.putString("sub_description", "Test");
                        temp_item.setBundle(m_bundle);
                        temp_item.setID(tests_played.get(i).get("id"));
                        temp_item.setMatch(true);
                        items.add(temp_item);
                    }
                }
                // Completed challenges always get a header too, with a placeholder when none have
                // been played.
                MatchItem temp_section1 = new MatchItem(1, "Sfide completate");
                items.add(temp_section1);
                if (played.size() == 0) {
                    temp_item = new MatchItem(2, "Non hai giocato ancora nessuna partita.");
                    items.add(temp_item);
                } else {
                    for (int i = 0; i < played.size(); i++) {
                        if (played.get(i).get("you_fb").equals("null")) {
                            temp_item = new MatchItem(0, played.get(i).get("you_sex").equals("m") ? R.drawable.male : R.drawable.female, played.get(i).get("you_username"), played.get(i).get("you_name"), played.get(i).get("school"));
                        } else {
                            temp_item = new MatchItem(0, "https://graph.facebook.com/" + played.get(i).get("you_fb") + "/picture?width=200&height=200", played.get(i).get("you_username"), played.get(i).get("you_name"), played.get(i).get("school"));
                        }
                        // Completed challenges carry both players' counts and times and the whowon
                        // from the reply.
                        m_bundle = new Bundle();
                        m_bundle.putString("me_exact", played.get(i).get("me_exact"));
                        m_bundle.putString("me_wrong", played.get(i).get("me_wrong"));
                        m_bundle.putString("me_ignored", played.get(i).get("me_ignored"));
                        m_bundle.putString("me_time", played.get(i).get("me_time"));
                        m_bundle.putString("you_wrong", played.get(i).get("you_wrong"));
                        m_bundle.putString("you_ignored", played.get(i).get("you_ignored"));
                        m_bundle.putString("you_time", played.get(i).get("you_time"));
                        m_bundle.putString("you_exact", played.get(i).get("you_exact"));
                        m_bundle.putString("you_name", played.get(i).get("you_name"));
                        m_bundle.putString("you_fb", played.get(i).get("you_fb"));
                        m_bundle.putString("you_id", played.get(i).get("you"));
                        m_bundle.putString("you_sex", played.get(i).get("you_sex"));
                        m_bundle.putString("whowon", played.get(i).get("whowon"));
                        m_bundle.putString("sub_description", played.get(i).get("subcategory"));
                        temp_item.setBundle(m_bundle);
                        temp_item.setID(played.get(i).get("id"));
                        temp_item.setMatch(true);
                        items.add(temp_item);
                    }
                }
                // Kept even while the play panel is closed, so its next opening shows it.
                match_items = items;
                if (currentView == 1) {
                    MatchAdapter adapter = new MatchAdapter(this, R.layout.list_item_base, match_items);
                    matchList.setAdapter(adapter);
                }
                // Started once, after the lists exist, with the match extras copied from the
                // launching intent.
                if (gameActivityQueue) {
                    gameActivityQueue = false;
                    Intent resultIntent = new Intent(context, Game.class);
                    resultIntent.putExtra("match_id", getIntent().getStringExtra("match_id"));
                    resultIntent.putExtra("match_category", getIntent().getStringExtra("match_category"));
                    resultIntent.putExtra("match_target_name", getIntent().getStringExtra("match_target_name"));
                    resultIntent.putExtra("test_description", getIntent().getStringExtra("test_description"));
                    resultIntent.putExtra("test_image", getIntent().getStringExtra("test_image"));
                    startActivity(resultIntent);
                }
            }
        } else {
            new RefreshMatchesAndLists().execute();
        }
    }

	/**
	 * Opens a Facebook requests dialog for the recipient id with a fixed invitation message and
	 * the active session.
	 */
	void fb_invite(String id) {
		Bundle params = new Bundle();
		params.putString("message",
				"Sfida i tuoi compagni di scuola e scopri chi \u043f\u0457\u0405 il pi\u043f\u0457\u0405 preparato.");
		params.putString("to", id);


		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(Home.this, Session.getActiveSession(), params)).build();
		requestsDialog.show();
	}

	@Override
	protected void onPause() {
		// A refresh progress dialog still showing is cancelled before the activity leaves the
		// foreground.
		if (downloadMatches != null && downloadMatches.isShowing())
			downloadMatches.cancel();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mRegisterTask != null && downloadMatches != null
				&& downloadMatches.isShowing())
			downloadMatches.cancel();
		// A registration task still running is cancelled.
		if (mRegisterTask != null)
			mRegisterTask.cancel(true);
		// The screen wake lock taken in onCreate is held until here.
		mWakeLock.release();
		// unregisterReceiver throws when the receiver is not registered; anything thrown here is
		// ignored so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!blockApp())
			new RefreshMatchesAndLists().execute();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added to the menu.
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open panel first; from the menu it asks to confirm, and only OK runs the
		// default handling, which finishes the activity.
		if (viewContainer.getChildCount() > 0) {
			closeWindow();
		} else {

			final Dialog commentDialog = new Dialog(this, R.style.DialogTheme);
			commentDialog.setCancelable(false);
			commentDialog.setContentView(R.layout.exit_layout);

			Button okBtn = (Button) commentDialog.findViewById(R.id.ok);
			Button cancelBtn = (Button) commentDialog.findViewById(R.id.cancel);


			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {					
					commentDialog.dismiss();
					Home.super.onBackPressed();
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					commentDialog.dismiss();

				}
			});

			commentDialog.show();
		}
	}

	void logout() {

		// A linked Facebook account closes its session first and leaves only if the session then
		// reports closed; with no active session nothing happens. Unlinked accounts clear
		// optionPrefs and user data and open Start directly.
		if (Utility.getUserData(context, "FBLogin_ID") != null
				&& !TextUtils.isEmpty(Utility.getUserData(context,
						"FBLogin_ID"))) {
			Session current = Session.getActiveSession();
			if (current != null) {
				current.closeAndClearTokenInformation();

				if (current.isClosed()) {
					optionPrefs.edit().clear().commit();
					Intent intent = new Intent(this, Start.class);
					startActivity(intent);
					Utility.resetUserData(this);
					finish();
				}
			}
		} else {
			optionPrefs.edit().clear().commit();
			Intent intent = new Intent(this, Start.class);
			startActivity(intent);
			Utility.resetUserData(this);
			finish();
		}
	}

	/**
	 * Opens the conversation list: the buttons slide down, chat_layout is inflated and GetChats
	 * fills conversations, one ChatItem per conversation from its header. The Contacts button
	 * swaps in contacts_layout and loads GetContacts with fbFriendsIds; tapping a contact opens
	 * its conversation or a new chat.
	 */
	void goToChat() {
		viewContainer.removeAllViews();
		// Slide the menu buttons out before showing the chat window
		AnimatorSet stats = new AnimatorSet();
		stats.playTogether(
				ObjectAnimator.ofFloat(playButton, "translationY",
						new float[] { vcMenuTopOut }),
				ObjectAnimator.ofFloat(rankingButton, "translationY",
						new float[] { vcMenuTopOut }),
				ObjectAnimator.ofFloat(optionsButton, "translationY",
						new float[] { vcMenuTopOut }),
				ObjectAnimator.ofFloat(achiviementsButton,
						"translationY", new float[] { vcMenuTopOut }),
				ObjectAnimator.ofFloat(extraButton, "translationY",
						new float[] { vcMenuTopOut }));
		stats.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				menuContainer.setVisibility(View.GONE);

				playButton.setEnabled(false);
				optionsButton.setEnabled(false);
				achiviementsButton.setEnabled(false);
				extraButton.setEnabled(false);
				rankingButton.setEnabled(false);

				View.inflate(Home.this, R.layout.chat_layout,
						viewContainer);
				Button scChat = (Button) findViewById(R.id.homeInflateClose);
				scChat.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						closeWindow();
					}
				});

				new AsyncTask<Void, Void, ArrayList<ChatItem>>() {
					private ProgressDialog chatLoading;

					@Override
					protected ArrayList<ChatItem> doInBackground(
							Void... params) {

						conversations = HttpRequest
								.GetChats(user_id, Home.this);
						Log.v("CHAT_RESULT", conversations.toString());
						ArrayList<ChatItem> items = new ArrayList<ChatItem>();
						// An empty reply shows one type 1 row saying there are no conversations,
						// and the row listeners below are then not set.
						if (conversations.size() > 0) {
							for (int i = 0; i < conversations.size(); i++) {

								Map<String, String> chat_data = conversations
										.get(i).get(0);
								ChatItem temp_item;

								// Only an explicit null text in you_fb selects the sex drawable; a
								// header without that key takes the Graph picture branch.
								if (chat_data.containsKey("you_fb")
										&& chat_data.get("you_fb").equals(
												"null")) {
									temp_item = new ChatItem(
											0,
											chat_data.get("you_sex")
													.equals("m") ? R.drawable.male
													: R.drawable.female,
											chat_data.get("you_username"),
											chat_data.get("you_name"),
											chat_data.get("school"));
								} else {
									temp_item = new ChatItem(
											0,
											"https://graph.facebook.com/"
													+ chat_data.get("you_fb")
													+ "/picture?width=200&height=200",
											chat_data.get("you_username"),
											chat_data.get("you_name"),
											chat_data.get("school"));
								}

								// A row's ID is the other user's id from the you key.
								temp_item.setID(chat_data.get("you"));
								items.add(temp_item);
							}
						} else {
							ChatItem temp_item = new ChatItem(
									1, null,
									"Nessuna conversazione", "", "");
							items.add(temp_item);
						}

						return items;
					}

					@Override
					protected void onPostExecute(ArrayList<ChatItem> items) {

						chatLoading.dismiss();
						ListView convList = ((ListView) viewContainer
								.findViewById(R.id.convList));
						ChatAdapter adapter = new ChatAdapter(Home.this,
								R.layout.chat_item_base, items);
						convList.setAdapter(adapter);

						Button contactsButton = ((Button) viewContainer
								.findViewById(R.id.chatContacts));
						contactsButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {

										viewContainer.removeAllViews();
										View.inflate(Home.this,
												R.layout.contacts_layout,
												viewContainer);
										Button scChat = (Button) findViewById(R.id.homeInflateClose);
										// Closing contacts returns to the conversation list:
										// closeWindow, then goToChat.
										scChat.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {

												closeWindow();
												goToChat();
											}
										});

										new AsyncTask<Void, Void, ArrayList<ChatItem>>() {
											private ProgressDialog contactsLoading;
											private ArrayList<Map<String, String>> result;

											@Override
											protected ArrayList<ChatItem> doInBackground(
													Void... arg0) {
												result = HttpRequest
														.GetContacts(user_id,
																fbFriendsIds,
																Home.this);

												ArrayList<ChatItem> items = new ArrayList<ChatItem>();
												if (result.size() > 0) {
													for (int i = 0; i < result
															.size(); i++) {

														Map<String, String> chat_data = result
																.get(i);
														ChatItem temp_item;

														if (chat_data
																.containsKey("you_fb")
																&& chat_data
																		.get("you_fb")
																		.equals("null")) {
															temp_item = new ChatItem(
																	0,
																	chat_data
																			.get("you_sex")
																			.equals("m") ? R.drawable.male
																			: R.drawable.female,
																	chat_data
																			.get("you_username"),
																	chat_data
																			.get("you_name"),
																	chat_data
																			.get("school"));
														} else {
															temp_item = new ChatItem(
																	0,
																	"https://graph.facebook.com/"
																			+ chat_data
																					.get("you_fb")
																			+ "/picture?width=200&height=200",
																	chat_data
																			.get("you_username"),
																	chat_data
																			.get("you_name"),
																	chat_data
																			.get("school"));
														}

														temp_item.setID(chat_data
																.get("you"));
														items.add(temp_item);
													}
												} else {
													ChatItem temp_item = new ChatItem(
															1,
															null,
															"Nessun contatto",
															"", "");
													items.add(temp_item);
												}

												return items;
											}

											@Override
											protected void onPostExecute(
													ArrayList<ChatItem> items) {
												contactsLoading.dismiss();
												ListView contactsList = ((ListView) viewContainer
														.findViewById(R.id.contactsList));
												ChatAdapter adapter = new ChatAdapter(
														Home.this,
														R.layout.chat_item_base,
														items);
												contactsList
														.setAdapter(adapter);

												contactsList
														.setOnItemClickListener(new AdapterView.OnItemClickListener() {

															@Override
															public void onItemClick(
																	AdapterView<?> list,
																	View v,
																	int pos,
																	long id) {

																// Open the existing conversation with this contact, or start a new one
																if (conversations
																		.size() > 0 && result.size() > 0) {
																	// The tapped contact is matched against each
																	// conversation header by the you id.
																	boolean found = false;
																	for (int i = 0; i < conversations
																			.size(); i++) {
																		String targetID = conversations
																				.get(i)
																				.get(0)
																				.get("you");
																		if (targetID
																				.equals(result
																						.get(pos)
																						.get("you"))) {
																			found = true;
																			openChat(i);
																		}
																	}

																	if (!found) {
																		openNewChat(
																				result.get(pos)
																						.get("you"),
																				result.get(pos)
																						.get("you_username"));
																	}

																} else {

																	// With no conversations a tapped contact always
																	// opens a new chat.
																	if (result != null
																			&& result.size() > 0)
																		openNewChat(
																				result.get(pos)
																						.get("you"),
																				result.get(pos)
																						.get("you_username"));
																}
															}
														});
											}

											@Override
											protected void onPreExecute() {
												contactsLoading = ProgressDialog
														.show(Home.this,
																"",
																"Caricamento contatti...",
																true);
											}

										}.execute();
									}

								});

						// Row listeners exist only when there are conversations, so the
						// placeholder row does nothing.
						if (conversations.size() > 0) {
							convList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(
										AdapterView<?> list, View v,
										final int pos, long id) {

									// Both ids are read from the header before the dialog, for
									// ChatDel.
									final String meID = conversations.get(pos)
											.get(0).get("me");
									final String youID = conversations
											.get(pos).get(0).get("you");

									AlertDialog.Builder adb = new AlertDialog.Builder(
											Home.this);
									adb.setTitle("Do you want to delete this message?");
									adb.setIcon(android.R.drawable.ic_dialog_alert);
									adb.setPositiveButton(
											"Yes",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {


													new AsyncTask<Void, Void, String>() {
														private ChatItem removedItem;
														private ArrayList<Map<String, String>> removedConversation;

														@Override
														protected String doInBackground(
																Void... arg0) {
															return HttpRequest
																	.ChatDel(
																			meID,
																			youID,
																			Home.this);
														}

														@Override
														protected void onPostExecute(
																String result) {

															// For ChatDel, "1010" means success. Any other reply
															// shows an error toast, puts the row and its
															// conversation back and rebinds the list from items.
															if (!result
																	.equals("1010")) {
																Toast.makeText(
																		Home.this,
																		"Error: Riprova.",
																		Toast.LENGTH_LONG)
																		.show();
																items.add(pos, removedItem);
																conversations.add(pos, removedConversation);
																ChatAdapter adapter = new ChatAdapter(
																		Home.this,
																		R.layout.chat_item_base,
																		items);
																convList.setAdapter(adapter);
															}
														}

														@Override
														protected void onPreExecute() {
															// temp_items is the same list object as items, not a
															// copy, so removing pos here also removes the row
															// from items, which the failure branch above
															// puts it back into.
															ArrayList<ChatItem> temp_items = items;
															removedItem = temp_items
																	.remove(pos);
															// The row and its conversation go together, so
															// the rows left still open their own chats.
															removedConversation = conversations.remove(pos);

															ChatAdapter adapter = new ChatAdapter(
																	Home.this,
																	R.layout.chat_item_base,
																	temp_items);
															convList.setAdapter(adapter);

														}

													}.execute();

												}

											});
									adb.setNegativeButton(
											"No",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

													dialog.dismiss();
												}
											});
									adb.show();

									// Consumed, so the item click listener below does not also
									// open the chat.
									return true;
								}
							});

							// A row index is also the conversation index, so openChat reads the
							// same position.
							convList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> list,
										View v, final int pos, long id) {


									openChat(pos);

								}
							});
						}
					}

					@Override
					protected void onPreExecute() {
						chatLoading = ProgressDialog.show(Home.this, "",
								"Caricamento conversazioni...", true);
					}

				}.execute();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		stats.setDuration(200).start();
	}

	/**
	 * Shows the conversation at pos: sets chatOpened and currentChatID for the push receiver,
	 * fills chatMessages from the entries after the header, and sends new messages with
	 * ChatSendMess, dropping them again on failure.
	 */
	void openChat(final int pos) {
		viewContainer.removeAllViews();
		View.inflate(Home.this, R.layout.chat_view, viewContainer);
		Button scChat = (Button) findViewById(R.id.homeInflateClose);
		scChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cleared on close so later pushes for this user are no longer appended.
				chatOpened=false;
				closeWindow();
				goToChat();
			}
		});
		
		
		chatOpened = true;
		final String meID = conversations.get(pos).get(0).get("me");
		final String youID = conversations.get(pos).get(0).get("you");
		currentChatID = youID;
		Map<String, String> chat_data = conversations.get(pos).get(0);

		TextView title;
		title = ((TextView) viewContainer.findViewById(R.id.chatName));
		messages = ((ListView) viewContainer.findViewById(R.id.messageList));

		title.setText(chat_data.get("you_username"));

		chatMessages = new ArrayList<ChatViewItem>();
		// Messages are read only when the header code is 1010; any other code opens an empty chat.
		if (chat_data.get("code").equals("1010")) {
			// Entry 0 holds the conversation header, messages start at 1
			for (int i = 1; i < conversations.get(pos).size(); i++) {
				String text = conversations.get(pos).get(i).get("text");
				int messageType;
				// A "who" value of "io" marks the user's own message (RIGHT). Any other value is
				// the other participant (LEFT).
				if ((conversations.get(pos).get(i).get("who").equals("io"))) {
					messageType = ChatViewItem.RIGHT;
				} else {
					messageType = ChatViewItem.LEFT;
				}
				ChatViewItem item = new ChatViewItem(messageType, null, text);
				chatMessages.add(item);
			}

			ChatViewAdapter adapter = new ChatViewAdapter(Home.this,
					R.layout.chat_item_base, chatMessages);
			messages.setAdapter(adapter);
		}

		messages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> list, View v,
					final int pos, long id) {

				AlertDialog.Builder adb = new AlertDialog.Builder(Home.this);
				adb.setTitle("Do you want to delete this message?");
				adb.setIcon(android.R.drawable.ic_dialog_alert);
				adb.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Removes the row on this device only; no server call is made.
								chatMessages.remove(pos);
								final ChatViewAdapter adapter = new ChatViewAdapter(
										Home.this, R.layout.chat_item_base,
										chatMessages);
								messages.setAdapter(adapter);
							}

						});
				adb.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
							}
						});

				adb.show();

				// false leaves the long press unconsumed; this list has no item click listener to
				// receive it.
				return false;
			}
		});
		final EditText messText = (EditText) viewContainer
				.findViewById(R.id.chatText);
		final Button messSend = (Button) viewContainer
				.findViewById(R.id.chatSend);

		messSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The trimmed text shows at once as a type 1 row, before the request is sent.
				final String chatText = messText.getText().toString().trim();
				messText.setText("");

				final ChatViewItem item = new ChatViewItem(1, null, chatText);
				chatMessages.add(item);

				final ChatViewAdapter adapter = new ChatViewAdapter(Home.this,
						R.layout.chat_item_base, chatMessages);
				messages.setAdapter(adapter);

				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... arg0) {
						return HttpRequest.ChatSendMess(meID, youID, chatText,
								context);
					}

					@Override
					protected void onPostExecute(String result) {

						// Roll back the optimistic message if sending failed
						if (!result.equals("1000")) {
							Toast.makeText(Home.this, "Error: Riprova.",
									Toast.LENGTH_LONG).show();
							// The message added on click is removed itself, wherever it is now; a
							// chat opened since has its own list, which does not hold it.
							chatMessages.remove(item);
							final ChatViewAdapter adapter = new ChatViewAdapter(
									Home.this, R.layout.chat_item_base,
									chatMessages);
							messages.setAdapter(adapter);
						}
					}

					@Override
					protected void onPreExecute() {
					}

				}.execute();
			}
		});
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		
		// Request code 32142 with RESULT_OK sends SetTutorialDone in the background and logs the
		// reply. Every other result goes to super and to the active Facebook session, and then
		// onSessionStateChange tries to link the account.
		if (requestCode == 32142 && resultCode == RESULT_OK) {
			
			//Siamo nel caso che l'utente ha completato il tutorial, 
			//Lancio un segnale di completamento del tutorial al sito
			
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPostExecute(String result) {
					Log.d("TUTORIAL", result);
					
				}

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected String doInBackground(Void... params) {

					return HttpRequest.SetTutorialDone(user_id, context);
				}

			}.execute();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
	        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	        onSessionStateChange(Session.getActiveSession(), Session.getActiveSession().getState(), null);
		}
	}

	/**
	 * Shows another user's stats, loaded with GetStats for target_id, with add-favourite,
	 * challenge and chat buttons. A returnBack of Classifiche or Sfide makes close reopen the
	 * ranking or play panel by clicking that menu button after closeWindow.
	 */
	public void openProfile(final String target_id, final String returnBack) {
		viewContainer.removeAllViews();
		
		AnimatorSet stats = new AnimatorSet();
		stats.playTogether(
				ObjectAnimator.ofFloat(playButton, "translationY", vcMenuTopOut),
				ObjectAnimator.ofFloat(rankingButton, "translationY", vcMenuTopOut),
				ObjectAnimator.ofFloat(optionsButton, "translationY", vcMenuTopOut),
				ObjectAnimator.ofFloat(achiviementsButton, "translationY", vcMenuTopOut),
				ObjectAnimator.ofFloat(extraButton, "translationY", vcMenuTopOut));
		stats.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				menuContainer.setVisibility(View.GONE);
				playButton.setEnabled(false);
				optionsButton.setEnabled(false);
				achiviementsButton.setEnabled(false);
				extraButton.setEnabled(false);
				rankingButton.setEnabled(false);

				View.inflate(Home.this, R.layout.stats_layout, viewContainer);
				
				findViewById(R.id.homeInflateClose).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						closeWindow();
						if ("Classifiche".equals(returnBack))
							rankingButton.performClick();
						else if ("Sfide".equals(returnBack))
							playButton.performClick();
					}
				});
				final ImageView statsUserImage = (ImageView) viewContainer.findViewById(R.id.statsUserImage);
				final TextView statsUserName = (TextView) viewContainer.findViewById(R.id.statsUserName);
				final TextView statsWon = (TextView) viewContainer.findViewById(R.id.statsWon);
				final TextView statsLost = (TextView) viewContainer.findViewById(R.id.statsLost);
				final TextView statsPlayed = (TextView) viewContainer.findViewById(R.id.statsPlayed);
				final TextView statsEqualized = (TextView) viewContainer.findViewById(R.id.statsEqualized);
				final TextView statsScore = (TextView) viewContainer.findViewById(R.id.statsScore);
				final TextView statsScoreMax = (TextView) viewContainer.findViewById(R.id.statsScoreMax);
				final TextView statsScoreMed = (TextView) viewContainer.findViewById(R.id.statsScoreMed);
				final TextView statsScoreMin = (TextView) viewContainer.findViewById(R.id.statsScoreMin);
				final Button addPrefs = (Button) viewContainer.findViewById(R.id.aggiungiPreferiti);
				final Button challenge = (Button) viewContainer.findViewById(R.id.challenge);
				final Button chat = (Button) viewContainer.findViewById(R.id.chat);
				
				addPrefs.setVisibility(View.VISIBLE);
				challenge.setVisibility(View.VISIBLE);
				chat.setVisibility(View.VISIBLE);
				
				new AsyncTask<Void, Void, Map<String, String>>() {
					private ProgressDialog statsLoading;

					@Override
					protected Map<String, String> doInBackground(
							Void... params) {
						return HttpRequest.GetStats(target_id, Home.this);
					}
					
					
					@Override
					protected void onPostExecute(final Map<String, String> stats) {
						Log.d("USER STATS", stats.toString());
						statsLoading.dismiss();
						if (stats.get("code").equals("1000")) {
							// A present id_fb other than the text null gives the Graph picture;
							// otherwise the drawable for the sex.
							if (stats.containsKey("id_fb") && !stats.get("id_fb").equals("null"))
								imageLoader.DisplayImage("https://graph.facebook.com/"+stats.get("id_fb")+"/picture?width=200&height=200", statsUserImage);
							else
								statsUserImage.setImageResource(stats.get("sex").equals("m") ? R.drawable.male : R.drawable.female);
							statsUserName.setText(stats.get("username"));
							statsWon.setText(stats.get("won"));
							statsLost.setText(stats.get("lost"));
							statsPlayed.setText(stats.get("played"));
							statsEqualized.setText(stats.get("equalized"));
							statsScore.setText(stats.get("score"));
							statsScoreMax.setText(stats.get("score_max"));
							statsScoreMed.setText(stats.get("score_med"));
							statsScoreMin.setText(stats.get("score_min"));
							
							// Challenge gets the user's id, Facebook id and username from the
							// reply.
							challenge.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, Challenge.class);
									intent.putExtra("target_id", stats.get("id_user"));
									intent.putExtra("target_fb", stats.get("id_fb"));
									intent.putExtra("target_name", stats.get("username"));
									context.startActivity(intent);
								}
							});
							
							chat.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									openNewChat(stats.get("id_user"), stats.get("username"));
									
								}
							});
							
							addPrefs.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// AddFav is called directly on the UI thread, which the
									// permitAll thread policy from onCreate allows; refreshFavs
									// then rebuilds fav_items in the background.
									HttpRequest.AddFav(Utility.getUserData(context, "user_id"), target_id, Home.this);
									refreshFavs(Utility.getUserData(context, "user_id"));
									Toast.makeText(Home.this, "Aggiunto ai preferiti", Toast.LENGTH_LONG).show();
								}
							});
						} else {
							Toast.makeText(Home.this, "Errore statistiche: Riprova.", Toast.LENGTH_LONG).show();
							closeWindow();
						}

					}

					@Override
					protected void onPreExecute() {
						statsLoading = ProgressDialog.show(Home.this, "", "Caricamento profilo...",
								true);
					}

				}.execute();

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		stats.setDuration(200).start();
	}

	/**
	 * Opens an empty chat with youID, using its own local message list and list view. It leaves
	 * chatOpened, currentChatID, messages and chatMessages unchanged, so pushes are not appended
	 * here, and close returns to the conversation list.
	 */
	void openNewChat(final String youID, final String youName) {
		viewContainer.removeAllViews();
		View.inflate(this, R.layout.chat_view,
				viewContainer);
		
		((Button)findViewById(R.id.homeInflateClose)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeWindow();
				goToChat();
			}
		});
	
		final String meID = user_id;
		final TextView title = (TextView) viewContainer.findViewById(R.id.chatName);
		final ListView messages = (ListView) viewContainer.findViewById(R.id.messageList);
		title.setText(youName);
		final ArrayList<ChatViewItem> chatMessages = new ArrayList<ChatViewItem>();
		
		messages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
	            public boolean onItemLongClick(AdapterView<?> list, View v, final int pos,
	                    long id) {
					  AlertDialog.Builder adb=new AlertDialog.Builder(Home.this);
		                adb.setTitle("Do you want to delete this message?");
		                adb.setIcon(android.R.drawable.ic_dialog_alert);
		                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		                @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        // Removes the row on this device only.
		                        chatMessages.remove(pos);
		                        ChatViewAdapter adapter = new ChatViewAdapter(Home.this, R.layout.chat_item_base, chatMessages);
								messages.setAdapter(adapter);
		                    }});
		                adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
		                @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        dialog.dismiss();
		                    }});
		                adb.show();
		                return false;
	            }
	        }); 
		
		
		final EditText messText = (EditText) viewContainer.findViewById(R.id.chatText);
		final Button messSend = (Button) viewContainer.findViewById(R.id.chatSend);
		

		
		messSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				final String chatText = messText.getText().toString().trim();
				messText.setText("");
				final ChatViewItem item;
				// The trimmed text shows at once as a type 1 row before ChatSendMess runs.
				item = new ChatViewItem(1, null, chatText);
				chatMessages.add(item);
		         ChatViewAdapter adapter = new ChatViewAdapter(Home.this, R.layout.chat_item_base, chatMessages);
				messages.setAdapter(adapter);
				
				
				new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPostExecute(String result) {
						// on failure, drop the optimistically added message
						if (!result.equals("1000")){
							Toast.makeText(Home.this, "Error: Riprova.", Toast.LENGTH_LONG).show();
							chatMessages.remove(item);
							ChatViewAdapter adapter = new ChatViewAdapter(Home.this, R.layout.chat_item_base, chatMessages);
							messages.setAdapter(adapter);
						}
						
					}

					@Override
					protected void onPreExecute() {
					}

					@Override
					protected String doInBackground(Void... params) {
						return HttpRequest.ChatSendMess(meID, youID, chatText, context);
					}

				}.execute();
		    }
		});
	}

	/**
	 * Builds six intro slides in order, with colours from blue 400 to blue 900, each with a title,
	 * a description and a drawable.
	 */
	private List<Slide> generateSlides() {
		
		List<Slide> result = new ArrayList<Slide>();

		result.add(new Slide().withColorResource(R.color.md_blue_400).
				withTitle("Benvenuto in High School Game!").
				withDescription("L'unica app che ti permette di sfidare a colpi di cultura scolastica i compagni della tua scuola e di tutte le scuole d'Italia. Scopri come funziona!").
				withImage(R.drawable.regolamento1));
		
		result.add(new Slide().withColorResource(R.color.md_blue_500).
				withTitle("Cerca nuovi amici").
				withDescription("Sfida i tuoi amici di facebook, cerca nuovi avversari e inseriscili nella lista dei preferiti").
				withImage(R.drawable.regolamento2));
		
		result.add(new Slide().withColorResource(R.color.md_blue_600).
				withTitle("Seleziona una categoria").
				withDescription("Tante materie di sfida in ambito scientifico, umanistico e di cultura generale").
				withImage(R.drawable.regolamento3));
		
		result.add(new Slide().withColorResource(R.color.md_blue_700).
				withTitle("La sfida").
				withDescription("Solo 5 quesiti selezionati tra migliaia di domande da rispondere nel più breve tempo possibile").
				withImage(R.drawable.regolamento4));
		
		result.add(new Slide().withColorResource(R.color.md_blue_800).
				withTitle("Vinci le sfide").
				withDescription("Conquista gli obiettivi e scala le classifiche fino a diventare il campione della tua scuola, della tua città e concorrere al concorso nazionale").
				withImage(R.drawable.regolamento5));
		
		result.add(new Slide().withColorResource(R.color.md_blue_900).
				withTitle("Come partecipare...").
				withDescription("Conquista i tre obiettivi speciali! La finale si svolgerà su una nave da crociera!!!").
				withImage(R.drawable.regolamento6));
		return result;
		
	}

	/**
	 * Loads GetAchiviements for user_id into AchiviementItems and binds them to achList, which
	 * must be bound first; run by the achievements panel and by tipo 3 pushes.
	 */
	class RefreshAchiviements extends AsyncTask<Void, Void, ArrayList<AchiviementItem>> {

	    private ProgressDialog achiviementsProgress;
		ArrayList<Map<String, String>> achMap;
	    @Override
	    protected ArrayList<AchiviementItem> doInBackground(Void... params) {
	           achMap = HttpRequest.GetAchiviements(user_id, Home.this);
	           ArrayList<AchiviementItem> items = new ArrayList<AchiviementItem>();
	           AchiviementItem temp_item;
	           for (int i = 0; i < achMap.size(); i++) {
					temp_item = new AchiviementItem(achMap.get(i).get("title"), achMap.get(i).get("description"), achMap.get(i).get("score"));
					temp_item.setID(achMap.get(i).get("id_achiviement"));
					// Any scored value other than 0 counts as scored.
					temp_item.setScored(! achMap.get(i).get("scored").equals("0"));
					items.add(temp_item);
	            }
	        return items;
	    }

	    @Override
	    protected void onPostExecute(final ArrayList<AchiviementItem> result) {
	        //Update the UI
	    	achiviementsProgress.dismiss();	        
	        AchiviementAdapter adapter = new AchiviementAdapter(Home.this, R.layout.achiviement_item_base, result);
	        achList.setAdapter(adapter);
	    }

	    @Override
	    protected void onPreExecute() {
	        achiviementsProgress = ProgressDialog.show(Home.this, "", "Caricamento obiettivi...",
					true);
	    }

	}

	/**
	 * Searches users with favSearchText and the three search filter IDs and binds the results to
	 * searchList. A null reply shows fav_items instead; an empty reply shows an empty list.
	 */
	class SearchFilterTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog rankProgress;
		ArrayList<Map<String, String>> filteredList;
	    private ArrayList<FavListItem> rFilterItems;
	           
		@Override
	    protected String doInBackground(Void... params) {
		     filteredList = HttpRequest.Search(Utility.getUserData(Home.this, "user_id"), favSearchText, searchFilterSchoolID, searchFilterCommonID, searchFilterProvinceID, Home.this);
	        	if (filteredList == null) return "FAIL";
				rFilterItems = new ArrayList<FavListItem>();
	       			if (filteredList.isEmpty())
	       				return "OK";
	       			else {
	       				FavListItem temp_item;
	       				ArrayList<Map<String, String>> media_array;
	       				media_array = new ArrayList<Map<String, String>>();
		       			for (int i = 0; i < filteredList.size(); i++) {
		       				// fb_id given as the text null gives the sex drawable; the id comes
		       				// from id_user and the star from hsg 1.
		       				if (filteredList.get(i).get("fb_id").equals("null")) { 
		       					temp_item = new FavListItem(filteredList.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female, filteredList.get(i).get("username"), filteredList.get(i).get("name"), true);
		       				}
		       				else
		       					temp_item = new FavListItem("https://graph.facebook.com/"+filteredList.get(i).get("fb_id")+"/picture?width=200&height=200", filteredList.get(i).get("username"), filteredList.get(i).get("name"), true);
		       				temp_item.setID(filteredList.get(i).get("id_user"));
		       				temp_item.setStar(filteredList.get(i).get("hsg").equals("1"));
		       				rFilterItems.add(temp_item);
		       			}
		       			return "OK";
	      			}

	    }

	    @Override
	    protected void onPostExecute(String result) {
	    		 //Update the UI

	 	        
		 if (result.equals("OK")) {    	
	        FavListAdapter adapter = new FavListAdapter(Home.this, R.layout.list_item_base, rFilterItems);
	        searchList.setAdapter(adapter);
		} 
		 else {
			 FavListAdapter adapter = new FavListAdapter(Home.this, R.layout.list_item_base, fav_items);
		        searchList.setAdapter(adapter);
		 }
	 		
	    }

	    @Override
	    protected void onPreExecute() {
	    }

	}

	// Tasks
	class RankingFilterTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog rankProgress;
		private ArrayList<RankingItem> rFilterItems;
		ArrayList<Map<String, String>> filteredList;

		/**
		 * Every ranking task has this shape: GetRanking in the background with the four filter
		 * IDs, a scope number and a key, here 0 and ranksearch. A null reply is FAIL, an empty one
		 * gives a placeholder row, and otherwise each map becomes a RankingItem.
		 */
		@Override
		protected String doInBackground(Void... arg0) {

			filteredList = HttpRequest.GetRanking(user_id, rankFilterSchoolID, rankFilterCommonID,  rankFilterProvinceID, rankFilterRegionID, null, 0, "ranksearch", Home.this);
			
			if(filteredList == null){
				return "FAIL";
			}
			
			rFilterItems = new ArrayList<RankingItem>();
			RankingItem temp_item;
			// No data received
			if(filteredList.isEmpty()){
				temp_item = new RankingItem(1, "Nessun dato disponibile.");
				// Marks the placeholder so onPostExecute binds it with no challenge listener.
				filterDataNull = true;
				rFilterItems.add(temp_item);
			}
			else {
				for(int i=0; i < filteredList.size(); i++){
					// fb_id given as the text null gives the drawable for sex, anything else the
					// Graph picture; the Facebook id is stored on every item for the challenge.
					if(filteredList.get(i).get("fb_id").equals("null")){
						temp_item = new RankingItem(0, filteredList.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female, filteredList.get(i).get("username"), filteredList.get(i).get("name"), filteredList.get(i).get("school"), filteredList.get(i).get("score"));
					}
					else {
						temp_item = new RankingItem(0, "https://graph.facebook.com/" + filteredList.get(i).get("fb_id") + "/picture?width=200&height=200", filteredList.get(i).get("username"), filteredList.get(i).get("name"), filteredList.get(i).get("school"), filteredList.get(i).get("score"));
					}
					temp_item.setID(filteredList.get(i).get("user_id"));
					temp_item.setFB(filteredList.get(i).get("fb_id"));
					rFilterItems.add(temp_item);
				}
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			rankProgress.dismiss();

			// OK binds the new items; the placeholder row stays without a listener through
			// filterDataNull.
			if(result.equals("OK")){
				RankingAdapter adapter = new RankingAdapter(Home.this, R.layout.ranking_item_base,
						rFilterItems);
				rankList.setAdapter(adapter);
				// Each real row opens a non-cancelable dialog; OK starts Challenge with that row's
				// id, Facebook id and name, Cancel only closes it.
				if(!filterDataNull){
					rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							final Dialog commentDialog = new Dialog(Home.this, R.style.DialogTheme);
							commentDialog.setCancelable(false);
							commentDialog.setContentView(R.layout.send_challenge_layout);

							Button okBtn = (Button) commentDialog.findViewById(R.id.ok);
							Button cancelBtn = (Button) commentDialog.findViewById(R.id.cancel);
							TextView text = (TextView) commentDialog.findViewById(R.id.text);

							text.setText("Vuoi sfidare " + rFilterItems.get(position).getName() + "?");

							okBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
									// Send challenge proposal
									Intent intent = new Intent(context, Challenge.class);
									intent.putExtra("target_id", rFilterItems.get(position).getID());
									intent.putExtra("target_fb", rFilterItems.get(position).getFB());
									intent.putExtra("target_name", rFilterItems.get(position).getName());
									context.startActivity(intent);
								}
							});

							cancelBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
								}
							});

							commentDialog.show();
						}
					}); 
				}
			}
			else {
				// Critical failure
				rankList.setAdapter(null);
				tryAgainC.setVisibility(View.VISIBLE);
				// Retry starts a new task of the same kind, with the filter IDs as they stand
				// then.
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new RankingFilterTask().execute();	
					}
				});
			}
		}


		@Override
		protected void onPreExecute() {
			// Cleared here because doInBackground only ever sets it.
			filterDataNull = false;
			tryAgainC.setVisibility(View.GONE);
			// The progress dialog covers the load and is dismissed first in onPostExecute.
			rankProgress = ProgressDialog.show(Home.this, "", "Caricamento classifica...", true);
		}
	}

	class RankingProvinceTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog rankProgress;
		private ArrayList<RankingItem> rProvinceItems;
		ArrayList<Map<String, String>> provinceList;

		@Override
		protected String doInBackground(Void... arg0) {

			// Scope 4 with key rank5, sending the current filter IDs.
			provinceList = HttpRequest.GetRanking(user_id, rankFilterSchoolID, rankFilterCommonID, rankFilterProvinceID, rankFilterRegionID, null, 4, "rank5", Home.this);

			if(provinceList == null){
				return "FAIL";
			}

			// A new item list is made per run, so a retry never mixes with old rows.
			rProvinceItems = new ArrayList<RankingItem>();
			RankingItem temp_item;
			// No data received
			if(provinceList.isEmpty()){
				temp_item = new RankingItem(1, "Nessun dato disponibile.");
				filterDataNull = true;
				rProvinceItems.add(temp_item);
			}
			else {
				for(int i=0; i < provinceList.size(); i++){
					if(provinceList.get(i).get("fb_id").equals("null")){
						temp_item = new RankingItem(0, provinceList.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female, provinceList.get(i).get("username"), provinceList.get(i).get("name"), provinceList.get(i).get("school"), provinceList.get(i).get("score"));
					}
					else {
						temp_item = new RankingItem(0, "https://graph.facebook.com/" + provinceList.get(i).get("fb_id") + "/picture?width=200&height=200", provinceList.get(i).get("username"), provinceList.get(i).get("name"), provinceList.get(i).get("school"), provinceList.get(i).get("score"));
					}
					temp_item.setID(provinceList.get(i).get("user_id"));
					temp_item.setFB(provinceList.get(i).get("fb_id"));
					rProvinceItems.add(temp_item);
				}
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			
			// The header shows the stored province_name, or Provincia when empty, whatever the
			// result.
			String province = Utility.getUserData(Home.this, "province_name");
			
			if(province.isEmpty()){
				rankHeader.setText("Classifica: " + "Provincia");
			}
			else {
				rankHeader.setText("Classifica: " + province);
			}
			
			rankProgress.dismiss();

			if(result.equals("OK")){
				RankingAdapter adapter = new RankingAdapter(Home.this, R.layout.ranking_item_base,
						rProvinceItems);
				rankList.setAdapter(adapter);
				if(!filterDataNull){
					rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							
							final Dialog commentDialog = new Dialog(Home.this, R.style.DialogTheme);
							commentDialog.setCancelable(false);
							commentDialog.setContentView(R.layout.send_challenge_layout);

							Button okBtn = (Button) commentDialog.findViewById(R.id.ok);
							Button cancelBtn = (Button) commentDialog.findViewById(R.id.cancel);
							TextView text = (TextView) commentDialog.findViewById(R.id.text);

							text.setText("Vuoi sfidare " + rProvinceItems.get(position).getName() + "?");

							okBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
									Intent intent = new Intent(context, Challenge.class);
									intent.putExtra("target_id", rProvinceItems.get(position).getID());
									intent.putExtra("target_fb", rProvinceItems.get(position).getFB());
									intent.putExtra("target_name", rProvinceItems.get(position).getName());
									context.startActivity(intent);
								}
							});

							cancelBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
								}
							});

							commentDialog.show();
						}
					}); 
				}
			}
			else {
				// Critical failure
				rankList.setAdapter(null);
				tryAgainC.setVisibility(View.VISIBLE);
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new RankingProvinceTask().execute();	
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			// No row listener is left from an earlier load: an empty one's placeholder row
			// challenges nobody.
			rankList.setOnItemClickListener(null);
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "", "Caricamento classifica...", true);
		}
	}

	class RankingCityTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog rankProgress;
		private ArrayList<RankingItem> rCityItems;
		ArrayList<Map<String, String>> cityList;

		@Override
		protected String doInBackground(Void... arg0) {

			// Scope 3 with key rank4.
			cityList = HttpRequest.GetRanking(user_id, rankFilterSchoolID, rankFilterCommonID, rankFilterProvinceID, rankFilterRegionID, null, 3, "rank4", Home.this);

			if(cityList == null){
				return "FAIL";
			}

			rCityItems = new ArrayList<RankingItem>();
			RankingItem temp_item;
			// No data received
			if(cityList.isEmpty()){
				temp_item = new RankingItem(1, "Nessun dato disponibile.");
				filterDataNull = true;
				rCityItems.add(temp_item);
			}
			else {
				for(int i=0; i < cityList.size(); i++){
					if(cityList.get(i).get("fb_id").equals("null")){
						temp_item = new RankingItem(0, cityList.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female, cityList.get(i).get("username"), cityList.get(i).get("name"), cityList.get(i).get("school"), cityList.get(i).get("score"));
					}
					else {
						temp_item = new RankingItem(0, "https://graph.facebook.com/" + cityList.get(i).get("fb_id") + "/picture?width=200&height=200", cityList.get(i).get("username"), cityList.get(i).get("name"), cityList.get(i).get("school"), cityList.get(i).get("score"));
					}
					temp_item.setID(cityList.get(i).get("user_id"));
					temp_item.setFB(cityList.get(i).get("fb_id"));
					rCityItems.add(temp_item);
				}
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			
			// The stored common_name, which the options flow saves as the town name, titles the
			// list; empty gives the default title.
			String city = Utility.getUserData(Home.this, "common_name");
			
			if(city.isEmpty()){
				rankHeader.setText("Classifica: " + "Citt\u043f\u0457\u0405");
			}
			else {
				rankHeader.setText("Classifica: " + city);
			}
			
			rankProgress.dismiss();

			if(result.equals("OK")){
				RankingAdapter adapter = new RankingAdapter(Home.this, R.layout.ranking_item_base,
						rCityItems);
				rankList.setAdapter(adapter);
				if(!filterDataNull){
					rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							final Dialog commentDialog = new Dialog(Home.this, R.style.DialogTheme);
							commentDialog.setCancelable(false);
							commentDialog.setContentView(R.layout.send_challenge_layout);

							Button okBtn = (Button) commentDialog.findViewById(R.id.ok);
							Button cancelBtn = (Button) commentDialog.findViewById(R.id.cancel);
							TextView text = (TextView) commentDialog.findViewById(R.id.text);

							text.setText("Vuoi sfidare " + rCityItems.get(position).getName() + "?");

							okBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
									Intent intent = new Intent(context, Challenge.class);
									intent.putExtra("target_id", rCityItems.get(position).getID());
									intent.putExtra("target_fb", rCityItems.get(position).getFB());
									intent.putExtra("target_name", rCityItems.get(position).getName());
									context.startActivity(intent);
								}
							});

							cancelBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
								}
							});

							commentDialog.show();
						}
					}); 
				}
			}
			else {
				// Critical failure
				rankList.setAdapter(null);
				tryAgainC.setVisibility(View.VISIBLE);
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new RankingCityTask().execute();	
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			// Any row listener from an earlier load is removed before loading.
			rankList.setOnItemClickListener(null);
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "", "Caricamento classifica...", true);
		}
	}

	class RankingWorldTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog rankProgress;
		private ArrayList<RankingItem> rWorldItems;
		ArrayList<Map<String, String>> worldList;

		@Override
		protected String doInBackground(Void... arg0) {

			// Scope 2 with key rank3.
			worldList = HttpRequest.GetRanking(user_id, rankFilterSchoolID, rankFilterCommonID, rankFilterProvinceID, rankFilterRegionID, null, 2, "rank3", Home.this);

			if(worldList == null){
				return "FAIL";
			}

			rWorldItems = new ArrayList<RankingItem>();
			RankingItem temp_item;
			// No data received
			if(worldList.isEmpty()){
				temp_item = new RankingItem(1, "Nessun dato disponibile.");
				filterDataNull = true;
				rWorldItems.add(temp_item);
			}
			else {
				for(int i=0; i < worldList.size(); i++){
					if(worldList.get(i).get("fb_id").equals("null")){
						temp_item = new RankingItem(0, worldList.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female, worldList.get(i).get("username"), worldList.get(i).get("name"), worldList.get(i).get("school"), worldList.get(i).get("score"));
					}
					else {
						temp_item = new RankingItem(0, "https://graph.facebook.com/" + worldList.get(i).get("fb_id") + "/picture?width=200&height=200", worldList.get(i).get("username"), worldList.get(i).get("name"), worldList.get(i).get("school"), worldList.get(i).get("score"));
					}
					temp_item.setID(worldList.get(i).get("user_id"));
					temp_item.setFB(worldList.get(i).get("fb_id"));
					rWorldItems.add(temp_item);
				}
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			rankProgress.dismiss();
			// The world title is set whatever the result.
			rankHeader.setText("Classifica: " + "Mondo");
			if(result.equals("OK")){
				RankingAdapter adapter = new RankingAdapter(Home.this, R.layout.ranking_item_base,
						rWorldItems);
				rankList.setAdapter(adapter);
				if(!filterDataNull){
					rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							final Dialog commentDialog = new Dialog(Home.this, R.style.DialogTheme);
							commentDialog.setCancelable(false);
							commentDialog.setContentView(R.layout.send_challenge_layout);

							Button okBtn = (Button) commentDialog.findViewById(R.id.ok);
							Button cancelBtn = (Button) commentDialog.findViewById(R.id.cancel);
							TextView text = (TextView) commentDialog.findViewById(R.id.text);

							text.setText("Vuoi sfidare " + rWorldItems.get(position).getName() + "?");

							okBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
									Intent intent = new Intent(context, Challenge.class);
									intent.putExtra("target_id", rWorldItems.get(position).getID());
									intent.putExtra("target_fb", rWorldItems.get(position).getFB());
									intent.putExtra("target_name", rWorldItems.get(position).getName());
									context.startActivity(intent);
								}
							});

							cancelBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
								}
							});

							commentDialog.show();
						}
					}); 
				}
			}
			else {
				// Critical failure
				rankList.setAdapter(null);
				tryAgainC.setVisibility(View.VISIBLE);
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new RankingWorldTask().execute();	
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			rankList.setOnItemClickListener(null);
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "", "Caricamento classifica...", true);
		}
	}

	class RankingRegionTask extends AsyncTask<Void, Void, String> {

		ArrayList<Map<String, String>> regionList;
		private ArrayList<RankingItem> rRegioItems;
		private ProgressDialog rankProgress;


		@Override
		protected String doInBackground(Void... arg0) {
			// Scope 5 with key rank6.
			regionList = HttpRequest.GetRanking(user_id, rankFilterSchoolID,
					rankFilterCommonID, rankFilterProvinceID,
					rankFilterRegionID, null, 5,
					"rank6", Home.this);

			// OK unless the reply is null.
			String result = "OK";
			if (regionList == null)
				result = "FAIL";
			else {
				rRegioItems = new ArrayList<RankingItem>();
				if (regionList.isEmpty()) {
					RankingItem temp_item;
					temp_item = new RankingItem(1,
							"Nessun dato disponibile.");
					rRegioItems.add(temp_item);

					filterDataNull = true;
				} else {

					for (int i = 0 ; i < regionList.size(); i++) {

						RankingItem temp_item;
						if (regionList.get(i).get("fb_id").equals("null")) {
							temp_item = new RankingItem(0,
									(regionList.get(i).get("sex").equals("m") ? R.drawable.male
											: R.drawable.female), regionList
											.get(i).get("username"), regionList
											.get(i).get("name"), regionList.get(
											i).get("school"), regionList.get(i)
											.get("score"));
						}
						else {
							temp_item = new RankingItem(
									0,
									"https://graph.facebook.com/"
											+ regionList.get(i).get("fb_id")
											+ "/picture?width=200&height=200",
									regionList.get(i).get("username"),
									regionList.get(i).get("name"), regionList
									.get(i).get("school"), regionList
									.get(i).get("score"));
						}
						temp_item.setID(regionList.get(i).get("user_id"));
						temp_item.setFB(regionList.get(i).get("fb_id"));
						rRegioItems.add(temp_item);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			rankProgress.dismiss();

			// The stored region_name titles the list, or Regione when empty.
			String region = Utility.getUserData(Home.this, "region_name");
			if (region.isEmpty())
				rankHeader.setText("Classifica: Regione");
			else
				rankHeader.setText("Classifica: " + region);

			if (result.equals("OK")) {
				RankingAdapter adapter = new RankingAdapter(Home.this,
						R.layout.ranking_item_base, rRegioItems);
				rankList.setAdapter(adapter);

				if (!filterDataNull)
					rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onItemClick(AdapterView<?> parent,
								final View view, final int position, long id) {
							final Dialog commentDialog = new Dialog(Home.this,
									R.style.DialogTheme);
							commentDialog.setCancelable(false);
							commentDialog
									.setContentView(R.layout.send_challenge_layout);
							Button okBtn = (Button) commentDialog
									.findViewById(R.id.ok);
							Button cancelBtn = (Button) commentDialog
									.findViewById(R.id.cancel);
							TextView text = (TextView) commentDialog
									.findViewById(R.id.text);

							text.setText("Vuoi sfidare "
									+ rRegioItems.get(position).getName() + "?");
							okBtn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									commentDialog.dismiss();

                                    Intent intent = new Intent(context, Challenge.class);
                                    intent.putExtra("target_id", rRegioItems.get(position).getID());
                                    intent.putExtra("target_fb", rRegioItems.get(position).getFB());
                                    intent.putExtra("target_name", rRegioItems.get(position).getName());
                                    context.startActivity(intent);
								}
							});
							cancelBtn
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											commentDialog.dismiss();
										}
									});
							commentDialog.show();
						}
					});
			} else {
				rankList.setAdapter(null);
				tryAgainC.setVisibility(View.VISIBLE);
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new RankingRegionTask().execute();
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			rankList.setOnItemClickListener(null);
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "",
					"Caricamento classifica...", true);
		}

	}

	class RankingSchoolTask extends AsyncTask<Void, Void, String> {

		ArrayList<Map<String, String>> schoolList;
		private ArrayList<RankingItem> rSchoolItems;
		private ProgressDialog rankProgress;


		@Override
		protected String doInBackground(Void... arg0) {
			// Scope 1 with key rank2.
			schoolList = HttpRequest.GetRanking(user_id, rankFilterSchoolID,
					rankFilterCommonID, rankFilterProvinceID,
					rankFilterRegionID, null,
					1, "rank2", Home.this);

			String result = "OK";
			if (schoolList == null) {
				result = "FAIL";
			} else {

				rSchoolItems = new ArrayList<RankingItem>();
				if (schoolList.isEmpty()) {
					RankingItem temp_item;
					temp_item = new RankingItem(1,
							"Nessun dato disponibile.");

					filterDataNull = true;
					rSchoolItems.add(temp_item);
				} else {

					for (int i = 0 ; i < schoolList.size(); i++) {

						RankingItem temp_item;
						if (schoolList.get(i).get("fb_id").equals("null")) {
							temp_item = new RankingItem(0,
									(schoolList.get(i).get("sex").equals("m") ? R.drawable.male
											: R.drawable.female), schoolList
											.get(i).get("username"), schoolList
											.get(i).get("name"), schoolList
											.get(i).get("school"), schoolList
											.get(i).get("score"));
						}
						else {
							temp_item = new RankingItem(
									0,
									"https://graph.facebook.com/"
											+ schoolList.get(i).get("fb_id")
											+ "/picture?width=200&height=200",
									schoolList.get(i).get("username"),
									schoolList.get(i).get("name"), schoolList
									.get(i).get("school"), schoolList
									.get(i).get("score"));
						}
						temp_item
						.setID(schoolList.get(i).get("user_id"));
						temp_item
						.setFB(schoolList.get(i).get("fb_id"));
						rSchoolItems.add(temp_item);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			rankProgress.dismiss();

			// The stored school_name, written by the options flow, titles the list; empty gives
			// Scuola.
			String school = Utility.getUserData(Home.this, "school_name");
			if (school.isEmpty())
				rankHeader.setText("Classifica: Scuola");
			else
				rankHeader.setText("Classifica: " + school);

			if (result.equals("OK")) {
				RankingAdapter adapter = new RankingAdapter(Home.this,
						R.layout.ranking_item_base, rSchoolItems);
				rankList.setAdapter(adapter);

				if (!filterDataNull)
					rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onItemClick(AdapterView<?> parent,
								final View view, final int position, long id) {
							final Dialog commentDialog = new Dialog(Home.this,
									R.style.DialogTheme);
							commentDialog.setCancelable(false);
							commentDialog
									.setContentView(R.layout.send_challenge_layout);
							Button okBtn = (Button) commentDialog
									.findViewById(R.id.ok);
							Button cancelBtn = (Button) commentDialog
									.findViewById(R.id.cancel);
							TextView text = (TextView) commentDialog
									.findViewById(R.id.text);

							text.setText("Vuoi sfidare "
									+ rSchoolItems.get(position).getName() + "?");
							okBtn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									commentDialog.dismiss();

                                    Intent intent = new Intent(context, Challenge.class);
                                    intent.putExtra("target_id", rSchoolItems.get(position).getID());
                                    intent.putExtra("target_fb", rSchoolItems.get(position).getFB());
                                    intent.putExtra("target_name", rSchoolItems.get(position).getName());
                                    context.startActivity(intent);
								}
							});
							cancelBtn
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											commentDialog.dismiss();
										}
									});
							commentDialog.show();
						}
					});
			} else {
				rankList.setAdapter(null);
				tryAgainC.setVisibility(View.VISIBLE);
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new RankingSchoolTask().execute();
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			rankList.setOnItemClickListener(null);
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "",
					"Caricamento classifica...", true);

		}

	}

	class RankingFriendTask extends AsyncTask<Void, Void, String> {

		ArrayList<Map<String, String>> friendList;
		private ArrayList<RankingItem> rFriendItems;
		private ProgressDialog rankProgress;

		@Override
		protected String doInBackground(Void... arg0) {
			// Scope 0 with key rank1; this is also the scope the filter Cancel button loads.
			friendList = HttpRequest.GetRanking(user_id, rankFilterSchoolID,
					rankFilterCommonID, rankFilterProvinceID,
					rankFilterRegionID, null, 0,
					"rank1", Home.this);

			String result = "OK";

			rFriendItems = new ArrayList<RankingItem>();
			if (friendList == null)
				result = "FAIL";
			else if (friendList.isEmpty()) {
				RankingItem temp_item;
				temp_item = new RankingItem(1,
						"Nessun dato disponibile.");

				filterDataNull = true;
				rFriendItems.add(temp_item);
			} else {

				for (int i = 0 ; i < friendList.size(); i++) {

					RankingItem temp_item;
					// containsKey guards the check: a row without fb_id takes the Graph picture
					// branch.
					if (friendList.get(i).containsKey("fb_id") && friendList.get(i).get("fb_id").equals("null")) {
						temp_item = new RankingItem(0,
								(friendList.get(i).get("sex").equals("m") ? R.drawable.male
										: R.drawable.female), friendList.get(i)
										.get("username"), friendList.get(i)
										.get("name"), friendList.get(i).get(
										"school"), friendList.get(i).get(
										"score"));
					}
					else {
						temp_item = new RankingItem(0,
								"https://graph.facebook.com/"
										+ friendList.get(i).get("fb_id")
										+ "/picture?width=200&height=200",
								friendList.get(i).get("username"), friendList
								.get(i).get("name"), friendList.get(i)
								.get("school"), friendList.get(i).get(
										"score"));
					}
					temp_item.setID(friendList.get(i).get("user_id"));
					temp_item.setFB(friendList.get(i).get("fb_id"));
					rFriendItems.add(temp_item);
				}

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			rankProgress.dismiss();

			// Title Preferiti whatever the result.
			rankHeader.setText("Classifica: Preferiti");

			if (result.equals("OK")) {
				RankingAdapter adapter = new RankingAdapter(Home.this,
						R.layout.ranking_item_base, rFriendItems);
				rankList.setAdapter(adapter);

				if (!filterDataNull) {
					rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							final Dialog commentDialog = new Dialog(Home.this, R.style.DialogTheme);
							commentDialog.setCancelable(false);
							commentDialog.setContentView(R.layout.send_challenge_layout);
							TextView text = (TextView) commentDialog.findViewById(R.id.text);
							text.setText("Vuoi sfidare " + rFriendItems.get(position).getName() + "?");
							commentDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									commentDialog.dismiss();
									Intent intent = new Intent(context, Challenge.class);
									intent.putExtra("target_id", rFriendItems.get(position).getID());
									intent.putExtra("target_fb", rFriendItems.get(position).getFB());
									intent.putExtra("target_name", rFriendItems.get(position).getName());
									context.startActivity(intent);
								}
							});
							commentDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									commentDialog.dismiss();
								}
							});
							commentDialog.show();
						}
					});
				}
			} else {
				rankList.setAdapter(null);
				tryAgainC.setVisibility(View.VISIBLE);
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new RankingFriendTask().execute();
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			rankList.setOnItemClickListener(null);
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "",
					"Caricamento classifica...", true);

		}

	}

	/**
	 * Loads the extras with GetExtra. Each group's entry 0 is its header with image, title,
	 * description and id, and later entries are links. The first level lists one row per group;
	 * tapping one lists that group's entries 1 onward under the group's image, and tapping an
	 * entry opens its link. A group with a header and three links shows three rows.
	 */
	class ExtraTask extends AsyncTask<Void, Void, String> {

		ArrayList<ArrayList<Map<String, String>>> extraList;
		private ArrayList<ExtraItem> extraItems;
		private ProgressDialog extraProgress;

		@Override
		protected String doInBackground(Void... arg0) {
			extraList = HttpRequest.GetExtra(Home.this);

			String result = "OK";

			extraItems = new ArrayList<ExtraItem>();
			if (extraList == null)
				result = "FAIL";
			else if (extraList.isEmpty() || extraList.get(0).isEmpty()) {
				// An empty data list comes back from GetExtra as one empty group: no extras either.
				extraList.clear();
				ExtraItem temp_item;
				temp_item = new ExtraItem(1,
						"Nessun dato disponibile.");

				extraItems.add(temp_item);
			} else {

				// Each group's header entry gives one row: image, title, description and id.
				for (int i = 0 ; i < extraList.size(); i++) {

					ExtraItem temp_item;
					temp_item = new ExtraItem(0,
							extraList.get(i).get(0).get("image"), extraList
							.get(i).get(0).get("title"), extraList.get(i)
							.get(0).get("description")

					);

					temp_item.setID(extraList.get(i).get(0).get("id"));

					extraItems.add(temp_item);
				}

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			extraProgress.dismiss();

			// A FAIL result only dismisses the progress dialog; the list keeps its previous
			// adapter.
			if (result.equals("OK")) {
				ExtraAdapter adapter = new ExtraAdapter(Home.this,
						R.layout.extra_item_base, extraItems);
				mExtraList.setAdapter(adapter);

				// An empty list's placeholder row gets no listener, and none is kept from an
				// earlier load.
				mExtraList.setOnItemClickListener(extraList.isEmpty() ? null : new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, final int position, long id) {

						// While a group is open, close reloads the group list; that reload's
						// onPreExecute sets closeWindow back.
						findViewById(R.id.homeInflateClose).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new ExtraTask().execute();
									}
								});

						// extraItems is replaced by the group's entries; list row k is entry k +
						// 1, so row 0 shows entry 1.
						extraItems = new ArrayList<ExtraItem>();
						for (int i = 1; i < extraList.get(position).size(); i++) {
							ExtraItem temp_item;
							temp_item = new ExtraItem(0,
									extraList.get(position).get(0).get("image"),
									extraList.get(position).get(i).get("title"),
									extraList.get(position).get(i)
											.get("description")

							);
							extraItems.add(temp_item);
						}

						ExtraAdapter adapter = new ExtraAdapter(Home.this,
								R.layout.extra_item_base, extraItems);
						mExtraList.setAdapter(adapter);

						mExtraList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent,
											final View view,
											final int position_link, long id) {

										// position_link + 1 skips the header entry: row 0 opens
										// the link of entry 1.
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(extraList
														.get(position)
														.get(position_link + 1)
														.get("link")));
										startActivity(browserIntent);

									}

								});
					}

				});
			}

		}

		@Override
		protected void onPreExecute() {
			// Close goes back to closeWindow at every load, undoing the override of an opened
			// group.
			findViewById(R.id.homeInflateClose).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeWindow();
						}
					});

			extraProgress = ProgressDialog.show(Home.this, "",
					"Caricamento extra...", true);

		}
	}

	// PUSH NOTIFICATION
	private class GCMBackgroundRegistering extends
			AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// register blocks until a registration ID comes back; any exception leaves regId as it
			// was and is only printed.
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				regId = gcm.register("YOUR_GCM_SENDER_ID");
				Log.e("TOKEN", "registered");
			} catch (Exception e) {
				System.out.println("Errore dati");
			}
			return null;
		}

		/**
		 * Then sends regId to the server in a second task kept in mRegisterTask, so onDestroy can
		 * cancel it.
		 */
		protected void onPostExecute(Void result) {
			mRegisterTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ServerUtilities.register(context, regId);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}
			};
			mRegisterTask.execute(null, null, null);
		}
	}

	/**
	 * Fetches GetMatches into temp_matches and hands it to refreshMatchList. A progress dialog
	 * shows meanwhile; if it still shows 10000 ms after onPreExecute, it is dismissed and a
	 * non-cancelable alert offers Riprova, which starts a new refresh.
	 */
	class RefreshMatchesAndLists extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d("MATCH_RESPONSE_START", "STARTED");
			// Skips the request while another task is fetching.
			if (!refreshingMatches) {
				refreshingMatches = true;
				temp_matches = HttpRequest.GetMatches(user_id, Home.this);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			downloadMatches = ProgressDialog.show(Home.this, "",
					"Aggiornando le sfide...", true);

			// ON TIMEOUT SUPERATO //
			Handler handler = new Handler();
			// The Handler is created on the main thread, so the check runs there ten seconds later
			// whether or not the task has finished; a finished task has already dismissed the
			// dialog.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (downloadMatches.isShowing()) {
						downloadMatches.dismiss();

						AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
						builder.setMessage(
								"Errore: La richiesta sta impegando troppo tempo.")
								.setCancelable(false)
								.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        new RefreshMatchesAndLists().execute();
                                    }
                                });
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}, 10000);
		}

		protected void onPostExecute(final Void result) {

			// Clearing the flag lets the next refresh fetch.
			refreshingMatches = false;
			downloadMatches.dismiss();

			// A null reply skips the rebuild, leaving match_items as they were.
			if (temp_matches != null) {

				refreshMatchList();
			}

		}

	}
}
