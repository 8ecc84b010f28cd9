package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.hb.views.PinnedSectionListView;
import com.melritor.app.list.FBListAdapter;
import com.melritor.app.list.FBListItem;
import com.melritor.app.list.FavListAdapter;
import com.melritor.app.list.FavListItem;
import com.melritor.app.list.MatchAdapter;
import com.melritor.app.list.MatchItem;
import com.melritor.app.list.SchoolAdapter;
import com.melritor.app.list.SchoolItem;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.ServerUtilities;
import com.jalsarex.app.utils.Utility;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Home screen. Each of the five menu buttons slides the menu out of view, then inflates its own
 * panel into viewContainer. The user image opens a stats panel by sliding the menu down instead.
 */
@SuppressLint("DefaultLocale")
public class Home extends Activity {

	private ListView achList;
	Button achiviementsButton;
	boolean app_login;
	private LoginButton authButton;
	private ImageView chatButton;
	private String cid;
	private GoogleApiClient client;
	private String cname;
	Context context;
	Button extraButton;
	protected ArrayList<FavListItem> fav_items;
	private ListView favsList;
	private ListView fbList;
	private ArrayList<FBListItem> fb_items;
	ImageLoader imageLoader;
	ImageView logo;
	Button logoutButton;
	private ListView mExtraList;
	AsyncTask<Void, Void, Void> mRegisterTask;
	private PowerManager.WakeLock mWakeLock;
	private PinnedSectionListView matchList;
	private ArrayList<MatchItem> match_items;
	private LinearLayout menuContainer;
	/**
	 * Shared by the search, ranking and options drill-downs. The background step sets it when the
	 * school lookup returns nothing. The click handler reads it to decide whether the tapped row
	 * is the placeholder or a real school.
	 */
	private boolean noSchools;
	SharedPreferences optionPrefs;
	Button optionsButton;
	private String pid;
	Button playButton;
	private String pname;
	private Button rankCityButton;
	/**
	 * Ranking filter ids. Every selection sets one of the four and clears the other three, so
	 * RankingFilterTask always sees at most one non-empty id.
	 */
	private String rankFilterCommonID;
	private String rankFilterProvinceID;
	private String rankFilterRegionID;
	private String rankFilterSchoolID;
	private Button rankFriendsButton;
	private TextView rankHeader;
	private ListView rankList;
	private Button rankProvinceButton;
	private Button rankRegionButton;
	private Button rankSchoolButton;
	private Button rankWorldButton;
	Button rankingButton;
	TextView score;
	/**
	 * Search filter ids. Like the ranking ones, they are kept mutually exclusive: selecting one
	 * level clears the others.
	 */
	private String searchFilterCommonID;
	private String searchFilterProvinceID;
	private String searchFilterSchoolID;
	private ListView searchList;
	private TextView statusText;
	String token;
	private Button tryAgainButton;
	private LinearLayout tryAgainC;
	private Button tutorialButton;
	TextView user;
	ImageView userImage;
	private ProgressBar userProgress;
	private ImageView userProgress1;
	private ImageView userProgress2;
	private ImageView userProgress3;
	private ImageView userProgress4;
	/**
	 * Pixel distance the menu buttons slide left to leave the screen, worked out from 500dp in
	 * onCreate.
	 */
	private int vcMenuLeftOut;
	/**
	 * Pixel distance the menu buttons slide down for the stats panel, worked out from 300dp in
	 * onCreate.
	 */
	private int vcMenuTopOut;
	LinearLayout viewContainer;
	private TextView welcomeUser;
	String user_id = "";
	/**
	 * Set to 1 when the play panel is inflated.
	 */
	private int currentView = 0;
	String regId = "";
	private String fbFriendsIds = "";
	public String favSearchText = "";
	/**
	 * Set from the QUEUE_GAME extra when the activity is created.
	 */
	private boolean gameActivityQueue = false;
	/**
	 * Last ranking tab chosen. 0 is friends, 1 school, 2 world, 3 city, 4 province and 5 region.
	 * Reopening the ranking panel reloads this tab.
	 */
	private int rankIndex = 0;

