package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hb.views.PinnedSectionListView;
import com.melritor.app.list.ChatViewAdapter;
import com.melritor.app.list.ChatViewItem;
import com.melritor.app.list.FBListItem;
import com.melritor.app.list.FavListItem;
import com.melritor.app.list.MatchItem;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;
import com.jalsarex.app.utils.WakeLocker;
import java.util.ArrayList;
import java.util.Map;

/**
 * Lint warnings about case conversion without an explicit locale are suppressed for the whole
 * activity.
 */
@SuppressLint("DefaultLocale")
public class Home extends Activity {
    Context context;

    protected ProgressDialog loginProgress;
    protected ProgressDialog downloadMatches;

    private ProgressBar userProgress;

    private TextView welcomeUser;
    private TextView statusText;
    private ImageView userProgress1;
    private ImageView userProgress2;
    private ImageView userProgress3;
    private ImageView userProgress4;
    private Button tryAgainButton;
    private LinearLayout tryAgainC;
    private LinearLayout menuContainer;

    Button playButton;
    Button rankingButton;
    Button achiviementsButton;
    Button optionsButton;
    Button extraButton;
    Button logoutButton;
    private Button tutorialButton;

    private ImageView chatButton;

    ImageView logo;
    ImageView userImage;
    TextView user;
    TextView score;

    private int vcMenuLeftOut;
    private int vcMenuTopOut;

    private Button rankWorldButton;
    private Button rankRegionButton;
    private Button rankProvinceButton;
    private Button rankCityButton;
    private Button rankSchoolButton;
    private Button rankFriendsButton;
    private TextView rankHeader;

    LinearLayout viewContainer;


    private ListView mExtraList;

    private ListView favsList;
    protected ArrayList<FavListItem> fav_items;

    private ListView searchList;
    private ListView achList;
    private PinnedSectionListView matchList;
    private ArrayList<MatchItem> match_items;
    private ArrayList<ArrayList<Map<String, String>>> temp_matches;
    private ArrayList<ArrayList<Map<String, String>>> conversations;

    private ListView fbList;
    private ArrayList<FBListItem> fb_items;

    private ListView messages;
    private ArrayList<ChatViewItem> chatMessages;

    private ListView rankList;

    private boolean filterDataNull;


    private boolean noSchools;

    /**
     * These flags start false so that nothing counts as in progress, queued or open until the
     * activity sets them.
     */
    private boolean refreshingMatches = false;
    private boolean gameActivityQueue = false;
    private boolean chatOpened = false;
    /**
     * Read only while chatOpened is true; the && in the receiver skips it otherwise, so it may
     * stay null while no chat is open.
     */
    private String currentChatID;

    SharedPreferences optionPrefs;
    boolean app_login;
    private String rankFilterSchoolID;
    private String rankFilterCommonID;
    private String rankFilterProvinceID;
    private String rankFilterRegionID;

    private String cid, cname, pid, pname;
    private String fbFriendsIds = "";
    private String searchFilterCommonID;
    private String searchFilterSchoolID;
    private String searchFilterProvinceID;
    public String favSearchText = "";

    private int currentView = 0;

    private int rankIndex = 0;

    ProgressDialog progressDialog;

    ImageLoader imageLoader;

    String user_id = "";
    String fb_id;
    String token;
    String regId = "";

    GoogleCloudMessaging gcm;
    AsyncTask<Void, Void, Void> mRegisterTask;
    private PowerManager.WakeLock mWakeLock;
    private GoogleApiClient client;

    private LoginButton authButton;

    private LinearLayout ll = null;

    // Push messages: "tipo" selects what has to be refreshed
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wake lock is acquired for every push, but the shown branches release it only
            // after a tipo "4" message.
            WakeLocker.acquire(getApplicationContext());
            Bundle data = intent.getBundleExtra("DATA");
            // Types "1" and "2" trigger the same refresh of matches and lists.
            if (data.getString("tipo").equals("1")) {
                new RefreshMatchesAndLists().execute();
            } else if (data.getString("tipo").equals("2")) {
                new RefreshMatchesAndLists().execute();
            } else if (data.getString("tipo").equals("3")) {
                new RefreshAchiviements().execute();
            } else if (data.getString("tipo").equals("4")) {
                // new chat message from the user whose chat is currently open
                if (chatOpened && currentChatID.equals(data.getString("id_user"))) {
                    ChatViewItem item = new ChatViewItem(0, null, data.getString("testo"));
                    chatMessages.add(item);
                    // A new adapter is built over the whole list on every incoming message instead
                    // of notifying the existing one.
                    ChatViewAdapter adapter = new ChatViewAdapter(Home.this, R.layout.chat_item_base,
                            chatMessages);
                    messages.setAdapter(adapter);
                }
                WakeLocker.release();
            }
        }
    };

    /**
     * The state and exception arguments are not read; each call starts a new association attempt
     * with the session as given.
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
                parameters.putString("fields", "id, first_name, last_name, email,"
                        + "gender, birthday, location");

                /* make the API call */
                Request request = new Request(
                        session,
                        "me",
                        parameters,
                        null
                );

                // Blocks until the Graph "me" call finishes, so it must stay inside
                // doInBackground.
                Response response = request.executeAndWait();
                // With no graph object, returnV stays null and onPostExecute does nothing, so the
                // stored Facebook data is not cleared.
                if (response.getGraphObject() != null) {

                    Map<String, Object> fb_map = response.getGraphObject().asMap();
                    // A missing Facebook email is treated like a mismatch, so the server is only
                    // called when both emails are present and equal.
                    if (fb_map.get("email") == null
                            || !fb_map.get("email").equals(Utility.getUserData(context, "USER_EMAIL"))) {
                        returnV = "343"; // custom error code: Facebook email differs from the account email
                    } else {
                        // The account email is sent alongside the Facebook one, and the stored
                        // password is sent with them.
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
                // A null result or the literal "EXCEPTION" is ignored without a message and
                // without clearing the Facebook data.
                if (result != null && !result.equalsIgnoreCase("EXCEPTION")){
                    if (result.equals("1000")){ //SE TUTTO ANDATO A BUON FINE
                        Log.d("FB_LOGINAUS", result);
                        // Only on success is the session left open; every other branch below calls
                        // clearFbData.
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
                        // Code 1010 gets a dialog rather than a toast because the user must
                        // confirm by e-mail before the account can be used.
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
                        // The Facebook id is already linked, so the login button is hidden just as
                        // after success, though the local session is still cleared.
                        authButton.setVisibility(View.GONE);

                    }else{
                        // Any code not listed above falls through here and also resets the
                        // Facebook data.
                        Toast.makeText(Home.this, "Account Non \u0413\u0401 possibile connettersi a Facebook",
                                Toast.LENGTH_LONG).show();
                        clearFbData();
                    }
                }
            }
        }.execute();
    }

    /**
     * Blanks the stored Facebook id and email, then closes the active session and wipes its token,
     * so the next login starts from scratch.
     */
    private void clearFbData() {
        Utility.setUserData(context, "FBLogin_ID", "");
        Utility.setUserData(context, "FBLogin_email", "");
        Session session = Session.getActiveSession();
        // There may be no active session, e.g. if the association failed before one was opened.
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }
}
