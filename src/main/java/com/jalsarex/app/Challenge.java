package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melritor.app.list.CustomPagerAdapter;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * This class displays a list of categories and sub categories fetched from server, then creates a match after the user presses a category.
 */
public class Challenge extends Activity {
    /**
     * One inner list per category, each holding that category's sub categories as key/value maps;
     * the first map of each list also supplies "cat_description". Filled on the background thread
     * and read only in onPostExecute.
     */
    ArrayList<ArrayList<Map<String, String>>> cats;

    ImageLoader imageLoader;

    LinearLayout llpagerIndicator;
    private ViewPager vf = null;
    private CustomPagerAdapter pagerAdapter = null;

    String target_id;
    String target_fb;
    String target_name;

    /**
     * Acquired in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * This initiates this activity's views
     * and variables.
     */
    @SuppressLint("Wakelock")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, while it is held.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        mWakeLock.acquire();

        setContentView(R.layout.challenge_layout);

        imageLoader = new ImageLoader(this);

        ImageView userImage = (ImageView) findViewById(R.id.gameUserImage); // image of user
        ImageView targetImage = (ImageView) findViewById(R.id.gameTargetImage); // image of target
        TextView userName = (TextView) findViewById(R.id.gameUserName); // name of current user
        TextView targetName = (TextView) findViewById(R.id.gameTargetName); // name of target

        llpagerIndicator = (LinearLayout) findViewById(R.id.llPagerIndicator);
        pagerAdapter = new CustomPagerAdapter();
        vf = (ViewPager) findViewById(R.id.gameCatFlipper);
        vf.setAdapter(pagerAdapter);

        // All three extras are null when the screen is opened from the home menu; target_id and
        // target_fb both being null selects the casual match here and again in the click handler.
        target_id = getIntent().getStringExtra("target_id"); // grab target information from previous activity
        target_fb = getIntent().getStringExtra("target_fb");
        target_name = getIntent().getStringExtra("target_name");

        imageLoader.DisplayImage(Utility.getUserData(this, "user_image_url"), userImage); // get user picture
        userName.setText(Utility.getUserData(this, "username")); // get user name

