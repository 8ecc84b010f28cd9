package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.FacebookError;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.hb.views.PinnedSectionListView;
import com.melritor.app.list.FBListAdapter;
import com.melritor.app.list.FBListItem;
import com.melritor.app.list.FavListAdapter;
import com.melritor.app.list.FavListItem;
import com.melritor.app.list.MatchAdapter;
import com.melritor.app.list.MatchItem;
import com.jalsarex.app.utils.HttpRequest;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.paperdb.Paper;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class Home extends Activity {

    Context context;
    protected ProgressDialog loginProgress;
    String user_id = "";

    Button achiviementsButton, playButton, extraButton, optionsButton, rankingButton;
    LinearLayout viewContainer;
    ProgressDialog progressDialog;
    private int currentView = 0;
    private LinearLayout menuContainer;

    private GoogleApiClient client;

    private String fbFriendsIds = "";
    private boolean gameActivityQueue = false;

    private PinnedSectionListView matchList;
    private ListView favsList, fbList;

    private ArrayList<MatchItem> match_items;
    protected ArrayList<FavListItem> fav_items;
    private ArrayList<FBListItem> fb_items;
    private ArrayList<ArrayList<Map<String, String>>> temp_matches;


    /**
     * Checks the game status in the background and shows the blocking dialog when the game is blocked.
     * The check runs asynchronously, so the returned value is the initial one.
     */
    private boolean blockApp() {
        // This is a one-element array so the anonymous task can write to it from onPostExecute.
        final Boolean[] isAvailable = {false};
        AsyncTask<Void, Void, Boolean> loginForFacebookTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                loginProgress = ProgressDialog.show(Home.this, "", "Carregando...", true);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean message = HttpRequest.checkGameStatus(Home.this);
                return message;
            }

            @Override
            protected void onPostExecute(Boolean message) {
                loginProgress.dismiss();
                isAvailable[0] = message;
                // A true result from checkGameStatus means the game is blocked, so the blocking
                // dialog is shown.
                if (message) {
                    showBlockedUi();
                }
            }
        };
        loginForFacebookTask.execute();
        // This reads the array before onPostExecute can run, because execute() returns at once and
        // onPostExecute is posted to the UI thread after this method ends.
        return isAvailable[0];
    }

    private void showBlockedUi() {
        Dialog adsDialog = new Dialog(Home.this, R.style.DialogTheme);
        // The dialog cannot be dismissed with Back, so the close button or the banner is the only
        // way out.
        adsDialog.setCancelable(false);
        adsDialog.setContentView(R.layout.activity_block_app);
        final Button close_BTN = (Button) adsDialog.findViewById(R.id.close_BTN);
        ImageView bannerImage_IV = (ImageView) adsDialog.findViewById(R.id.bannerImage_IV);
        // The spinner is dismissed in both Picasso callbacks, so a failed banner load does not
        // leave it open. On error, Picasso shows the bundled fallback drawable.
        progressDialog = ProgressDialog.show(Home.this, "", "Carregando...", true);
        // BANNER_URL defaults to an empty string when Paper has no stored value.
        Picasso.with(this).load(Paper.book().read("BANNER_URL", "")).error(R.drawable.dummy_redirection_banner).into(bannerImage_IV, new Callback() {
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
                // startActivity throws when no app handles the stored link, and the toast reports
                // that case.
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
                // finishAffinity() exists only from API 16; the compat call covers older devices.
                // Either call closes every activity of this task below Home, not just this screen.
                if (Build.VERSION.SDK_INT >= 16) {
                    finishAffinity();
                } else {
                    ActivityCompat.finishAffinity(Home.this);
                }
            }
        });
        if (!adsDialog.isShowing()) {
            adsDialog.show();
            adsDialog.setCancelable(false);
        }
    }

    /**
     * Funzione per chiudere la finestra
     */
    void closeWindow() {
        // currentView 0 marks the menu state, and refreshMatchList reads it to decide whether to
        // rebind the match list.
        viewContainer.removeAllViews();
        currentView = 0;
        menuContainer.setVisibility(LinearLayout.VISIBLE);
        playButton.setEnabled(true);
        optionsButton.setEnabled(true);
        rankingButton.setEnabled(true);
        achiviementsButton.setEnabled(true);
        extraButton.setEnabled(true);
        // The buttons return to translation 0 over 500 ms, and their gravity is centered as the
        // animation starts.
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
                        JSONObject obj = response.getGraphObject().getInnerJSONObject();
                        // This keeps the raw Graph response as a string.
                        fbFriendsIds = obj.toString();
                        ArrayList<Map<String, String>> fbfriends = HttpRequest.FBFriends(obj.toString());
                        fb_items = new ArrayList<FBListItem>();
                        // An empty friends list still returns "OK", which binds an empty adapter.
                        for (int i = 0; i < fbfriends.size(); i++) {
                            // A friend is flagged when "hsg" equals "1", and starred below when
                            // "fav" equals "1". Both keys must be present in every entry.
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
                } else {
                    // Any result other than "OK" starts the whole friends request again, including
                    // a Graph error ("ERROR") and a FacebookError (null).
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
        final String u_id_1 = u_id;
        AsyncTask<Void, Void, ArrayList<FavListItem>> refreshFavsTask = new AsyncTask<Void, Void, ArrayList<FavListItem>>() {
            ArrayList<Map<String, String>> favs;

            @Override
            protected ArrayList<FavListItem> doInBackground(Void... arg0) {
                favs = HttpRequest.GetFavs(u_id_1, Home.this);
                // The shared field is replaced from the background thread, before the UI thread
                // sees the result.
                fav_items = new ArrayList<FavListItem>();
                for (int i = 0; i < favs.size(); i++) {
                    FavListItem temp_item;
                    // The literal string "null" marks a user without a Facebook id. Such users get
                    // a drawable chosen by sex: "m" gives male, any other value gives female.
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

            // This is left empty, so only the fav_items field is replaced and the list keeps its
            // current adapter. initializeFavsList is the path that rebinds favsList.
            @Override
            protected void onPostExecute(ArrayList<FavListItem> result) {
            }
        };
        refreshFavsTask.execute();
    }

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
                // The adapter receives the list returned by doInBackground, which is the same
                // object now held in fav_items.
                FavListAdapter adapter = new FavListAdapter(Home.this, R.layout.list_item_base, result);
                favsList.setAdapter(adapter);
            }
        };
        refreshFavsTask.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        // This Action must be identical to the one passed to end() in onStop so the same view is
        // closed.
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
        // The view is ended before disconnect() because the App Indexing call needs a connected
        // client.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Funzione per aggiornare la lista delle partite
     */
    void refreshMatchList() {
        ArrayList<MatchItem> items = new ArrayList<MatchItem>();
        // The method expects temp_matches to hold five lists in this order: played, waiting for
        // the opponent, pending challenges, pending tests, completed tests. When temp_matches is
        // null or empty, the lists are fetched again through RefreshMatchesAndLists instead of
        // being built.
        if (temp_matches != null && temp_matches.size() >= 1) {
            final ArrayList<Map<String, String>> played = temp_matches.get(0);
            // If the first played entry carries a "timeout" key, nothing is built and the data is
            // fetched again; an empty played list skips this check.
            if (played.size() > 0 && played.get(0).containsKey("timeout")) {
                new RefreshMatchesAndLists().execute();
            } else {
                ArrayList<Map<String, String>> matches_waiting = temp_matches.get(1);
                ArrayList<Map<String, String>> matches = temp_matches.get(2);
                ArrayList<Map<String, String>> tests = temp_matches.get(3);
                ArrayList<Map<String, String>> tests_played = temp_matches.get(4);
                Bundle m_bundle;
                if (matches_waiting.size() > 0) {
                    // In the first argument, 1 is used for section titles, 0 for clickable entries
                    // and 2 for the empty-state text.
                    MatchItem temp_item = new MatchItem(1, "In attesa dell'avversario");
                    items.add(temp_item);
                    for (int i = 0; i < matches_waiting.size(); i++) {
                        MatchItem temp_item1;
                        if (matches_waiting.get(i).get("you_fb").equals("null")) {
                            temp_item1 = new MatchItem(0, matches_waiting.get(i).get("you_sex").equals("m") ? R.drawable.male : R.drawable.female, matches_waiting.get(i).get("you_username"), matches_waiting.get(i).get("you_name"), matches_waiting.get(i).get("school"));
                        } else {
                            temp_item1 = new MatchItem(0, "https://graph.facebook.com/" + matches_waiting.get(i).get("you_fb") + "/picture?width=200&height=200", matches_waiting.get(i).get("you_username"), matches_waiting.get(i).get("you_name"), matches_waiting.get(i).get("school"));
                        }
                        m_bundle = new Bundle();
                        m_bundle.putString("me_exact", matches_waiting.get(i).get("me_exact"));
                        m_bundle.putString("me_wrong", matches_waiting.get(i).get("me_wrong"));
                        m_bundle.putString("me_ignored", matches_waiting.get(i).get("me_ignored"));
                        m_bundle.putString("me_time", matches_waiting.get(i).get("me_time"));
                        m_bundle.putString("you_name", matches_waiting.get(i).get("you_name"));
                        m_bundle.putString("you_fb", matches_waiting.get(i).get("you_fb"));
                        m_bundle.putString("you_id", matches_waiting.get(i).get("you"));
                        m_bundle.putString("you_sex", matches_waiting.get(i).get("you_sex"));
                        // Waiting matches have no winner yet, so "inattesa" is stored in place of
                        // a server value.
                        m_bundle.putString("whowon", "inattesa");
                        m_bundle.putString("sub_description", matches_waiting.get(i).get("subcategory"));
                        temp_item1.setBundle(m_bundle);
                        temp_item1.setID(matches_waiting.get(i).get("id"));
                        temp_item1.setMatch(true);
                        items.add(temp_item1);
                    }
                }
                MatchItem temp_item;
                // The pending-tests section is added only when tests exist. The challenge sections
                // below are always added and fall back to a type-2 placeholder row when empty.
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
                        // A result of "1" is stored as "io" and any other value as "tu".
                        m_bundle.putString("whowon", tests_played.get(i).get("result").equals("1") ? "io" : "tu");
                        m_bundle.putString("sub_description", "Test");
                        temp_item.setBundle(m_bundle);
                        temp_item.setID(tests_played.get(i).get("id"));
                        temp_item.setMatch(true);
                        items.add(temp_item);
                    }
                }
                // The final order is waiting, pending tests, pending challenges, completed tests,
                // completed challenges.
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
                match_items = items;
                // Rows are always stored in match_items, but the adapter is replaced only while
                // the match view (currentView 1) is open. closeWindow resets currentView to 0.
                if (currentView == 1) {
                    MatchAdapter adapter = new MatchAdapter(this, R.layout.list_item_base, match_items);
                    matchList.setAdapter(adapter);
                }
                if (gameActivityQueue) {
                    // The flag is cleared before Game starts, so a later refresh cannot open the
                    // same match a second time.
                    gameActivityQueue = false;
                    Intent resultIntent = new Intent(context, Game.class);
                    // Match and test extras are copied from the intent that started Home.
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

}