	@Override
	@SuppressLint({ "DefaultLocale", "Wakelock" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen-dim wake lock acquired without a timeout. It keeps the screen on, at least
		// dimmed, until release() is called on mWakeLock.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		mWakeLock.acquire();
		// StrictMode exists from API 9. permitAll lets the blocking network reads in this method
		// (the ad image and the Facebook friends request) run on the main thread. Without it, the
		// platform's default policy on newer releases throws NetworkOnMainThreadException there.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		setContentView(R.layout.home_layout);
		// The ALERT extra shows a non-cancelable dialog, closed only by its own button. The image
		// is downloaded synchronously before the dialog is shown.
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

			Bitmap bmp = null;
			// A malformed or unreachable image URL ends in the catch, since MalformedURLException
			// is an IOException. bmp then stays null and the ImageView is left empty.
			try {
				URL url = new URL(image);
				bmp = BitmapFactory.decodeStream(url.openConnection()
						.getInputStream());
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
		if (getIntent().getBooleanExtra("QUEUE_GAME", false))
			gameActivityQueue = true;

		context = this;
		// Mode 0 is Context.MODE_PRIVATE. This is the same preferences file the options toggles
		// write with MODE_PRIVATE, so both read and write OPTION_SOUND and OPTION_NOTES.
		optionPrefs = getSharedPreferences("com.jalsarex.app", 0);

		app_login = (Utility.getUserData(this, "login_type", 0) == Utility.APP_LOGIN);

		// For Facebook logins, the friends list is fetched with executeAndWait, which blocks this
		// thread until the Graph response arrives. If the response has an error, fbFriendsIds
		// stays "".
		if (!app_login) {
			token = Utility.getUserData(this, "fbtoken");
			Session session = Session.getActiveSession();

			Request request = new Request(session, "me/friends");

			Response response = request.executeAndWait();
			if (response.getError() == null) {
				// Holds the whole friends response as raw JSON text, not a parsed list of ids.
				fbFriendsIds = response.getGraphObject().getInnerJSONObject()
						.toString();
			}

		}
		// When no user_id is stored, user_id keeps its "" default. This also keeps Log.v from
		// being given a null message.
		if (Utility.getUserData(this, "user_id") != null)
			user_id = Utility.getUserData(this, "user_id");

		Log.v("USER_ID", user_id);

		imageLoader = new ImageLoader(this);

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
		tutorialButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// SetTutorialDone is called on every tap. The browser opens only if a
				// user_tutorial URL is stored.
				HttpRequest.SetTutorialDone(user_id, context);
				if(Utility.getUserData(Home.this, "user_tutorial")!=null){
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.getUserData(Home.this, "user_tutorial")));
					startActivity(browserIntent);
				}
			}
		});
		// A missing level and the literal string "null" both show only the first badge. Levels 0
		// to 3 light badges 1 to 4 cumulatively, and any other number lights none. A non-numeric
		// value makes Integer.valueOf throw.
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
		if (Utility.getUserData(this, "user_level") != null) {
			// Each level fills a quarter of the bar. Level 0 gives 25, level 2 gives 75 and level
			// 3 gives 100. With no stored level the bar shows 25.
			userProgress.setProgress((Integer.valueOf(Utility.getUserData(this,
					"user_level")) + 1) * 25);
		} else
			userProgress.setProgress(25);

		// TextView
		if (Utility.getUserData(this, "score") != null)
			score.setText(Utility.getUserData(this, "score"));
		else
			score.setText("0");
		// A dash is shown when no username is stored.
		user.setText((Utility.getUserData(this, "username") == null ? "-" : Utility
				.getUserData(this, "username")));
		welcomeUser.setText((Utility.getUserData(this, "username") == null ? "-" : Utility
				.getUserData(this, "username")));
		// Only the exact value "1" counts as taking part. A missing value or any other value shows
		// the red "not participating" text.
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

		// The 200x200 Graph picture URL is stored so the stats and options panels can load the
		// same image without rebuilding it.
		if (!app_login) {
			Utility.setUserData(Home.this, "user_image_url", "https://graph.facebook.com/"
					+ Utility.getUserData(this, "fbid")
					+ "/picture?width=" + 200 + "&height=" + 200);
			imageLoader.DisplayImage("https://graph.facebook.com/"
					+ Utility.getUserData(this, "fbid")
					+ "/picture?width=" + 200 + "&height=" + 200, userImage);
		} else {
			// App logins have no remote picture. "m" and "f" pick the matching drawable, and
			// anything else, including no stored value, uses the default icon.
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
		// With the QUEUE_CHAT extra, the chat opens during onCreate, before the menu listeners
		// below are attached.
		if (getIntent().getBooleanExtra("QUEUE_CHAT", false))
			goToChat();

		// For Facebook logins, firstlogin "0" forces a username choice. The dialog cannot be
		// cancelled: OK submits, and back clears the Facebook session, starts Start and finishes
		// this activity.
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

						AsyncTask<Void, Void, String> execute = new AsyncTask<Void, Void, String>() {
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
								// 1050 stores the new username and closes the dialog, and 1055
								// also closes it. 1051 to 1054 only show a message and leave the
								// dialog open for another try. An unknown code does nothing
								// visible.
								if (result.equals("1050")) {
									Utility.setUserData(Home.this, "username", usernameTxt.getText()
											.toString());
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
								firstLoginProgress = ProgressDialog.show(Home.this, "",
										"Salvando i dati...", true);
							}
						};
						execute.execute();
					}
				});
				commentDialog.show();
			}
		} else {
			// App logins refresh favourites here. Facebook logins do not refresh favourites at
			// this point in onCreate.
			refreshFavs(Utility.getUserData(Home.this, "user_id"));
		}

		userImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any panel currently inflated before the stats panel is added in its
				// place.
				viewContainer.removeAllViews();
				AnimatorSet stats = new AnimatorSet();
				// The five menu buttons slide down by vcMenuTopOut together. The panel is built
				// only when the 200 ms animation ends.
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
						// Hiding the menu and disabling its buttons together keeps a second tap
						// from starting another panel while this one is open.
						menuContainer.setVisibility(View.GONE);
						playButton.setEnabled(false);
						optionsButton.setEnabled(false);
						achiviementsButton.setEnabled(false);
						extraButton.setEnabled(false);
						rankingButton.setEnabled(false);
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

						AsyncTask<Void, Void, Map<String, String>> refreshStats = new AsyncTask<Void, Void, Map<String, String>>() {

							private ProgressDialog statsLoading;

							@Override
							protected Map<String, String> doInBackground(
									Void... params) {
								Map<String, String> stats = HttpRequest
										.GetStats(user_id, Home.this);
								return stats;
							}

							@Override
							protected void onPostExecute(
									Map<String, String> stats) {
								statsLoading.dismiss();
								// Facebook logins show the stored Graph picture. App logins choose
								// the drawable from the stored sex, the same way onCreate does.
								if (!app_login)
									imageLoader.DisplayImage(
											Utility.getUserData(Home.this, "user_image_url"),
											statsUserImage);
								else if (Utility.getUserData(Home.this, "sex").equals(
										"m"))
									statsUserImage.setImageResource(R.drawable.male);
								else if (Utility.getUserData(Home.this, "sex").equals(
										"f"))
									statsUserImage
											.setImageResource(R.drawable.female);
								else
									statsUserImage
											.setImageResource(R.drawable.com_facebook_profile_default_icon);
								// Only code "1000" fills the fields. Any other code shows an error
								// and closes the panel.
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
				stats.setDuration(200).start();
			}
		});

		chatButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goToChat();

			}
		});

		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimatorSet set = new AnimatorSet();
				// All five menu buttons slide left by vcMenuLeftOut. The play panel is inflated
				// only after the 200 ms animation ends.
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
					private RelativeLayout searchFilterC;
					private TextView searchFilterHeader;
					private TextView searchFilterText;
					private Button searchFilterSearch;
					private Button searchFilterCancel;
					private Button searchFilter;
					private TextView searchFilterResult;

					@Override
					public void onAnimationStart(Animator animation) {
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
						currentView = 1;

						final ViewFlipper vf = (ViewFlipper) viewContainer
								.findViewById(R.id.playFlipper);
						((Button) findViewById(R.id.homeInflateClose))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Child 0 is the play menu. From any sub-page, close first
										// returns to child 0, and only a second press closes the
										// panel.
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
										// Nothing is sent while offline; only a network-check
										// toast appears.
										if (Utility.isOnline(Home.this)) {

											AsyncTask<Void, Void, ArrayList<Map<String, String>>> challengeRequest = new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
												private ProgressDialog challengeProgress;
												private ArrayList<Map<String, String>> match_data;

												@Override
												protected ArrayList<Map<String, String>> doInBackground(
														Void... params) {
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
													// The match starts only when the first map of the
													// result has code "1000". The whole list is passed
													// to Game as MATCH_DATA. A null or empty result just
													// removes the progress dialog.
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
						// A friends list from an earlier opening is reused. Otherwise it is loaded
						// with the stored Facebook token. App logins skip this list entirely.
						if (!app_login) {
							if (fb_items != null) {
								FBListAdapter fbAdapter = new FBListAdapter(
										Home.this, R.layout.list_item_base,
										fb_items);
								fbList.setAdapter(fbAdapter);
							} else {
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
						// Search filters start empty each time the play panel is opened.
						noSchools = false;
						searchFilterProvinceID = "";
						searchFilterCommonID = "";
						searchFilterSchoolID = "";

						// Favourites fetched earlier are reused. Otherwise they are loaded for
						// user_id.
						if (fav_items != null) {
							FavListAdapter adapter = new FavListAdapter(
									Home.this, R.layout.list_item_base,
									fav_items);
							favsList.setAdapter(adapter);
						} else {
							initializeFavsList(user_id);
						}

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
								// Every keystroke starts a separate SearchFilterTask using
								// favSearchText. Clearing the field puts the unfiltered favourites
								// back into searchList without a request.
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
										// of them matched. Any match just hides the keyboard,
										// because the text watcher already runs the search.
										if (actionId == EditorInfo.IME_ACTION_GO
												|| actionId == EditorInfo.IME_ACTION_DONE
												|| actionId == EditorInfo.IME_ACTION_NEXT
												|| actionId == EditorInfo.IME_ACTION_SEND
												|| actionId == EditorInfo.IME_ACTION_SEARCH
												|| event.getAction() == KeyEvent.KEYCODE_ENTER) {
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

						searchFilterSearch
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// Removing the drill-down click listener first keeps a
										// late tap on a province or commune row from starting
										// another lookup after the filter is applied.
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
										// Search stays disabled until a province is picked in the
										// next filter session.
										searchFilterSearch.setClickable(false);
										searchFilterSearch.setEnabled(false);
										new SearchFilterTask().execute();
									}
								});

						searchFilterCancel
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
										searchList
												.setOnItemClickListener(null);
										searchFilterC.setVisibility(View.GONE);
										searchFilterResult
												.setText("Nessun filtro applicato.");
										// Cancelling clears all three ids, so the SearchFilterTask
										// below runs unfiltered.
										searchFilterProvinceID = "";
										searchFilterCommonID = "";
										searchFilterSchoolID = "";
										new SearchFilterTask().execute();
									}
								});

						searchFilter.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								searchFilterC.setVisibility(View.VISIBLE);
								searchFilterHeader.setText("Cerca nella provincia:");
								searchFilterText.setText("");
								searchFilterSearch.setClickable(false);
								searchFilterSearch.setEnabled(false);

								// Drill-down from province to commune to school. Each level swaps
								// searchList's adapter and click listener, so the list always
								// shows the current level.
								AsyncTask<Void, Void, ArrayList<SchoolItem>> getProvinces = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
									ArrayList<Map<String, String>> provinces;
									private ArrayList<SchoolItem> items;
									private ProgressDialog pDialog;

									@Override
									protected ArrayList<SchoolItem> doInBackground(
											Void... params) {
										provinces = HttpRequest
												.GetSchools(
														Utility.getUserData(Home.this, "user_id"),
														"", "", "", Home.this);
										items = new ArrayList<SchoolItem>();
										for (int i = 0; i < provinces.size(); i++) {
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
														searchFilterText
																.setText(provinces
																		.get(position)
																		.get("description"));
														// A province alone is enough to search, so the
														// search button is enabled here. The commune and
														// school ids are cleared.
														searchFilterProvinceID = provinces
																.get(position)
																.get("id");
														searchFilterCommonID = "";
														searchFilterSchoolID = "";
														searchFilterSearch
																.setClickable(true);
														searchFilterSearch
																.setEnabled(true);

														// This task has no items or pDialog of its own, so
														// it uses getProvinces' fields. items is replaced
														// with the commune list, which keeps its indices in
														// step with the rows now shown, and the next level
														// depends on that.
														AsyncTask<Void, Void, ArrayList<SchoolItem>> getCommon = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
															ArrayList<Map<String, String>> commons;

															@Override
															protected ArrayList<SchoolItem> doInBackground(
																	Void... params) {
																// Read the province id before items is replaced
																// further down. At this point items still holds the
																// province list, and position is a row index from
																// that list.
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
																				searchFilterCommonID = commons
																						.get(pos)
																						.get("id");
																				// Choosing a commune clears the province id, so the
																				// narrower commune filter replaces it.
																				searchFilterProvinceID = "";
																				searchFilterSchoolID = "";

																				// This task also writes to the shared items and
																				// pDialog. After it runs, items holds the school
																				// list, so schoolpos in the click handler below
																				// indexes the same rows the adapter shows.
																				AsyncTask<Void, Void, ArrayList<SchoolItem>> getSchools = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
																					ArrayList<Map<String, String>> schools;

																					@Override
																					protected ArrayList<SchoolItem> doInBackground(
																							Void... params) {
																						// Read cid before items is replaced with the school
																						// list. pos is a row in the commune list, which
																						// items holds until the next statement block.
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
																						// A null result from GetSchools becomes one
																						// placeholder row and sets noSchools. An empty but
																						// non-null list gives an empty list and no
																						// placeholder.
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
																										// With noSchools set, the only row is the
																										// placeholder. Clicking it applies the commune
																										// already picked, because searchFilterCommonID is
																										// still set and the label is taken from
																										// searchFilterText.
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
																											searchFilterC
																													.setVisibility(View.GONE);
																											searchFilterResult
																													.setText("Filtro: "
																															+ schools.get(
																																	schoolpos)
																																	.get("description"));
																											// Picking a school clears the province and commune
																											// ids. At most one of the three search filter ids is
																											// non-empty when SearchFilterTask runs.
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

						matchList = (PinnedSectionListView) viewContainer
								.findViewById(R.id.playMatchList);
						// Matches fetched earlier are shown again. Nothing here loads them when
						// match_items is null.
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
								vf.setInAnimation(Home.this, R.anim.fade_in);
								vf.setOutAnimation(Home.this, R.anim.fade_out);
								vf.setDisplayedChild(1);
							}
						});

						LinearLayout favouriteButton = (LinearLayout) viewContainer
								.findViewById(R.id.playFavourites);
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
						// App logins have no Facebook page. The button is hidden, the row is
						// reweighted to three, and favourites takes the last-button background.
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
							// Three buttons remain, so the weight sum drops to 3 and they fill the
							// row without the hidden one.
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
						// Filters reset every time the ranking panel is opened, while rankIndex is
						// kept.
						rankFilterRegionID = "";
						rankFilterProvinceID = "";
						rankFilterCommonID = "";
						rankFilterSchoolID = "";

						// Reloads the last tab chosen. Values outside 0 to 5 load nothing.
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

						// Cancel reloads the friends ranking whatever rankIndex holds, and clears
						// all four filter ids first.
						rankFilterCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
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
								// Search stays disabled until a region is picked in the next
								// filter session.
								rankFilterSearch.setClickable(false);
								rankFilterSearch.setEnabled(false);
								new RankingFilterTask().execute();
							}
						});

						// Ranking drill-down from region to province to commune to school. Each
						// level replaces rankList's adapter and click listener.
						rankFilter.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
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
												rankFilterRegionID = regions
														.get(position).get("id");
												rankFilterProvinceID = "";
												rankFilterCommonID = "";
												rankFilterSchoolID = "";
												// A region alone is enough to filter, so search is
												// enabled from this level on.
												rankFilterSearch.setClickable(true);
												rankFilterSearch.setEnabled(true);

												// This task declares its own items and pDialog,
												// which shadow getRegions' fields. The commune and
												// school tasks nested inside use these inner fields,
												// not the region list.
												AsyncTask<Void, Void, ArrayList<SchoolItem>> getProvinces = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
													ArrayList<Map<String, String>> provinces;
													private ArrayList<SchoolItem> items;
													private ProgressDialog pDialog;

													@Override
													protected ArrayList<SchoolItem> doInBackground(
															Void... params) {
														// The chosen region id goes in the first argument.
														// With the first argument "1" and the rest empty,
														// the call returns the region list, and with
														// everything empty it returns provinces.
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
																rankFilterProvinceID = provinces
																		.get(position)
																		.get("id");
																// Choosing a province clears the region id, so only
																// the narrowest level picked is sent to
																// RankingFilterTask.
																rankFilterRegionID = "";
																rankFilterCommonID = "";
																rankFilterSchoolID = "";

																AsyncTask<Void, Void, ArrayList<SchoolItem>> getCommon = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
																	ArrayList<Map<String, String>> commons;

																	@Override
																	protected ArrayList<SchoolItem> doInBackground(
																			Void... params) {
																		// position indexes the province list. Read the id
																		// before items is replaced with the commune list.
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
																				rankFilterCommonID = commons
																						.get(pos)
																						.get("id");
																				// Choosing a commune clears the region and province
																				// ids.
																				rankFilterRegionID = "";
																				rankFilterProvinceID = "";
																				rankFilterSchoolID = "";

																				AsyncTask<Void, Void, ArrayList<SchoolItem>> getSchools = new AsyncTask<Void, Void, ArrayList<SchoolItem>>() {
																					ArrayList<Map<String, String>> schools;

																					@Override
																					protected ArrayList<SchoolItem> doInBackground(
																							Void... params) {
																						// pos indexes the commune list held in items. Read
																						// it before items is replaced with the school list.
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
																							// A null school list becomes one placeholder row.
																							// Tapping it filters by the commune already chosen,
																							// because rankFilterCommonID stays set.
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
																								// The placeholder branch keeps rankFilterCommonID
																								// from the previous step. The school branch replaces
																								// it with the school id and clears the rest.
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
						// The achievements list is filled by RefreshAchiviements once the panel
						// exists.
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
						// The options panel is inflated only after the slide-out ends, with the
						// menu hidden and the listed buttons disabled.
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

						// Both options default to on when never set.
						sound.setChecked(optionPrefs.getBoolean("OPTION_SOUND", true));
						notes.setChecked(optionPrefs.getBoolean("OPTION_NOTES", true));
						sound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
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

						final EditText name = (EditText) findViewById(R.id.optionsName);
						final Spinner sex = (Spinner) findViewById(R.id.optionsSex);
						final ListView schoolList = (ListView) viewContainer.findViewById(R.id.schoolList);
						name.setText(Utility.getUserData(Home.this, "name"));
						// A stored "m" selects item 1 and any other value selects item 2. A
						// missing sex value makes equals throw here.
						sex.setSelection((Utility.getUserData(Home.this, "sex").equals("m") ? 1
								: 2));
						final ViewFlipper vf = (ViewFlipper) findViewById(R.id.optionsFlipper);
						ImageView optionProfileImage = (ImageView) viewContainer
								.findViewById(R.id.optionsProfileImage);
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

						// When an FBLogin_ID is stored and not empty, the Facebook login button is
						// hidden.
						if (Utility.getUserData(Home.this, "FBLogin_ID") != null && !Utility.getUserData(Home.this, "FBLogin_ID").equalsIgnoreCase(""))
							authButton.setVisibility(View.GONE);

						authButton.setReadPermissions(Arrays.asList("email",
								"user_location"));
						save.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only the first letter of the chosen item is stored, lowercased,
								// as the sex value.
								String sex_sel = String.valueOf(sex
										.getSelectedItem().toString()
										.toLowerCase().charAt(0));
								Utility.setUserData(Home.this, "name", name
										.getText().toString());
								Utility.setUserData(Home.this, "sex", sex_sel);

								// Whatever page was showing, the flipper is first forced to child
								// 1, so showNext always lands on the child after 1. Each save
								// result below advances it one more.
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
										// Stays -1 when the stored province name matches no row.
										// Both the adapter and setSelection get -1 in that case.
										// If several rows share the name, the last one wins.
										int provinciaPosition = -1;
										pname = Utility.getUserData(Home.this,"province_name");
										for(int i = 0; i<result.size(); i++){
											SchoolItem item = result.get(i);
											if(pname.equals(item.getName()))
												provinciaPosition = i;
										}
										SchoolAdapter schoolAdapter = new SchoolAdapter(
												Home.this, R.layout.list_item_base,
												result, provinciaPosition);
										schoolList.setAdapter(schoolAdapter);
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
																// pid and pname are stored in activity fields from
																// the background thread. They are persisted only if
																// the final SetSchool call returns 1000 or 1010.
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
																int residencePosition = -1;
																// These stored values only mark the preselected row,
																// matched by name against the commune list. cid and
																// cname are both overwritten with the picked
																// commune's id and name in getSchools.
																cname = Utility.getUserData(Home.this,"common_residence");
																cid = Utility.getUserData(Home.this,"common_name");
																for(int i = 0; i<resultC.size(); i++){
																	SchoolItem item = resultC.get(i);
																	if(cid.equals(item.getName()))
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
																				// pos indexes the commune list still held in items.
																				// The id and name have to be read before items is
																				// replaced with schools.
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
																				// A null or empty school list gives a single
																				// suggestion row and sets noSchools. Otherwise
																				// noSchools is reset, so a stale value from another
																				// panel cannot carry over.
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
																					if(sname.equals(item.getName()))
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
																						// The suggestion row opens a dialog that sends the
																						// typed school name for the commune in cid, the id
																						// picked one level up.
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
																											// 1000 means the suggestion was accepted, and 1001
																											// to 1005 are the specific rejections shown. Any
																											// other code, including an unknown one, gets the
																											// generic error. The flipper advances in every case.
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
																							// items now holds the school list, so schoolpos
																							// selects the same row the user tapped.
																							final String sid = items
																									.get(schoolpos)
																									.getID();
																							final String sname = items.get(schoolpos).getName();
																							AsyncTask<Void, Void, String> updateSettings = new AsyncTask<Void, Void, String>() {
																								@Override
																								protected String doInBackground(
																										Void... params) {
																									// The name and sex sent are the values the save
																									// button stored just before this chain started.
																									String code = HttpRequest
																											.SetSchool(
																													Utility.getUserData(Home.this, "user_id"),
																													Utility.getUserData(Home.this, "name"),
																													Utility.getUserData(Home.this, "sex"),
																													sid,
																													Home.this);

																									return code;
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
																									// Both 1000 and 1010 count as saved, and both store
																									// the same six values locally. Any other result
																									// stores nothing, so the local province, commune and
																									// school keep their old values.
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

						// The extras list is filled by ExtraTask after the panel is inflated.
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

		// GCMRegistrar.checkDevice and checkManifest throw when the device or the manifest cannot
		// use GCM, so onCreate stops here in that case.
		GCMRegistrar.checkDevice(getApplicationContext());
		GCMRegistrar.checkManifest(this);
		// Receives this app's DISPLAY_MESSAGE broadcasts while the activity is registered.
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter("com.jalsarex.app.DISPLAY_MESSAGE"));

		regId = GCMRegistrar.getRegistrationId(this);

		// An empty registration id means the device is not registered yet, so registration starts
		// in the background. An existing id is sent to the app server again.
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
					// Reset on completion, so a non-null mRegisterTask means the server
					// registration is still running.
					mRegisterTask = null;
				}
			};
			mRegisterTask.execute(null, null, null);
		}

		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}
}