        Button this_close = (Button) findViewById(R.id.challengeClose);
        this_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // close this activity
            }
        });

        // if target id and fb isnt known (activity was openned from the home menu), challenge a casual opponent
        if (target_id == null && target_fb == null) {
            // this is a casual match, so no extra info is necessary
            targetImage.setImageResource(R.drawable.casuale_img);
            targetName.setText("Casuale");
        } else {
            // target information were sent from the friends list, load the appropriate picture and name
            imageLoader.DisplayImage("https://graph.facebook.com/" + target_fb + "/picture?type=square", targetImage);
            targetName.setText(target_name);
        }

        // fetch possible categories and sub-categories
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog challengeLoading;

            @Override
            protected Void doInBackground(Void... nullParams) {

                // Runs off the UI thread; cats may come back null or empty, which onPostExecute
                // checks.
                cats = HttpRequest.GetCats(Challenge.this);
                return null;
            }

            @Override
            protected void onPreExecute() {
                // show progress dialogue while fetching categories
                challengeLoading = ProgressDialog.show(Challenge.this, "", "Caricando le categorie...", true);
            }

            @Override
            protected void onPostExecute(Void nullParams) {
                // Dismissed before the result is checked, so the dialog closes even when no
                // categories arrive.
                challengeLoading.dismiss();

                // if there are categories and sub categories
                if (cats != null && cats.size() > 0) {

                    for (int k = 0;k<cats.size();k++){

                        ArrayList<Map<String, String>> sub_cats = cats.get(k);


                        // Number of page passes is ceil(size / 7), e.g. 15 sub categories give
                        // ceil(2.14) = 3 and 7 give exactly 1.
                        double size = sub_cats.size();
                        double divider = 7.0;
                        double n = Math.ceil(size/divider);

                        View newCatView = null;

                        // build one page per group of sub categories; only the last built page is added to the pager
                        for (int i = 0; i < n; i++) {
                            LayoutInflater inflater = getLayoutInflater();
                            newCatView = inflater.inflate(R.layout.game_cat_layout, vf, false);
                            TextView subject = (TextView) newCatView.findViewById(R.id.gameCatSubject); // subject of current cat
                            // get(0) is only reached when n is at least 1, so this list has at
                            // least one entry here.
                            subject.setText(cats.get(k).get(0).get("cat_description")); // load the description of the category

                            // create and go through the list of possible sub categories
                            LinearLayout first = (LinearLayout) newCatView.findViewById(R.id.gameCatFirst);
                            LinearLayout second = (LinearLayout) newCatView.findViewById(R.id.gameCatSecond);
                            LinearLayout third = (LinearLayout) newCatView.findViewById(R.id.gameCatThird);
                            LinearLayout fourth = (LinearLayout) newCatView.findViewById(R.id.gameCatFourth);
                            LinearLayout fifth = (LinearLayout) newCatView.findViewById(R.id.gameCatFifth);
                            LinearLayout sixth = (LinearLayout) newCatView.findViewById(R.id.gameCatSixth);
                            LinearLayout seventh = (LinearLayout) newCatView.findViewById(R.id.gameCatSeventh);
                            LinearLayout eighth = (LinearLayout) newCatView.findViewById(R.id.gameCatEighth);
                            LinearLayout ninth = (LinearLayout) newCatView.findViewById(R.id.gameCatNinth);
                            LinearLayout tenth = (LinearLayout) newCatView.findViewById(R.id.gameCatTenth);
                            // Ten fixed slots in layout order; slot j shows sub_cats entry j.
                            final ArrayList<LinearLayout> sub_subjects = new ArrayList<LinearLayout>(Arrays.asList(first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth));

                            // go through the list of possible sub categories, up to 10 per category, load them
                            for (int j = 0; j < sub_subjects.size(); j++) {

                                // if there are sub categories for this category
                                if (j < sub_cats.size()) {

                                    View current_sub = sub_subjects.get(j);

                                    TextView text = (TextView) current_sub.findViewById(R.id.text);
                                    ImageView image = (ImageView) current_sub.findViewById(R.id.image);

                                    // get sub category description text
                                    String description = sub_cats.get(j).get("sub_description");

                                    // get sub category id
                                    final String id = sub_cats.get(j).get("sub_id");

                                    // set text and image

                                    text.setText(description);
                                    // The image name is the description with spaces turned into
                                    // underscores, e.g. "Storia Antica" loads "Storia_Antica.png".
                                    imageLoader.DisplayImage("http://assets.example/hsg/images/categorie/" + sub_cats.get(j).get("sub_description").replace(" ", "_") + ".png", image);

                                    // set listener for starting new game of that category
                                    current_sub.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // send challenge or random search to server
                                            // A seperate thread is necessary otherwise we cant show
                                            // the progress dialogue as the request is happening
                                            new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
                                                private ProgressDialog challengeProgress;
                                                private boolean random;
                                                private ArrayList<Map<String, String>> match_data;

                                                @Override
                                                protected ArrayList<Map<String, String>> doInBackground(Void... arg0) {

                                                    // Same null test as in onCreate; random is stored so
                                                    // onPostExecute can pick the message for code 1011.
                                                    if (target_id == null && target_fb == null) {
                                                        // this is a casual match, we should search for random users
                                                        random = true;
                                                        match_data = HttpRequest.RandomOpponent(Utility.getUserData(Challenge.this, "user_id"), Challenge.this);

                                                    } else {
                                                        // this is a challenge for an existing user
                                                        random = false;
                                                        match_data = HttpRequest.SendChallenge(Utility.getUserData(Challenge.this, "user_id"), target_id, id, Challenge.this);

                                                    }
                                                    return match_data;

                                                }

                                                @Override
                                                protected void onPostExecute(ArrayList<Map<String, String>> result) {
                                                    // A null or empty result skips every branch and the
                                                    // activity just finishes.
                                                    challengeProgress.dismiss();
                                                    // if server responded to the challenge request
                                                    if (result != null && result.size() > 0 && result.get(0).containsKey("code")) {
                                                        // server returned that a match was created

                                                        if (result.get(0).get("code").equals("1000")) {

                                                            // start game activity and provide it with match data to load user and target info and questions
                                                            Intent intent = new Intent(Challenge.this, Game.class);
                                                            // Game receives a flag plus the whole response list
                                                            // to load both players and the questions.
                                                            intent.putExtra("MATCH_CHALLENGE",true);
                                                            intent.putExtra("MATCH_DATA", result);
                                                            startActivity(intent);

                                                        } // server responded that we are waiting for a random search to finish
                                                        else if (result.get(0).get("code").equals("1010")) {
                                                            //  We are waiting for results
                                                            //  Notify
                                                            Toast.makeText(Challenge.this, "Sei in attesa di trovare un avversario casuale...", Toast.LENGTH_LONG).show();
                                                            finish(); // end searching
                                                        }
                                                        // server responded that the opponent already has too many open (waiting) challenges
                                                        else if (result.get(0).get("code").equals("1011")) {
                                                            if (random) {
                                                                // our random opponent has open challenges
                                                                Toast.makeText(Challenge.this, "Hai gi\u043f\u0457\u0405 una sfida in sospeso con questo avversario.", Toast.LENGTH_LONG).show();
                                                            } else {
                                                                // our challenged opponent has open challenges
                                                                Toast.makeText(Challenge.this, "L'avversario ha superato il limite di sfide in attesa, riprova pi\u043f\u0457\u0405 tardi.", Toast.LENGTH_LONG).show();
                                                            }
                                                            finish(); // end searching
                                                        } else {
                                                            // returned code was error !=1000, 1010, 1011
                                                            Toast.makeText(Challenge.this, "Errore: impossibile inviare la sfida. Riprova.", Toast.LENGTH_LONG).show();
                                                        }
                                                      // Logged for every response that carried a code,
                                                      // including unknown ones.
                                                      Log.d("CHALLENGE_RESULT", result.get(0).get("code"));
                                                    }
                                                    // close this current activity
                                                    finish();
                                                }

                                                // Runs on the UI thread before doInBackground, so
                                                // challengeProgress is set before onPostExecute
                                                // dismisses it.
                                                @Override
                                                protected void onPreExecute() {
                                                    // display progress dialogue
                                                    challengeProgress = ProgressDialog.show(Challenge.this, "", "Sfidando...", true);
                                                }
                                            }.execute();
                                        }

                                    });

                                } else {
                                    // hide the extra views while keeping their space in the layout
                                    sub_subjects.get(j).setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        pagerAdapter.addView(newCatView);
                        // Called after each add so the pager picks up the new page count.
                        pagerAdapter.notifyDataSetChanged();
                    }
                }

                // Reached even when cats was null; indicator and listener are only set up if at
                // least one page exists.
                if(pagerAdapter.getCount()>0){
                    // create pager indicator
                    addPagerIndicator();

                    // Register new listener for changing the displayed view when the user swipes left/right
                    addPagerListener();
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        mWakeLock.release();
        super.onDestroy();
    }

    /**
     * One dot per pager page, tagged with its page index; dot 0 starts selected to match the
     * pager's first page. Old dots are removed first so repeated calls do not stack them.
     */
    void addPagerIndicator(){
        llpagerIndicator.removeAllViews();
        ImageView imageView;

        for (int i = 0; i < vf.getAdapter().getCount(); i++) {
            imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setTag(i);
            imageView.setImageResource((i == 0) ? R.drawable.pagenation_select : R.drawable.pagenation_deselect);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, not dp, so the gap is 4 px on each side.
            layoutParams.leftMargin = 4;
            layoutParams.rightMargin = 4;
            imageView.setLayoutParams(layoutParams);

            llpagerIndicator.addView(imageView);
        }
    }

    // Register new listener for changing the displayed view when the user swipes left/right
    void addPagerListener(){
        // addOnPageChangeListener adds rather than replaces, so each call registers one more
        // listener.
        vf.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageSelected(int position) {

                // Change the current position indicator image
                for (int i = 0; i < vf.getAdapter().getCount(); i++) {
                    // Assumes the indicator has a child for every page, as built by
                    // addPagerIndicator with the same count.
                    ImageView imageView = (ImageView) llpagerIndicator.getChildAt(i);

                    // The tag was set to the loop index as an Integer, so unboxing it gives the
                    // dot's page number.
                    if(position==(Integer)imageView.getTag()){
                        imageView.setImageResource(R.drawable.pagenation_select);
                    }
                    else{
                        imageView.setImageResource(R.drawable.pagenation_deselect);
                    }
                }
            }

            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
