/*
 * Runs one quiz match or test screen. A ViewFlipper moves from the intro page (0) to the question
 * page (1) to the score page (2); when only viewing a finished match, it opens straight on the
 * score page. Match rows come from the intent or from HttpRequest in an AsyncTask: row 0 is a
 * header read with get(0), and rows 1 to size−1 are questions. setQuestion schedules each
 * question's image, text and answers with Handler delays, and TimerCountDown gives timerCounter
 * seconds to answer. KeyboardListener or the timer's onFinish then scores the question and
 * schedules the next setQuestion, until the accumulated counters and answers string are sent and
 * the reply fills the score page.
 */
package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * Lint's wakelock check is silenced; the lock taken in onCreate is held for the activity's whole
 * life and released in onDestroy.
 */
@SuppressLint("Wakelock")
public class Game extends Activity {

	private ImageView gameViewImage, playGameCat, scoreGameCat, scoreUserImage, scoreTargetImage, userImage, targetImage;
	LinearLayout viewContainer, gameContainer, gameButtons, gameStars;
	private LinearLayout gameNumberView;
	RelativeLayout gameAnswers;
	ImageView currentStar;
	ImageView chrono;

	/**
	 * answerN are the answer text buttons and a_N the numbered keys; KeyboardListener maps the ids
	 * gameAnswerN and gameButtonN to the same index N−1.
	 */
	Button answer1, answer2, answer3, answer4, answer5, a_1, a_2, a_3, a_4, a_5, back;
	private Button scoreChallenge, abandonButton, backButton, playButton;
	TextView correctMe, correctYou, wrongMe, wrongYou, ignoredMe, ignoredYou, timeMe, timeYou;
	private TextView userName, targetName, scoreUserName, 
			scoreTargetName, scoreCatText, playCatText, gameStartTip, gameQuestionNumber;
	TextView timer, question, gameResult;
	private TextView gameTip;
	ViewFlipper vf;
	private ProgressBar loadingBar;
	ImageLoader imageLoader;
	/**
	 * Per-match tallies. left_time is a seconds budget starting at 75, which is 5 × timerCounter:
	 * each answer subtracts the seconds spent, each timeout a full timerCounter, and 75 −
	 * left_time is shown as time used. currentQuestion is the match_data row on screen.
	 */
	int correct = 0, wrong = 0, ignored = 0, left_time = 75, currentQuestion, currentScore = 0;
	/**
	 * Seconds allowed per question; TimerCountDown is built with timerCounter * 1000 ms, and the
	 * time charges and arc sweep assume the same value.
	 */
	int timerCounter = 15;
	/**
	 * Off-screen X translations in pixels, set in onCreate from −600dp and −1000dp; views slide
	 * between these and 0.
	 */
	private int aLeftMargin, customaLeftMargin;
	/**
	 * Live countdown for the current question, or null once it was answered or ran out; onResume
	 * and KeyboardListener test it before cancelling.
	 */
	TimerCountDown counter;
	MediaPlayer player, sound, tic_tac;
	ProgressDialog progressDialog;
	String test_description, test_image;

	int startPlay = 0;

	/**
	 * Seconds left as last shown by onTick, such as 12.3; KeyboardListener charges timerCounter −
	 * currentTime.
	 */
	float currentTime;
	private ToggleButton youFavorite;
	/**
	 * One digit per finished question: the chosen answer 1 to 5, or 9 on timeout, so answering 3,
	 * then 1, then timing out gives "319". Sent as is to EndMatch or EndTest.
	 */
	String answers = "";
	/**
	 * True once the current question was answered; setQuestion clears it for each new row.
	 */
	private boolean alreadyPressed;
	/**
	 * Set when the activity pauses while the question page is displayed. On resume, an unanswered
	 * question whose clock runs is then forced to time out.
	 */
	private boolean cheating = false;

	String match_id;
	String match_target_id;
	private String match_target_name;
	private String match_target_image;
	private String match_category = "";

	/**
	 * Reveal data of the current row, read later by KeyboardListener: a second image and a tip,
	 * each with an optional on-screen time in whole seconds.
	 */
	private String thisImage2;
	private String thisTime2;
	private String thisTip;
	private String thisTipTime;

	/**
	 * Text placed in gameTip as it slides out after a tip; nothing in this class changes it from
	 * empty.
	 */
	protected String lastTip = "";
	/**
	 * Banner from the EndMatch reply; a non-empty value opens the ad dialog on the score page.
	 */
	private String bannerImageUrl = "";

	/**
	 * Set true in every onResume and false only in onDestroy, so delayed steps that check it are
	 * skipped once the activity is destroyed.
	 */
	private boolean isShowing = false;

	public SharedPreferences optionPrefs;

	protected PowerManager.WakeLock mWakeLock;

	/**
	 * Rows of one match: row 0 holds header fields such as id_match, you, you_fb, subcat_name and
	 * code, and rows 1 to size−1 are questions with question, answer_1 to answer_5, exact, image
	 * and tip keys. Its size sets both the question count and the end condition in setQuestion.
	 */
	ArrayList<Map<String, String>> match_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game_layout);

		// Preferences holding OPTION_SOUND, which gates every sound created here and defaults to
		// on.
		optionPrefs = getSharedPreferences("com.jalsarex.app", Context.MODE_PRIVATE);

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen from switching off during play; onDestroy releases
		// it, balancing this single acquire.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		mWakeLock.acquire();

		viewContainer = (LinearLayout) findViewById(R.id.homeViewContainer);
		imageLoader = new ImageLoader(this);

		userImage = (ImageView) findViewById(R.id.gameUserImage);
		targetImage = (ImageView) findViewById(R.id.gameTargetImage);
		userName = (TextView) findViewById(R.id.gameUserName);
		targetName = (TextView) findViewById(R.id.gameTargetName);

		scoreUserImage = (ImageView) findViewById(R.id.scoreUserImage);
		scoreTargetImage = (ImageView) findViewById(R.id.scoreTargetImage);
		
		gameResult = (TextView) findViewById(R.id.gameScoreResult);
		
		scoreGameCat = (ImageView) findViewById(R.id.scoreGameCat);
		playGameCat = (ImageView) findViewById(R.id.gameCatHeaderLogo);
		scoreCatText = (TextView) findViewById(R.id.scoreGameCatText);
		playCatText = (TextView) findViewById(R.id.gameCatHeaderText);
		scoreUserName = (TextView) findViewById(R.id.scoreUserName);
		scoreTargetName = (TextView) findViewById(R.id.scoreTargetName);
		gameStartTip = (TextView) findViewById(R.id.gameStartTip);

		playButton = (Button) findViewById(R.id.gamePlayButton);
		abandonButton = (Button) findViewById(R.id.gameAbandonButton);
		backButton = (Button) findViewById(R.id.gameBackButton);
		loadingBar = (ProgressBar) findViewById(R.id.gameLoadingBar);

		vf = (ViewFlipper) findViewById(R.id.gameFlipper);
		gameContainer = (LinearLayout) findViewById(R.id.gameTip);
		gameStars = (LinearLayout) findViewById(R.id.gameStars);
		gameNumberView = (LinearLayout) findViewById(R.id.gameNumberView);

		gameAnswers = (RelativeLayout) findViewById(R.id.gameAnswers);
		// The next line disables the first child of the first key row at start; setQuestion sets
		// every row's first child to disabled again before each question.
		gameButtons = (LinearLayout) findViewById(R.id.gameButtonsC);

		((LinearLayout) gameButtons.getChildAt(0)).getChildAt(0).setEnabled(false);

		chrono = (ImageView) findViewById(R.id.gameTimerChrono);
		timer = (TextView) findViewById(R.id.gameTimer);
		question = (TextView) findViewById(R.id.gameQuestion);
		gameQuestionNumber = (TextView) findViewById(R.id.gameQuestionNumber);
		answer1 = (Button) findViewById(R.id.gameAnswer1);
		answer2 = (Button) findViewById(R.id.gameAnswer2);
		answer3 = (Button) findViewById(R.id.gameAnswer3);
		answer4 = (Button) findViewById(R.id.gameAnswer4);
		answer5 = (Button) findViewById(R.id.gameAnswer5);
		gameTip = (TextView) findViewById(R.id.gameTipHint);
		gameViewImage = (ImageView) findViewById(R.id.gameViewImage);

		scoreChallenge = (Button) findViewById(R.id.gameScoreChallenge);

		a_1 = (Button) findViewById(R.id.gameButton1);
		a_2 = (Button) findViewById(R.id.gameButton2);
		a_3 = (Button) findViewById(R.id.gameButton3);
		a_4 = (Button) findViewById(R.id.gameButton4);
		a_5 = (Button) findViewById(R.id.gameButton5);
		
		correctMe = (TextView) findViewById(R.id.gameExactMe);
		correctYou = (TextView) findViewById(R.id.gameExactYou);
		wrongMe = (TextView) findViewById(R.id.gameWrongMe);
		wrongYou = (TextView) findViewById(R.id.gameWrongYou);
		ignoredMe = (TextView) findViewById(R.id.gameIgnoredMe);
		ignoredYou = (TextView) findViewById(R.id.gameIgnoredYou);
		timeMe = (TextView) findViewById(R.id.gameTimeMe);
		timeYou = (TextView) findViewById(R.id.gameTimeYou);

		youFavorite = (ToggleButton) findViewById(R.id.targetFavorite);

		// Opponent name, image and category default to the intent extras; the MATCH_CHALLENGE path
		// below overrides them from the header row.
		match_target_name = getIntent().getStringExtra("match_target_name");
		match_target_image = getIntent().getStringExtra("match_target_image");
		match_category = getIntent().getStringExtra("match_category");

		// view_match opens a match read-only. From the intro page, showPrevious wraps to the last
		// page, which holds the score views, and every figure comes preformatted from the
		// match_data Bundle.
		if (getIntent().getBooleanExtra("view_match", false)) {
			vf.setInAnimation(this, R.anim.fade_in);
			vf.setOutAnimation(this, R.anim.fade_out);
	        vf.showPrevious();
	        
	        final Bundle m_data = getIntent().getBundleExtra("match_data");
	        
	        correctMe.setText(m_data.getString("me_exact"));
	        wrongMe.setText(m_data.getString("me_wrong"));
	        ignoredMe.setText(m_data.getString("me_ignored"));
	        timeMe.setText(m_data.getString("me_time") + "''");
			
			// Tests have no opponent, so the target side gets a fixed professor image and name,
			// and the you_ fields are not read.
			if (m_data.getString("sub_description").equals("Test")){
				scoreGameCat.setImageResource(R.drawable.cat_test);
				
				scoreTargetImage.setImageResource(R.drawable.prof);
				scoreTargetName.setText("Professore");
				
				gameContainer.setBackgroundResource(R.drawable.background2);
			}
			else{
				correctYou.setText(m_data.getString("you_exact"));
		        wrongYou.setText(m_data.getString("you_wrong"));
		        ignoredYou.setText(m_data.getString("you_ignored"));
		        timeYou.setText(m_data.getString("you_time") + "''");
		        
		        scoreTargetName.setText(m_data.getString("you_name"));
		        
		        imageLoader.DisplayImage("http://media.example/app/images/categorie/" + m_data.getString("sub_description").replace(" ", "_") + ".png", scoreGameCat);
				
		        // The literal string "null" in you_fb means no profile picture; a placeholder is
		        // chosen by you_sex, where "m" gives male and anything else female.
		        if (m_data.getString("you_fb").equals("null")) {
					scoreTargetImage.setImageResource(m_data.getString("you_sex").equals("m") ? R.drawable.male : R.drawable.female);
				} else {
					imageLoader.DisplayImage("https://graph.facebook.com/" + m_data.getString("you_fb") + "/picture?type=square", scoreTargetImage);
				}
			}
	        
	        scoreCatText.setText(m_data.getString("sub_description"));
			scoreUserName.setText(Utility.getUserData(this, "username"));
			
			imageLoader.DisplayImage(Utility.getUserData(this, "user_image_url"), scoreUserImage);
			
			// Situazioni possibili: 1) io, 2) tu, 3) altrimenti in attesa
			if(m_data.getString("whowon").equals("io")){
				if (m_data.getString("sub_description").equals("Test")){
					gameResult.setText("Test superato");
					gameResult.setTextColor(getResources().getColor(R.color.md_green_500));
				}
				else{
					gameResult.setText("Hai vinto!");
					gameResult.setTextColor(getResources().getColor(R.color.md_green_500));
					
					scoreChallenge.setVisibility(View.VISIBLE);
					scoreChallenge.setText("Sfida");	
					
					// The challenge button starts Challenge against the same opponent and closes
					// this screen.
					scoreChallenge.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Game.this, Challenge.class);
							intent.putExtra("target_id", m_data.getString("you_id"));
							intent.putExtra("target_fb", m_data.getString("you_fb"));
							intent.putExtra("target_name", m_data.getString("you_name"));
							startActivity(intent);
							finish();
						}
					});
				}
				
			}else if(m_data.getString("whowon").equals("tu")){
				if (m_data.getString("sub_description").equals("Test")){
					gameResult.setText("Test non superato");
					gameResult.setTextColor(getResources().getColor(R.color.md_red_500));
				}
				else{
					gameResult.setText("Hai perso");
					gameResult.setTextColor(getResources().getColor(R.color.md_red_500));
					
					
					scoreChallenge.setVisibility(View.VISIBLE);
					
					scoreChallenge.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Game.this, Challenge.class);
							intent.putExtra("target_id", m_data.getString("you_id"));
							intent.putExtra("target_fb", m_data.getString("you_fb"));
							intent.putExtra("target_name", m_data.getString("you_name"));
							startActivity(intent);
							finish();
						}
					});
				}
				
			}else{
				gameResult.setText("In attesa...");
				gameResult.setTextColor(getResources().getColor(R.color.md_yellow_500));
				
				correctMe.setText(m_data.getString("me_exact"));
		        wrongMe.setText(m_data.getString("me_wrong"));
		        ignoredMe.setText(m_data.getString("me_ignored"));
		        timeMe.setText(m_data.getString("me_time") + "''");
				
				timeYou.setText("");
				scoreTargetName.setText(m_data.getString("you_name"));
				
				
				imageLoader.DisplayImage("http://media.example/app/images/categorie/" + m_data.getString("sub_description").replace(" ", "_") + ".png", scoreGameCat);
				
				if (m_data.getString("you_fb").equals("null")) {
					scoreTargetImage.setImageResource(m_data.getString("you_sex").equals("m") ? R.drawable.male : R.drawable.female);
				} else {
					imageLoader.DisplayImage("https://graph.facebook.com/" + m_data.getString("you_fb") + "/picture?type=square", scoreTargetImage);
				}
				
				scoreChallenge.setVisibility(View.VISIBLE);
				scoreChallenge.setText("Sfida");
				scoreChallenge.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Game.this, Challenge.class);
						intent.putExtra("target_id", m_data.getString("you_id"));
						intent.putExtra("target_fb", m_data.getString("you_fb"));
						intent.putExtra("target_name", m_data.getString("you_name"));
						startActivity(intent);
						finish();
					}
				});
			}
		} else {
			// Offsets are converted from dp to pixels, so −600dp is −1200 px on a screen with
			// density 2.0.
			aLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -600, getResources().getDisplayMetrics());
			customaLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -1000, getResources().getDisplayMetrics());

			String[] startTips = new String[]{
			    "Sai che oltre 500 istituti scolastici in Italia partecipano ad High School Game?",
			    "Usa il telecomando alla tua destra per rispondere alle domande.",
			    "Rispondi velocemente per ottenere più punti.",
			    "Visita la pagina degli obiettivi, raggiungili tutti e accumulerai più punti.",
			    "Invita i tuoi amici ad unirsi alla grande community di High School Game.",
			    "Il numero di domande è in continua crescita. Migliaia di domande già ti aspettano. ",
			};
			// One tip is picked at random for the intro page.
			gameStartTip.setText(startTips[new Random().nextInt(startTips.length)]);

			// MATCH_CHALLENGE hands over the whole match as a serializable list, so no request is
			// made and the play button appears at once; otherwise the match is fetched by id
			// below.
			if (getIntent().getBooleanExtra("MATCH_CHALLENGE", false)) {
				match_data = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("MATCH_DATA");
				loadingBar.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);

				match_id = match_data.get(0).get("id_match");
				test_description = match_data.get(0).get("test_description");
				test_image = match_data.get(0).get("test_image");

				match_target_name = match_data.get(0).get("you_username");
				match_target_image = match_data.get(0).get("you_fb");
				match_category = match_data.get(0).get("subcat_name");
				match_target_id = match_data.get(0).get("you");
				if (match_target_id != null) {
					openProfile(match_target_id);
				}
			} else {
				match_id = getIntent().getStringExtra("match_id");

				test_description = getIntent().getStringExtra("test_description");
				test_image = getIntent().getStringExtra("test_image");

				// Fetches the match off the UI thread, while onPreExecute and onPostExecute run on
				// the UI thread; the play button stays hidden until the reply has been checked.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {


						boolean isImage = false;

						try {

							// Reads the Content-Type returned for test_image to see whether it
							// serves an image; any exception, including a null or malformed URL,
							// leaves isImage false.
							isImage = new URL(test_image).openConnection().getHeaderField("Content-Type").startsWith("image/");

						} catch (Exception e) {

						}

						// The sponsor dialog appears when a description is non-empty, or when it
						// is empty but the probe found an image; a null description never shows
						// it. For example, description "" with an image/png response shows the
						// dialog with just the image.
						if (!(test_description == null || (test_description.equals("") && !isImage))) {
							final Dialog adsDialog = new Dialog(Game.this, R.style.DialogTheme);
							adsDialog.setCancelable(false);
							adsDialog.setContentView(R.layout.ads_layout);

							TextView description = (TextView) adsDialog.findViewById(R.id.adsDescription);
							Button cancel = (Button) adsDialog.findViewById(R.id.adsClose);
							final ImageView image = (ImageView) adsDialog.findViewById(R.id.adsImage);
							description.setText(test_description);
							description.setBackgroundResource(R.color.md_red_app);

							imageLoader.DisplayImage(test_image, image);
 
							cancel.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									adsDialog.dismiss();
								}

							});

							adsDialog.show();
						}
					}

					@Override
					protected Void doInBackground(Void... params) {
						// match_category must be non-null here. Tests use GetTestData and carry no
						// opponent id; matches take the opponent id from the header row when rows
						// came back.
						if (match_category.equals("Test")) {
	                    	match_data = HttpRequest.GetTestData(Utility.getUserData(Game.this, "user_id"), match_id, Game.this);
	                    } else {
							match_data = HttpRequest.GetMatchData(Utility.getUserData(Game.this, "user_id"), match_id, Game.this);

							if (match_data != null && match_data.size() > 0) {
								match_target_id = match_data.get(0).get("you");
							}
	                    }

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// A null or empty reply closes the activity before any header field is
						// read.
						if (match_data == null || match_data.size() == 0) {
							Toast.makeText(Game.this, "Something went wrong", Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
						Log.d("MATCH_DATA", match_data.toString());

						// The header code 1006 closes the screen with an already-played message,
						// and 1007 shows a notice whose Ok button closes it.
						if (match_data.get(0).get("code").equals("1006")) {
							Toast.makeText(Game.this, "Errore: Il match è stato già giocato.", Toast.LENGTH_LONG).show();
							finish();
						} else if (match_data.get(0).get("code").equals("1007")) {
							AlertDialog dialog = new AlertDialog.Builder(Game.this)
									.setMessage("Questo match deve essere completato dal sito web. Maggiori informazioni su www.quizsfida.example")
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								    	
								    	public void onClick(DialogInterface dialog, int id) {
								    		dialog.dismiss();
								    		finish();
								    	}
								    }).setTitle("Avviso:").create();
							
							dialog.show();
						}
						
						loadingBar.setVisibility(View.GONE);
						playButton.setVisibility(View.VISIBLE);

						if (match_target_id != null)
							openProfile(match_target_id);
					};
				}.execute();
			}

			// The intro and score page headers are filled from the same fields, whichever path set
			// them.
			targetName.setText(match_target_name);
			targetName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openProfile(match_target_id);
				}
			});

			userName.setText(Utility.getUserData(this, "username"));

			imageLoader.DisplayImage(Utility.getUserData(this, "user_image_url"), userImage);
			imageLoader.DisplayImage(match_target_image, targetImage);

			imageLoader.DisplayImage(Utility.getUserData(this, "user_image_url"), scoreUserImage);
			imageLoader.DisplayImage(match_target_image, scoreTargetImage);
			// Tests use a bundled icon; other categories load an icon named after the category,
			// with spaces turned into underscores, so "Storia antica" becomes Storia_antica.png.
			if (match_category.equals("Test")){
				playGameCat.setImageResource(R.drawable.cat_test);
				scoreGameCat.setImageResource(R.drawable.cat_test);
			}
			else{
				imageLoader.DisplayImage("http://media.example/app/images/categorie/" + match_category.replace(" ", "_") + ".png", playGameCat);
				imageLoader.DisplayImage("http://media.example/app/images/categorie/" + match_category.replace(" ", "_") + ".png", scoreGameCat);
			}

			scoreCatText.setText(match_category);
			playCatText.setText(match_category);

			scoreTargetName.setText(match_target_name);
			scoreUserName.setText(Utility.getUserData(this, "username"));

			// Play starts the match. For tests, the star row is swapped for a counter whose total
			// is size − 1, because row 0 is the header. The flipper then moves to the question
			// page, music starts if enabled, and the first question shown is row 1.
			playButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					playButton.setVisibility(View.GONE);
					
					if (match_category.equals("Test")){
						gameStars.setVisibility(View.GONE);
						gameNumberView.setVisibility(View.VISIBLE);
						gameQuestionNumber.setText("Domanda 1 di " + String.valueOf(match_data.size() - 1));
						
					}

					vf.setInAnimation(Game.this, R.anim.fade_in);
					vf.setOutAnimation(Game.this, R.anim.fade_out);
					vf.showNext();

					if (optionPrefs.getBoolean("OPTION_SOUND", true)) {
						player = MediaPlayer.create(Game.this, R.raw.tappeto);
						player.setLooping(true);
						player.setVolume(100, 100);
						player.start();

						// tic_tac is only prepared here; onTick starts it in the last five
						// seconds, and it is paused on an answer or a timeout.
						tic_tac = MediaPlayer.create(Game.this, R.raw.tic_tac);
						tic_tac.setLooping(true);
						tic_tac.setVolume(100, 100);
					}

					// Resets the time budget before the first question, matching the field's
					// initial 75.
					left_time = 75;

					setQuestion(1);

				}
			});
			
			// Tests cannot be abandoned; the button keeps its space but is hidden.
			if (match_category.equals("Test"))
				abandonButton.setVisibility(View.INVISIBLE);
			
			// Abandon asks for confirmation and, when online, sends AbandonMatch. Reply code 1000
			// closes the screen; any other code keeps the user on the intro page with an error
			// toast.
			abandonButton.setOnClickListener(new View.OnClickListener() {


				public void onClick(View view) {

					final Dialog commentDialog = new Dialog(Game.this, R.style.DialogTheme);
					commentDialog.setCancelable(false);
					commentDialog.setContentView(R.layout.abandon_layout);

					Button okBtn = (Button) commentDialog.findViewById(R.id.ok);
					Button cancelBtn = (Button) commentDialog.findViewById(R.id.cancel);

					okBtn.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							if (Utility.isOnline(Game.this)) {

								new AsyncTask<Void, Void, Void>() {

									String code;

									private ProgressDialog acceptProgress;

									@Override
									protected void onPreExecute() {
										acceptProgress = ProgressDialog.show(Game.this, "", "Abbandonando...", true);
									}

									@Override
									protected Void doInBackground(Void... params) {

										commentDialog.dismiss();

										code = HttpRequest.AbandonMatch(match_id, Utility.getUserData(Game.this, "user_id"), Game.this);

										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										acceptProgress.dismiss();

										if (code.equals("1000")) {
											Toast.makeText(Game.this, "Sfida abbandonata correttamente.", Toast.LENGTH_LONG).show();
											finish();
										} else {
											Toast.makeText(Game.this, "Errore: Riprova.", Toast.LENGTH_LONG).show();
										}
									}

								}.execute();
							} else {
								Toast.makeText(Game.this, "Check Internet Connection", Toast.LENGTH_SHORT).show();
							}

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

		// Back on the score page just closes the activity.
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Page 1 is the question page; leaving it marks the current question for a forced timeout
		// in onResume.
		if (vf.getDisplayedChild() == 1) {
			cheating = true;
		}

		// All three players are paused; onResume restarts only the background loop, and tic_tac
		// restarts through onTick once a running countdown is in its last five seconds.
		if (player != null && player.isPlaying()) {
			player.pause();
		}

		if (tic_tac != null && tic_tac.isPlaying()) {
			tic_tac.pause();
		}

		if (sound != null && sound.isPlaying()) {
			sound.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Leaving while a question's clock runs counts it as ignored. The clock is cancelled and
		// counter.onFinish() is called directly, which runs the same timeout path as the clock
		// expiring. counter is null once the clock has run out or the question was answered.
		if (cheating) {
			cheating = false;

			if (!alreadyPressed && counter != null) {
				counter.cancel();
				counter.onFinish();
			}
		}

		// The loop resumes only on the question page; on the score page setQuestion has already
		// stopped it, and this check keeps start() away from a stopped player.
		if (vf.getDisplayedChild() == 1 && player != null) {
			player.start();
		}

		isShowing = true;
	}

	@Override
	protected void onDestroy() {
		// Releases the lock taken in onCreate, balancing its single acquire.
		mWakeLock.release();
		
		if (player != null && player.isPlaying()) {
			player.pause();
		}

		if (tic_tac != null && tic_tac.isPlaying()) {
			tic_tac.pause();
		}

		if (sound != null && sound.isPlaying()) {
			sound.pause();
		}

		// Clearing isShowing makes pending Handler steps skip the answer reveal, so no new
		// countdown starts, and keeps setQuestion's end task from showing its progress dialog.
		isShowing = false;

		if (counter != null)
			counter.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// On the question page, back asks whether to abandon; on the intro page (0) and the score
		// page (2) it closes directly.
		if (vf.getDisplayedChild() != 0 && vf.getDisplayedChild() != 2) {
			final Dialog commentDialog = new Dialog(this, R.style.DialogTheme);
			commentDialog.setCancelable(false);
			commentDialog.setContentView(R.layout.abandon_layout);

			Button okBtn = (Button) commentDialog.findViewById(R.id.ok);
			Button cancelBtn = (Button) commentDialog.findViewById(R.id.cancel);

			okBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if (Utility.isOnline(Game.this)) {

						new AsyncTask<Void, Void, Void>() {

							private ProgressDialog acceptProgress;

							String code;

							@Override
							protected void onPreExecute() {
								acceptProgress = ProgressDialog.show(Game.this, "", "Abbandonando...", true);
							}

							@Override
							protected Void doInBackground(Void... params) {

								commentDialog.dismiss();

								code = HttpRequest.AbandonMatch(match_id, Utility.getUserData(Game.this, "user_id"), Game.this);

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								acceptProgress.dismiss();

								// Both outcomes close the activity; on success the ticking is
								// silenced and the countdown cancelled, so its onFinish cannot run
								// later.
								if (code.equals("1000")) {
									if (tic_tac != null && tic_tac.isPlaying()) {
										tic_tac.pause();
						            }
									
									if (counter != null)
										counter.cancel();
									
									Toast.makeText(Game.this, "Sfida abbandonata correttamente.", Toast.LENGTH_LONG).show();
									finish();
								} else {
									Toast.makeText(Game.this, "Errore: La sfida non \u0413\u0401 stata abbandonata correttamente", Toast.LENGTH_LONG).show();
									finish();
								}
							}

						}.execute();
					} else {
						// Offline, the screen closes without telling the server.
						finish();
					}

				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commentDialog.dismiss();
				}
			});

			commentDialog.show();

		} else {
			finish();
		}
	}

	/**
	 * Clears viewContainer and runs a 200 ms AnimatorSet that has no child animations; when it
	 * ends, viewContainer is cleared again and the flipper is made visible.
	 */
	private void openProfile(String target_id) {
		viewContainer.removeAllViews();

        AnimatorSet stats = new AnimatorSet();
        stats.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {

				viewContainer.removeAllViews();
				vf.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			
			}
		});
        stats.setDuration(200).start();
	}

	/**
	 * Turns off all five answer texts and all five keys; setQuestion and onFinish rely on this to
	 * block input between countdowns.
	 */
	private void disableAllButtons() {
		a_1.setEnabled(false);
		a_2.setEnabled(false);
		a_3.setEnabled(false);
		a_4.setEnabled(false);
		a_5.setEnabled(false);

		answer1.setEnabled(false);
		answer2.setEnabled(false);
		answer3.setEnabled(false);
		answer4.setEnabled(false);
		answer5.setEnabled(false);
	}

	/**
	 * setQuestion(i) shows question row i, or ends the match when i == match_data.size(). Every
	 * step is posted on a main-thread Handler with a growing delay, and input unlocks only when
	 * the answer slide-in ends and the countdown starts.
	 */
	void setQuestion(final int i) {
		alreadyPressed = false;

		// Past the last question row: the music stops, the results go to the server, and the reply
		// decides the score page text.
		if (i == match_data.size()) { // FINE
			if (player != null) {
				player.stop();
			}

			new AsyncTask<Void, Void, Void>() {
				private ProgressDialog endmatchProgress;

				Map<String, String> endmatch_data;

				Bitmap bmp = null;
				
				@Override
				protected Void doInBackground(Void... params) {

					if (match_category.equals("Test")){
						// The server receives the answers digits, the three counters and
						// left_time; tests go to EndTest and matches to EndMatch, whose reply may
						// also name a banner image.
						endmatch_data = HttpRequest.EndTest(match_id, Utility.getUserData(Game.this, "user_id"), answers, correct, wrong, ignored, left_time, Game.this);
					}
					else{
						endmatch_data = HttpRequest.EndMatch(match_id, Utility.getUserData(Game.this, "user_id"), answers, correct, wrong, ignored, left_time, Game.this);
						
						if (endmatch_data != null) {
							if (endmatch_data.containsKey("banner_img") && !(endmatch_data.get("banner_img").equals(""))) {
								bannerImageUrl = endmatch_data.get("banner_img");
							}
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					// The spinner exists only if isShowing was already true in onPreExecute.
					if (isShowing) {
						endmatchProgress.dismiss();
					}

					if (match_category.equals("Test")) {
						gameContainer.setBackgroundResource(R.drawable.background2);
						System.out.println(">>.1");
					}

					vf.setInAnimation(Game.this, R.anim.fade_in);
					vf.setOutAnimation(Game.this, R.anim.fade_out);
					// Moves from the question page to the score page.
					vf.showNext();

					// A banner opens a modal ad dialog with a spinner above it. The spinner stays
					// until Picasso loads the image or falls back to the placeholder, and either
					// callback closes it.
					if (endmatch_data != null && !bannerImageUrl.equals("")) {
						progressDialog = ProgressDialog.show(Game.this, "", "Carregando...", true);

						final Dialog adsDialog = new Dialog(Game.this, R.style.DialogTheme);
						adsDialog.setCancelable(false);
						adsDialog.setContentView(R.layout.ads_layout);

						Button cancel = (Button) adsDialog.findViewById(R.id.adsClose);
						final ImageView image = (ImageView) adsDialog.findViewById(R.id.adsImage);
						Picasso.with(Game.this).load(bannerImageUrl).placeholder(R.drawable.planet_media_banner).error(R.drawable.planet_media_banner).into(image, new Callback() {

							@Override
							public void onSuccess() {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}

							@Override
							public void onError() {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						});

						cancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								adsDialog.dismiss();
							}

						});

						adsDialog.show();
					}
					
					// Code 1010 carries a verdict and both sides' stats from the server; code 1000
					// has only this side recorded, so the stats come from the local counters. A
					// null reply or one without a code closes the screen, and other codes leave
					// the result text as laid out.
					if (endmatch_data != null && endmatch_data.containsKey("code")) {
						if (endmatch_data.get("code").equals("1010")) {
							// result 1 or 4 is a win, 2 or 5 a loss and 3 a draw; any other value
							// leaves the verdict as laid out. A win by a user whose login type is
							// APP_LOGIN is posted through publish.
							if (endmatch_data.get("result").equals("1") || endmatch_data.get("result").equals("4")) {
								gameResult.setText("Hai vinto");
								gameResult.setTextColor(getResources().getColor(R.color.md_green_500));

								if (Utility.getUserData(Game.this, "login_type", 0) == Utility.APP_LOGIN) {
									publish(Utility.getUserData(Game.this, "username"), match_data.get(0).get("you_username"), match_data.get(0).get("subcat_name"));
								}
							} else if (endmatch_data.get("result").equals("2") || endmatch_data.get("result").equals("5")) {
								gameResult.setText("Hai perso");
								gameResult.setTextColor(getResources().getColor(R.color.md_red_500));

								scoreChallenge.setVisibility(View.VISIBLE);
								
								// Unlike the view_match buttons, this challenge button does not
								// finish the activity, so the score page stays behind Challenge.
								scoreChallenge.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(Game.this, Challenge.class);
										intent.putExtra("target_id", match_data.get(0).get("you"));
										intent.putExtra("target_fb", match_data.get(0).get("you_fb"));
										intent.putExtra("target_name", match_data.get(0).get("you_username"));
										startActivity(intent);
									}
								});
							} else if (endmatch_data.get("result").equals("3")) {
								gameResult.setText("Hai pareggiato");
								gameResult.setTextColor(getResources().getColor(R.color.md_yellow_500));
							}

							correctMe.setText(endmatch_data.get("me_correct"));
							correctYou.setText(endmatch_data.get("you_correct"));

							wrongMe.setText(endmatch_data.get("me_wrong"));
							wrongYou.setText(endmatch_data.get("you_wrong"));

							ignoredMe.setText(endmatch_data.get("me_ignored"));
							ignoredYou.setText(endmatch_data.get("you_ignored"));

							timeMe.setText(endmatch_data.get("me_time_used") + "''");
							timeYou.setText(endmatch_data.get("you_time_used") + "''");
						} else if(endmatch_data.get("code").equals("1000")){
							// Controllo se è un test
							if (match_category.equals("Test")){
								// A test passes only on result "1".
								if (endmatch_data.get("result").equals("1")) {
									gameResult.setText("Test superato");
									gameResult.setTextColor(getResources().getColor(R.color.md_green_500));
								}
								else{
									gameResult.setText("Test non superato");
									gameResult.setTextColor(getResources().getColor(R.color.md_red_500));
								}
							}
							else {
								gameResult.setText("In attesa...");
								gameResult.setTextColor(getResources().getColor(R.color.md_yellow_500));
							}
							
							correctMe.setText(String.valueOf(correct));
							correctYou.setText(" - ");
							wrongMe.setText(String.valueOf(wrong));
							wrongYou.setText(" - ");
							ignoredMe.setText(String.valueOf(ignored));
							ignoredYou.setText(" - ");
							// Time used is the budget minus what is left, so left_time 52 shows
							// 23''.
							timeMe.setText(String.valueOf(75 - left_time) + "''");
							timeYou.setText(" - ");
							
						}
					} else {
						Toast.makeText(Game.this, "Errore: C'è stato un'errore riguardo alla fine del match. Riprova.", Toast.LENGTH_LONG).show();
						finish();
					}
				}

				@Override
				protected void onPreExecute() {
					if (isShowing) {
						endmatchProgress = ProgressDialog.show(Game.this, "", "Invio i dati...", true);
					}
				}
			}.execute();
		} else {
			gameTip.setVisibility(View.GONE);

			// The loop covers every child of gameAnswers except the last two, and the same number
			// of key rows in gameButtons, whose first child is the key.
			for (int j = 0; j < gameAnswers.getChildCount() - 2; j++) {
				gameAnswers.getChildAt(j).setEnabled(true);
				gameAnswers.getChildAt(j).setClickable(true);
				((LinearLayout) gameButtons.getChildAt(j)).getChildAt(0).setEnabled(false);
				((LinearLayout) gameButtons.getChildAt(j)).getChildAt(0).setClickable(false);
			}

			disableAllButtons();
			currentQuestion = i;

			// Only the first five questions have a star (children 0 to 4); from the sixth on,
			// currentStar keeps pointing at the fifth, so marks land there.
			if (i < 6) {
				currentStar = ((ImageView) gameStars.getChildAt(i - 1));

				AnimatorSet starAnimation = new AnimatorSet();
		    	starAnimation.playTogether(ObjectAnimator.ofFloat(currentStar, "scaleX", 1f, .9f),
		    			ObjectAnimator.ofFloat(currentStar, "scaleY", 1f, .9f));
		    	starAnimation.setDuration(200).start();
			}

			question.setText("");

			Handler handler = new Handler();

			// delay accumulates the timeline in ms. Without image1, the question text appears at
			// 2000 and the answers start sliding in at 6000. With image1 and time1 "3", the image
			// slides in at 500 and out at 3500, delay becomes 4000, the text shows at 6000 and the
			// answers at 10000.
			int delay = 0;

			// Only the first image is read locally; the second image and the tip are kept in
			// fields because KeyboardListener shows them after the answer.
			final String thisImage1 = match_data.get(i).get("image1");
			String thisTime1 = match_data.get(i).get("time1");

			thisImage2 = match_data.get(i).get("image2");
			thisTime2 = match_data.get(i).get("time2");

			thisTip = match_data.get(i).get("tip");
			thisTipTime = match_data.get(i).get("tip_time");
			
			Log.v("STEPPING", "ANSWERS");
            // Pushes the answer buttons far off to the left so they can slide back in when
            // revealed.
            AnimatorSet answers_anim = new AnimatorSet();
            answers_anim.playTogether(ObjectAnimator.ofFloat(answer1, "translationX", customaLeftMargin),
            		ObjectAnimator.ofFloat(answer2, "translationX", customaLeftMargin),
            		ObjectAnimator.ofFloat(answer3, "translationX", customaLeftMargin),
            		ObjectAnimator.ofFloat(answer4, "translationX", customaLeftMargin),
            		ObjectAnimator.ofFloat(answer5, "translationX", customaLeftMargin));
            answers_anim.setDuration(500).start();
            
            Log.v("STEPPING", "BEFORE IMAGE 1");
			if (thisImage1 != null && !thisImage1.equals("")) {
				Log.v("STEPPING", "IMAGE 1");
				imageLoader.DisplayImage(thisImage1, gameViewImage);

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						
						AnimatorSet gameTip_anim = new AnimatorSet();
						gameTip_anim.playTogether(ObjectAnimator.ofFloat(gameViewImage, "translationX", aLeftMargin));
						// A 1 ms jump parks the image off-screen before it becomes visible and
						// slides in over 500 ms, while the answer views are hidden.
						gameTip_anim.setDuration(1).start();
						
						for (int j = 0; j < gameAnswers.getChildCount() - 2; j++) {
							gameAnswers.getChildAt(j).setVisibility(View.GONE);
						}

						gameViewImage.setClickable(false);
						gameViewImage.setVisibility(View.VISIBLE);
						
						AnimatorSet gameTip_anim1 = new AnimatorSet();
						gameTip_anim1.playTogether(ObjectAnimator.ofFloat(gameViewImage, "translationX", 0));
						gameTip_anim1.setDuration(500).start();
					}
				}, delay + 500);

				delay += 500;

				int time = 4500;
				// time1 is in whole seconds and defaults to 4.5 s; a non-numeric value makes
				// Integer.valueOf throw NumberFormatException.
				if (thisTime1 != null && !thisTime1.equals("")) time = Integer.valueOf(thisTime1) * 1000;

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						gameViewImage.setVisibility(View.VISIBLE);
						
						AnimatorSet gameTip_anim = new AnimatorSet();
						gameTip_anim.playTogether(ObjectAnimator.ofFloat(gameViewImage, "translationX", aLeftMargin));
						gameTip_anim.setDuration(500).start();
					}

				}, delay + time);
				delay = delay + time + 500;
			}

			// The label leaves out the header row, so with size 11 and row 3 it reads Domanda 3 di
			// 10.
			gameQuestionNumber.setText("Domanda " + currentQuestion + " di " + String.valueOf(match_data.size() - 1));
			
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					// The question text is HTML-unescaped before display, like the answers.
					question.setText(Utility.unescapeHtml(match_data.get(i).get("question")));
				}

			}, delay + 2000);

			delay = delay + 2000;

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					// Skipped after onDestroy, so a destroyed activity never reveals answers or
					// starts a countdown.
					if (isShowing) {

						for (int j = 0; j < gameAnswers.getChildCount() - 2; j++) {
							gameAnswers.getChildAt(j).setVisibility(View.VISIBLE);
						}

						gameTip.setVisibility(View.GONE);
						gameViewImage.setVisibility(View.GONE);

						gameAnswers.setVisibility(View.VISIBLE);

						answer1.setText("1. " + Utility.unescapeHtml(match_data.get(i).get("answer_1")));
						answer2.setText("2. " + Utility.unescapeHtml(match_data.get(i).get("answer_2")));
						answer3.setText("3. " + Utility.unescapeHtml(match_data.get(i).get("answer_3")));
						answer4.setText("4. " + Utility.unescapeHtml(match_data.get(i).get("answer_4")));
						answer5.setText("5. " + Utility.unescapeHtml(match_data.get(i).get("answer_5")));

						// An empty answer hides both its text button and its key; each answer_N
						// must be present, because a null value would throw on isEmpty.
						if (!match_data.get(i).get("answer_1").isEmpty() && !match_data.get(i).get("answer_1").equals("")) {
							answer1.setVisibility(View.VISIBLE);
							a_1.setVisibility(View.VISIBLE);
						} else {
							answer1.setVisibility(View.GONE);
							a_1.setVisibility(View.GONE);
						}

						if (!match_data.get(i).get("answer_2").isEmpty() && !match_data.get(i).get("answer_2").equals("")) {
							answer2.setVisibility(View.VISIBLE);
							a_2.setVisibility(View.VISIBLE);
						} else {
							answer2.setVisibility(View.GONE);
							a_2.setVisibility(View.GONE);
						}

						if (!match_data.get(i).get("answer_3").isEmpty() && !match_data.get(i).get("answer_3").equals("")) {
							answer3.setVisibility(View.VISIBLE);
							a_3.setVisibility(View.VISIBLE);
						} else {
							answer3.setVisibility(View.GONE);
							a_3.setVisibility(View.GONE);
						}

						if (!match_data.get(i).get("answer_4").isEmpty() && !match_data.get(i).get("answer_4").equals("")) {
							answer4.setVisibility(View.VISIBLE);
							a_4.setVisibility(View.VISIBLE);
						} else {
							answer4.setVisibility(View.GONE);
							a_4.setVisibility(View.GONE);
						}

						if (!match_data.get(i).get("answer_5").isEmpty() && !match_data.get(i).get("answer_5").equals("")) {
							answer5.setVisibility(View.VISIBLE);
							a_5.setVisibility(View.VISIBLE);
						} else {
							answer5.setVisibility(View.GONE);
							a_5.setVisibility(View.GONE);
						}
						
						AnimatorSet answers_anim = new AnimatorSet();
	                    answers_anim.playTogether(ObjectAnimator.ofFloat(answer1, "translationX", 0),
	                    		ObjectAnimator.ofFloat(answer2, "translationX", 0),
	                    		ObjectAnimator.ofFloat(answer3, "translationX", 0),
	                    		ObjectAnimator.ofFloat(answer4, "translationX", 0),
	                    		ObjectAnimator.ofFloat(answer5, "translationX", 0));
	                    // Buttons stay disabled during the 1000 ms slide. onAnimationEnd starts a
	                    // fresh countdown of timerCounter seconds with 100 ms ticks and enables
	                    // all ten buttons, hidden ones included.
	                    answers_anim.addListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {
								disableAllButtons();
								setbackground();
							}
							
							@Override
							public void onAnimationRepeat(Animator animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								// counter is assigned before start, so onResume and
								// KeyboardListener see the live timer.
								counter = new TimerCountDown(timerCounter * 1000, 100);
								counter.start();
								
								gameAnswers.setVisibility(View.VISIBLE);

								a_1.setEnabled(true);
								a_2.setEnabled(true);
								a_3.setEnabled(true);
								a_4.setEnabled(true);
								a_5.setEnabled(true);

								a_1.setClickable(true);
								a_2.setClickable(true);
								a_3.setClickable(true);
								a_4.setClickable(true);
								a_5.setClickable(true);

								answer1.setEnabled(true);
								answer2.setEnabled(true);
								answer3.setEnabled(true);
								answer4.setEnabled(true);
								answer5.setEnabled(true);
								
								setbackground();
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {
								
							}
						});
	                    answers_anim.setDuration(1000).start();
					}
				}

			}, delay + 4000);
		}
	}
	
	/**
	 * Restores the colour selectors of the five answers, which also clears the red background a
	 * wrong answer gets in KeyboardListener. setBackground needs API 16, so older devices keep
	 * their layout backgrounds and never get the red mark either.
	 */
	private void setbackground(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			answer1.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_blue));
			answer2.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_violate));
			answer3.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_yellow));
			answer4.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_green));
			answer5.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_blue));
		}
	}

	/**
	 * Handles a press on an answer text or key: it records the choice, stops the countdown and
	 * scores against the 1-based exact field, then schedules the reveal steps and the next
	 * setQuestion. Any other view id counts as choice 1.
	 */
	public void KeyboardListener(View v) {
		final int key_index;
		switch (v.getId()) {
		case R.id.gameAnswer1:
			key_index = 0;
			break;
		case R.id.gameAnswer2:
			key_index = 1;
			break;
		case R.id.gameAnswer3:
			key_index = 2;
			break;
		case R.id.gameAnswer4:
			key_index = 3;
			break;
		case R.id.gameAnswer5:
			key_index = 4;
			break;
		case R.id.gameButton1:
			key_index = 0;
			break;
		case R.id.gameButton2:
			key_index = 1;
			break;
		case R.id.gameButton3:
			key_index = 2;
			break;
		case R.id.gameButton4:
			key_index = 3;
			break;
		case R.id.gameButton5:
			key_index = 4;
			break;
		default:
			key_index = 0;
			break;
		}

		// Segna la risposta data, così onResume non la conta come ignorata.
		alreadyPressed = true;

		// In the compound assignment, key_index + 1 is added as a number before joining the
		// string, so key_index 2 appends "3".
		answers += key_index + 1;

		AnimatorSet starAnimation = new AnimatorSet();
    	// Pops the current star from 1.1 back to full size, undoing the 0.9 shrink applied in
    	// setQuestion.
    	starAnimation.playTogether(ObjectAnimator.ofFloat(currentStar, "scaleX", 1.1f, 1f),
    			ObjectAnimator.ofFloat(currentStar, "scaleY", 1.1f, 1f));
    	starAnimation.setDuration(200).start();
		
		

		if (tic_tac != null && tic_tac.isPlaying()) tic_tac.pause();
		if (counter != null) counter.cancel();
		// Nulling counter after the cancel tells onResume there is no live countdown to force out.
		counter = null;

		// exact is 1-based, so exact "3" matches key_index 2.
		final int exact_answer = Integer.parseInt(match_data.get(currentQuestion).get("exact"));

		// Dims every answer and key, then re-enables only the chosen pair as unclickable so it
		// stands out.
		for (int i = 0; i < gameAnswers.getChildCount() - 2; i++) {
			gameAnswers.getChildAt(i).setEnabled(false);
			((LinearLayout) gameButtons.getChildAt(i)).getChildAt(0).setEnabled(false);
		}

		final View currentAnswer = gameAnswers.getChildAt(key_index);

		currentAnswer.setEnabled(true);
		currentAnswer.setClickable(false);
		((LinearLayout) gameButtons.getChildAt(key_index)).getChildAt(0).setEnabled(true);
		((LinearLayout) gameButtons.getChildAt(key_index)).getChildAt(0).setClickable(false);

		// Correct: at 500 ms a ding plays and the chosen answer blinks (alpha 1→0→1 over 1 s,
		// repeated twice in reverse); at 2000 ms the star turns correct and the clock returns to
		// the stopwatch icon.
		if (exact_answer - 1 == key_index) {

			correct++;

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (optionPrefs.getBoolean("OPTION_SOUND", true)) {
						// The previous effect player is released before a new one is created, so
						// only one effect player is alive at a time.
						if (sound != null) sound.release();
						sound = MediaPlayer.create(Game.this, R.raw.ding);
						sound.setLooping(false);
						sound.setVolume(100, 100);
						sound.start();
					}
					
					ObjectAnimator anim = ObjectAnimator.ofFloat(currentAnswer, "alpha", 1, 0, 1);
					anim.setRepeatCount(2);
					anim.setRepeatMode(ValueAnimator.REVERSE);
					anim.setDuration(1000);
					anim.start();
				}
			}, 500);

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					currentStar.setImageResource(R.drawable.star_correct);
					timer.setText("");
					chrono.setImageDrawable(ContextCompat.getDrawable(Game.this, R.drawable.stopwatch));
				}
			}, 2000);

		} else {
			// Wrong: at 500 ms the error sound plays, the choice turns red on API 16+ and the
			// right answer blinks instead; at 2000 ms the star turns wrong.
			wrong++;

			Handler handler = new Handler();

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (optionPrefs.getBoolean("OPTION_SOUND", true)) {
						if (sound != null) sound.release();
						sound = MediaPlayer.create(Game.this, R.raw.error);
						sound.setLooping(false);
						sound.setVolume(100, 100);
						sound.start();
					}

					gameAnswers.getChildAt(exact_answer - 1).setEnabled(true);
					gameAnswers.getChildAt(exact_answer - 1).setClickable(false);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						currentAnswer.setBackground(ContextCompat.getDrawable(Game.this, R.drawable.rounded_corner_red_alert_bg));
					}
					
					ObjectAnimator anim = ObjectAnimator.ofFloat(gameAnswers.getChildAt(exact_answer - 1), "alpha", 1, 0, 1);
					anim.setRepeatCount(2);
					anim.setRepeatMode(ValueAnimator.REVERSE);
					anim.setDuration(1000);
					anim.start();
				}
			}, 500);

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					currentStar.setImageResource(R.drawable.star_wrong);
					timer.setText("");
					chrono.setImageDrawable(ContextCompat.getDrawable(Game.this, R.drawable.stopwatch));
				}
			}, 2000);
		}

		// Charges the seconds spent. Answering with 12.30 shown gives 15 − 12.3 = 2.7, and the
		// compound assignment truncates 75 − 2.7 to 72.
		left_time -= timerCounter - currentTime;

		// The reveal timeline starts 3 s after the answer. With no image2 and no tip, the next
		// question starts at 3000 ms. With only a tip using the default time, it slides in at 3500
		// and out at 8500, and the next question also starts at 8500.
		int delay = 3000;

		Handler handler = new Handler();
		
		Log.v("STEPPING", "BEFORE IMAGE 2");
		if (thisImage2 != null && !thisImage2.equals("")) {
			Log.v("STEPPING", "IMAGE 2");
			imageLoader.DisplayImage(thisImage2, gameViewImage);

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AnimatorSet gameTip_anim = new AnimatorSet();
					gameTip_anim.playTogether(ObjectAnimator.ofFloat(gameViewImage, "translationX", aLeftMargin));
					gameTip_anim.setDuration(1).start();
					
					for (int j = 0; j < gameAnswers.getChildCount() - 2; j++) {
						gameAnswers.getChildAt(j).setVisibility(View.GONE);
					}
					
					gameViewImage.setClickable(false);
					gameViewImage.setVisibility(View.VISIBLE);
					
					AnimatorSet gameTip_anim1 = new AnimatorSet();
					gameTip_anim1.playTogether(ObjectAnimator.ofFloat(gameViewImage, "translationX", 0));
					gameTip_anim1.setDuration(500).start();
				}
			}, delay + 500);

			delay += 500;

			int time = 4500;
			if (thisTime2 != null && !thisTime2.equals("")) time = Integer.valueOf(thisTime2) * 1000;

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					gameViewImage.setVisibility(View.VISIBLE);
					AnimatorSet gameTip_anim = new AnimatorSet();
					gameTip_anim.playTogether(ObjectAnimator.ofFloat(gameViewImage, "translationX", aLeftMargin));
					gameTip_anim.setDuration(500).start();
				}

			}, delay + time);

			delay = delay + time + 500;
		}

		Log.v("STEPPING", "BEFORE TIP");
		// thisTip must not be null; an empty tip skips this step.
		if (!thisTip.equals("")) {
			Log.v("STEPPING", "TIP");
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AnimatorSet gameTip_anim = new AnimatorSet();
					gameTip_anim.playTogether(ObjectAnimator.ofFloat(gameTip, "translationX", aLeftMargin));
					gameTip_anim.setDuration(1).start();
					
					for (int j = 0; j < gameAnswers.getChildCount() - 2; j++) {
						gameAnswers.getChildAt(j).setVisibility(View.GONE);
					}
					
					gameTip.setClickable(false);
					gameTip.setText(thisTip);
					gameTip.setVisibility(View.VISIBLE);
					
					AnimatorSet gameTip_anim1 = new AnimatorSet();
					gameTip_anim1.playTogether(ObjectAnimator.ofFloat(gameTip, "translationX", 0));
					gameTip_anim1.setDuration(500).start();
				}
			}, delay + 500);

			delay = delay + 500;

			int time = 4500;
			if (thisTipTime != null && !thisTipTime.equals("")) time = Integer.valueOf(thisTipTime) * 1000;

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The tip is hidden by swapping in lastTip and sliding it off; its hide time
					// carries an extra 500 ms compared with the image steps.
					gameTip.setText(lastTip);
					gameTip.setVisibility(View.VISIBLE);
					AnimatorSet gameTip_anim = new AnimatorSet();
					gameTip_anim.playTogether(ObjectAnimator.ofFloat(gameTip, "translationX", aLeftMargin));
					gameTip_anim.setDuration(500).start();
				}

			}, delay + time + 500);

			delay = delay + time + 500;
		}

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// currentQuestion + 1 may equal size, which makes setQuestion end the match.
				setQuestion(currentQuestion + 1);
			}

		}, delay);

	}

	/**
	 * Creates and starts a looping background track on a worker thread when sound is on; the
	 * player is a local variable, separate from the player field.
	 */
	public class BackgroundSound extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (optionPrefs.getBoolean("OPTION_SOUND", true)) {
				MediaPlayer player = MediaPlayer.create(Game.this, R.raw.tappeto);
				player.setLooping(true);
				player.setVolume(100, 100);
				player.start();
			}

			return null;
		}

	}

	/**
	 * CountDownTimer for one question's answer window. onTick redraws the numeric clock and the
	 * arc every 100 ms. onFinish, reached by expiry or by onResume calling it directly, scores the
	 * question as ignored and moves on.
	 */
	public class TimerCountDown extends CountDownTimer {

		public TimerCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Clearing counter first stops onResume from forcing a second timeout for this
			// question.
			counter = null;
			ignored++;
			disableAllButtons();

			if (tic_tac != null && tic_tac.isPlaying()) {
				tic_tac.pause();
			}
			
			if (optionPrefs.getBoolean("OPTION_SOUND", true)) {
				if (sound != null) sound.release();
				sound = MediaPlayer.create(Game.this, R.raw.error);
				sound.setLooping(false);
				sound.setVolume(100, 100);
				sound.start();
			}

			timer.setText("0");

			// The right answer blinks at 2000 ms. At 5000 ms the star turns wrong, the full
			// timerCounter is charged, 9 is recorded and the next row is shown.
			final int exact_answer = Integer.parseInt(match_data.get(currentQuestion).get("exact"));

			for (int i = 0; i < gameAnswers.getChildCount() - 2; i++) {
				gameAnswers.getChildAt(i).setEnabled(false);
				gameButtons.getChildAt(i).setEnabled(false);
			}
			
			Handler handler = new Handler();

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					gameAnswers.getChildAt(exact_answer - 1).setEnabled(true);
					gameAnswers.getChildAt(exact_answer - 1).setClickable(false);
					ObjectAnimator anim = ObjectAnimator.ofFloat(gameAnswers.getChildAt(exact_answer - 1), "alpha", 1, 0, 1);
					anim.setRepeatCount(2);
					anim.setRepeatMode(ValueAnimator.REVERSE);
					anim.setDuration(1000);
					anim.start();
				}
			}, 2000);

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					currentStar.setImageResource(R.drawable.star_wrong);
					
					left_time -= timerCounter;
					answers += "9";
					setQuestion(currentQuestion + 1);

					if (counter != null) counter.cancel();
				}

			}, 5000);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Dividing by 10 gives hundredths of a second, and the point is inserted two digits
			// from the end. The last digit is then forced to 0, so 12345 ms becomes "1234", then
			// "12.34", then "12.30", 905 ms becomes "0.90" and 50 ms (a late last tick) "0.00".
			String time = String.valueOf(millisUntilFinished / 10);

			if (millisUntilFinished >= 1000) { // time = '255'
				time = new StringBuffer(time).insert(time.length() - 2, ".").toString();
			} else if (millisUntilFinished < 1000) { // time = '90'
				time = (millisUntilFinished < 100 ? "0.0" : "0.") + time;
			}

			time = time.substring(0, time.length() - 1) + "0";
			timer.setText(time + " sec");
			// currentTime keeps the rounded seconds shown, such as 12.3, for KeyboardListener's
			// time charge.
			currentTime = Float.valueOf(time);
			
			// Arc grows to a full circle as the countdown runs out
			ShapeDrawable mDrawable = new ShapeDrawable(new ArcShape(-90, 0.024f * (timerCounter * 1000 - millisUntilFinished)));
			
			// The sweep above is 0.024 degrees per elapsed ms, so 15000 ms maps to 360 and 5000 ms
			// elapsed to 120; the start angle −90 puts the arc's origin at the top.
			mDrawable.setIntrinsicHeight(100);
			mDrawable.setIntrinsicWidth(100);
			
			// Above 5 s the arc is blue; from 5 s down it turns red and the looping tick sound is
			// started if it is not already playing.
			if (millisUntilFinished > 5000) { 
				mDrawable.getPaint().setColor(Color.parseColor("#0299f4"));
			} else {
				mDrawable.getPaint().setColor(Color.parseColor("#f24444"));
				
				if (tic_tac != null && !tic_tac.isPlaying()) {
					tic_tac.start();
				}
			}
            chrono.setImageDrawable(mDrawable);
		}

	}

	/**
	 * Posts a win message to the user's feed through the active Facebook SDK session, using one of
	 * three verbs chosen at random; with no active session it only logs. The request runs in a
	 * RequestAsyncTask, and nothing here acts on its response.
	 */
	void publish(String userName, String targetName, String category) {

		Session session = Session.getActiveSession();

		if (session != null) {

			String[] randomWins = { "ha battuto", "ha vinto contro", "ha stracciato", };

			Bundle postParams = new Bundle();
			postParams.putString("message", userName + " " + randomWins[new Random().nextInt(randomWins.length)] + " " + targetName + " in " + category);
			postParams.putString("name", "High School Game");
			postParams.putString("caption", "Scarica l'applicazione");
			postParams.putString("description", "La grande sfida culturale tra le migliori scuole d'Italia.");
			postParams.putString("link", "http://media.example/web/");
			postParams.putString("picture", "http://media.example/app/Images/logosmall.png");

			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {
					response.getError();
				}
			};

			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		} else {
			Log.i("PUBLISH", "NULL SESSION");
		}
	}
}
