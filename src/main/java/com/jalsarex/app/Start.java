/*
 * Runs the app's entry screen: a ViewFlipper whose child 0 is the landing page, children 1 and 2
 * are opened by the login and register buttons, and child 3 is a form reused by every Facebook
 * flow. Each network action follows the same shape: an AsyncTask shows a ProgressDialog in
 * onPreExecute, calls an HttpRequest method in doInBackground, and in onPostExecute branches on
 * the returned code string, where "1000" generally leads to Home and finish(). Saved credentials
 * trigger Login straight from onCreate. Facebook session changes arrive through the
 * UiLifecycleHelper callback and go to onSessionStateChange, which may hand off to
 * showFbLoginSuggest. The loginProgress field is shared by all these tasks, and the lifecycle
 * overrides both dismiss it and forward each event to uiHelper.
 */
package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;

import java.util.Arrays;

public class Start extends Activity{

	// Controls
	private Button go_login,go_register,back_login,back_register;
	/**
	 * The child indexes used across the class must match the child order in start_layout: 0 is the
	 * landing page, 1 and 2 are the forms, and 3 is the Facebook form. onBackPressed always
	 * returns to 0.
	 */
	private ViewFlipper vf;
	private LoginButton authButton;
	private UiLifecycleHelper  uiHelper;
	private TextView loginProblems;

	/**
	 * Shared by Login, onSessionStateChange and the Facebook form tasks. Each onPreExecute
	 * overwrites the field and each onPostExecute dismisses whatever dialog it holds at that
	 * moment, so two overlapping tasks both act on the most recent dialog.
	 */
	protected ProgressDialog loginProgress; 
	/**
	 * Acquired once in onCreate and released once in onDestroy, so the screen stays on (dimmed)
	 * for as long as this Activity instance exists.
	 */
	private android.os.PowerManager.WakeLock mWakeLock;

	// Facebook session
	Session session;

	/**
	 * Handed to UiLifecycleHelper in onCreate, so it runs on every session state change. The
	 * change is forwarded to onSessionStateChange only while Utility.isOnline is true; an offline
	 * change shows a toast and is not retried later.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if(Utility.isOnline(Start.this))
				onSessionStateChange(session, state, exception);
			else
				Toast.makeText(Start.this,"Network Error: Internet non abilitato.", Toast.LENGTH_LONG).show();
		}
	};

	private boolean loggingOnFB = false;

	@Override
	@SuppressLint("Wakelock")
	protected void onCreate(Bundle savedInstanceState) {
		// The order of the steps below matters: the wake lock is taken first, auto-login is
		// started before setContentView, and the Facebook helper has to exist before the active
		// session is inspected.
		super.onCreate(savedInstanceState);

		// Rende attivo lo schermo durante l'esecuzione.
		final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag"); 
		mWakeLock.acquire();

		getSharedPreferences("com.jalsarex.app.utils", Context.MODE_PRIVATE);
		// LOGIN_USERNAME and LOGIN_PASSWORD are written only by Login after a "1000" result. Both
		// keys must be present, so the "NULL" defaults are never returned here.
		SharedPreferences settings = getSharedPreferences("com.jalsarex.app", Context.MODE_PRIVATE);
		// Login automatico con le credenziali salvate
		if(settings.contains("LOGIN_USERNAME") && settings.contains("LOGIN_PASSWORD")){
			// Login repeats the connectivity and non-empty checks itself. If the stored pair still
			// yields "1000", the user goes straight to Home and this Activity finishes.
			Login(settings.getString("LOGIN_USERNAME", "NULL"), settings.getString("LOGIN_PASSWORD", "NULL"));
		}

		setContentView(R.layout.start_layout);

		// permitAll removes every StrictMode thread check on API levels above Gingerbread, so disk
		// or network work on the main thread is not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// The helper receives the status callback, and the lifecycle overrides below feed it
		// onResume, onPause, onDestroy, onSaveInstanceState and onActivityResult.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		vf = (ViewFlipper) findViewById(R.id.startFlipper);
		go_login = (Button) findViewById(R.id.startLogin);
		go_register = (Button) findViewById(R.id.startRegister);
		back_login = (Button) findViewById(R.id.startLoginBack);
		back_register = (Button) findViewById(R.id.startRegisterBack);
		authButton = (LoginButton) findViewById(R.id.authButton);
		// These read permissions are requested when the LoginButton opens a Facebook session.
		authButton.setReadPermissions(Arrays.asList("email", "user_location"));

		loginProblems = (TextView) findViewById(R.id.loginProblems);
		// Tapping the login-problems text opens a fixed web page in whichever app handles
		// ACTION_VIEW for that address.
		loginProblems.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.gamehost.example/hsgweb/problemi_login.asp");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});


		session = Session.getActiveSession();

  
	    // A session that is already opened or closed is handled immediately here instead of
	    // waiting for the callback. A session in any other state, such as one still opening, is
	    // left for the callback to report.
	    if (session != null && (session.isOpened() || session.isClosed()) ) {
	    	if(Utility.isOnline(this))
	    		onSessionStateChange(session, session.getState(), null);
	    	else
	    		Toast.makeText(Start.this,"Network Error: Internet non abilitato.", Toast.LENGTH_LONG).show();
	    }
		
		go_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vf.setInAnimation(Start.this, R.anim.slide_in_right);
				vf.setOutAnimation(Start.this, R.anim.slide_out_left);
				// The animations on this listener and the others below make the flipper slide in
				// opposite directions for the login form (1) and the register form (2), and the
				// back buttons reverse the slide.
				vf.setDisplayedChild(1);
			}
		});

		go_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vf.setInAnimation(Start.this, R.anim.slide_in_left);
				vf.setOutAnimation(Start.this, R.anim.slide_out_right);
				vf.setDisplayedChild(2);

			}
		});

		back_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vf.setInAnimation(Start.this, R.anim.slide_in_left);
				vf.setOutAnimation(Start.this, R.anim.slide_out_right);
				vf.setDisplayedChild(0);
			}
		});

		back_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vf.setInAnimation(Start.this, R.anim.slide_in_right);
				vf.setOutAnimation(Start.this, R.anim.slide_out_left);
				vf.showNext();
				vf.setDisplayedChild(0);
			}
		});

		// The field values are read when the button is clicked, not when the listener is created,
		// so they reflect what the user has typed.
		Button loginBtn = (Button) findViewById(R.id.startLoginButton);
		loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = ((EditText)Start.this.findViewById(R.id.startLoginEmail)).getText().toString();
				String password = ((EditText)Start.this.findViewById(R.id.startLoginPassword)).getText().toString();
				Login(username,password);
			}
		});

		Button registerBtn = (Button) findViewById(R.id.startRegisterButton);
		registerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The checks run in order: connectivity first, then username, password and email.
				// The first failing check shows its toast, and no request is sent.
				if(Utility.isOnline(Start.this)) {
					final String username = ((EditText)Start.this.findViewById(R.id.startRegisterUsername)).getText().toString();
					final String password = ((EditText)Start.this.findViewById(R.id.startRegisterPassword)).getText().toString();
					final String email = ((EditText)Start.this.findViewById(R.id.startRegisterMail)).getText().toString();

					if(username.isEmpty()) {
						Toast toast = Toast.makeText(Start.this, "Devi inserire un username.", Toast.LENGTH_LONG);
						toast.show();
					} else if(password.isEmpty()) {
						Toast toast = Toast.makeText(Start.this, "Devi inserire una password.", Toast.LENGTH_LONG);
						toast.show();
					} else if(email.isEmpty()) {
						Toast toast = Toast.makeText(Start.this, "Devi inserire un e-mail.", Toast.LENGTH_LONG);
						toast.show();
					} else {
						// The registration dialog lives only in this task's own registerProgress,
						// not in loginProgress, so onPause and onDestroy do not dismiss it.
						new AsyncTask<Void, Void, String>() {
							ProgressDialog registerProgress;
							@Override
							protected String doInBackground(Void... arg0) {
								return HttpRequest.RegisterTask(username,password,email,Start.this);
							}

							@Override
							protected void onPostExecute(String result) {
								registerProgress.dismiss();
								// On "1010" a second LoginTask runs at once with the same username
								// and password. Only a "1000" from it opens Home; any other result
								// is ignored, no progress dialog is shown, and the credentials are
								// not saved to preferences the way Login saves them.
								if(result.equals("1010")) {
									new AsyncTask<Void, Void, String>() {
										@Override
										protected String doInBackground(Void... arg0) {
											return HttpRequest.LoginTask(username,password,Start.this);
										}

										@Override
										protected void onPostExecute(String loginResult) {
											if(loginResult.equals("1000")) {
												Intent intent = new Intent(Start.this,Home.class);
												startActivity(intent);
												finish();
											}
										}
									}.execute();
								} else if(result.equals("1012")) { // RES_SUCCESS_EMAIL_CONFIRMATION
									// When the user presses Ok, the entered email and password are
									// copied into the login fields and showPrevious moves from
									// child 2 to child 1, so the user can log in without retyping.
									AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
									builder.setMessage("Benvenuto. Ti abbiamo inviato una e-mail di conferma.")
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();

											((EditText)Start.this.findViewById(R.id.startLoginEmail)).setText(email);
											((EditText)Start.this.findViewById(R.id.startLoginPassword)).setText(password);
											vf.setInAnimation(Start.this, R.anim.slide_in_right);
											vf.setOutAnimation(Start.this, R.anim.slide_out_left);
											vf.showPrevious();
										}
									}).setTitle("Registrazione effettuata");
									AlertDialog alert = builder.create();
									alert.show();
								} else if(result.equals("1005")) {
									Toast.makeText(Start.this, "Errore registrazione: Il nome utente indicato \u043f\u0457\u0405 gi\u043f\u0457\u0405 utilizzato.", Toast.LENGTH_LONG).show();
								} else if(result.equals("1008")) {
									Toast.makeText(Start.this, "Errore registrazione: L'e-mail indicata \u043f\u0457\u0405 gi\u043f\u0457\u0405 usata.", Toast.LENGTH_LONG).show();
								} else if(result.equals("1007")) {
									Toast.makeText(Start.this, "Errore registrazione: E-Mail non valida.", Toast.LENGTH_LONG).show();
								} else if(result.equals("1009")) {
									Toast.makeText(Start.this, "Errore registrazione: Errore server.", Toast.LENGTH_LONG).show();
								} else if(result.equals("1003") || result.equals("1004") || result.equals("1006")) {
									Toast.makeText(Start.this, "Errore registrazione: Dati mancanti.", Toast.LENGTH_LONG).show();
								}
							}

							@Override
							protected void onPreExecute() {
								registerProgress = ProgressDialog.show(Start.this, "", "Registrando...", true);
							}
						}.execute();
					}
				} else
					Toast.makeText(Start.this,"Network Error: Internet non abilitato.", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The same method serves the login button and the auto-login in onCreate. On "1000" it saves
	 * the pair to the "com.jalsarex.app" preferences (so the next onCreate logs in automatically),
	 * stores it through Utility.setUserData, opens Home and finishes. Every other code gets a
	 * message, and unknown codes get the generic one.
	 */
	private void Login(String email, String password){

		if(Utility.isOnline(Start.this)) {

			// The parameters are copied into final locals so that the anonymous AsyncTask can
			// capture them.
			final String email1 = email;
			final String password1 = password;
			if(email1.isEmpty()) {
				Toast toast = Toast.makeText(Start.this, "Devi inserire l'e-mail.", Toast.LENGTH_LONG);
				toast.show();
			} else if(password1.isEmpty()) {
				Toast toast = Toast.makeText(Start.this, "Devi inserire la password.", Toast.LENGTH_LONG);
				toast.show();
			} else {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... arg0) {
						return HttpRequest.LoginTask(email1,password1,Start.this);
					}

					@Override
					protected void onPostExecute(String result) {
						loginProgress.dismiss();
						if(result != null) Log.d("LOGIN_TASK", result);
						if(result.equals("1000")) {
							SharedPreferences settings = getSharedPreferences("com.jalsarex.app",Context.MODE_PRIVATE);
							// commit() writes synchronously, so both keys are stored before
							// finish() runs.
							settings.edit().putString("LOGIN_USERNAME", email1).putString("LOGIN_PASSWORD", password1).commit();

							Intent intent = new Intent(Start.this,Home.class);
							startActivity(intent);
							Utility.setUserData(Start.this, "USER_EMAIL", email1);
							Utility.setUserData(Start.this, "USER_PASSWORD", password1);
							finish();
						} else if(result.equals("1001")) {
							Toast.makeText(Start.this, "Errore login: E-mail inesistente.", Toast.LENGTH_LONG).show();
						} else if(result.equals("1002")) {
							Toast.makeText(Start.this, "Errore login: Password errata.", Toast.LENGTH_LONG).show();
						} else if(result.equals("1007")) {
							Toast.makeText(Start.this, "Errore login: E-Mail non valida.", Toast.LENGTH_LONG).show();
						} else if(result.equals("1011")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
							builder.setMessage("Il tuo account \u0413\u0401 in attesa di essere verificato. Ti abbiamo inviato una e-mail di conferma.")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}

							}).setTitle("Registrazione effettuata");
							AlertDialog alert = builder.create();
							alert.show();
						}else if(result.equals("1023")){// SYSTEM_LOCK
							Toast.makeText(Start.this, "Errore login: Non puoi accedere.", Toast.LENGTH_LONG).show();
						}  else {
							Toast.makeText(Start.this, "Errore login: Generico.", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					protected void onPreExecute() {
						// Assigning the shared field here is what allows onPostExecute, onPause
						// and onDestroy to dismiss this dialog.
						loginProgress = ProgressDialog.show(Start.this, "", "Entrando...", true);
					}
				}.execute();
			}
		} else
			Toast.makeText(Start.this,"Network Error: Internet non abilitato.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		// The dialog is dismissed before the Activity leaves the foreground so that it is not left
		// attached to a window that is going away.
		if(loginProgress != null && loginProgress.isShowing())
			loginProgress.dismiss();
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		if(loginProgress != null && loginProgress.isShowing())
			loginProgress.dismiss();
		// This release matches the single acquire in onCreate.
		mWakeLock.release();
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result from the Facebook login UI is delivered both to the active session and to the
		// helper, so the session can finish opening and the status callback can fire.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back closes the Activity only on the landing page. On any form, including the Facebook
		// form at child 3, it slides back to child 0.
		if(vf.getDisplayedChild() == 0) {
			super.onBackPressed();
		} else {
			vf.setInAnimation(Start.this, R.anim.slide_in_right);
			vf.setOutAnimation(Start.this, R.anim.slide_out_left);
			vf.setDisplayedChild(0);
		}
	}

	/**
	 * When the session is open, the access token is stored under "fbtoken" and the server Facebook
	 * login runs. A closed session is only logged, and other states do nothing. Each server code
	 * has its own branch: "1000" opens Home, "1011" and "1013" show dialogs, "1012" offers to
	 * register or associate, and "1022"/"1023" show toasts. Any other code shows nothing.
	 */
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			Log.i("Facebook", "Logged in...");
			Utility.setUserData(this, "fbtoken", session.getAccessToken());
			new AsyncTask<Void, Void, String>() {
				protected void onPreExecute() {
					loginProgress = ProgressDialog.show(Start.this, "", "Entrando...", true);
				}

				@Override
				protected String doInBackground(Void... params) {
					return HttpRequest.FBLogin(Start.this,session);
				}
				protected void onPostExecute(String result) {

					loginProgress.dismiss();

					Log.d("FB_LOGINAUS", result);
					if(result.equals("1000")){
						Intent intent = new Intent(Start.this, Home.class);
						startActivity(intent);
						finish();
					}else if(result.equals("1011")){
						AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
						builder.setMessage("Il tuo account \u00e8 in attesa di essere verificato. Ti abbiamo inviato una e-mail di conferma.")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setTitle("Conferma E-mail");
						AlertDialog alert = builder.create();
						alert.show();
					}else if(result.equals("1012")){
						// With "1012" the user picks between creating a new account and linking an
						// existing one, and both choices use child 3.
						showFbLoginSuggest();
					}else if(result.equals("1013")){
						// Chiedo di aggiungere la mail
						AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
						
						// Choosing "Inserisci" reuses child 3 with the username and password
						// fields hidden, so only the email is sent.
						builder.setMessage("Non \u00e8 presente una mail associata con Facebook! ")
						.setPositiveButton("Inserisci", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								vf.setDisplayedChild(3);
								final EditText emailEdit = (EditText)findViewById(R.id.startFBMail);
								EditText usernameEdit = (EditText)findViewById(R.id.startFBUsername);
								EditText pwdEdit = (EditText)findViewById(R.id.startFBPassword);
								final Button actionButton = (Button)findViewById(R.id.startFBButton);
								Button backButton = (Button)findViewById(R.id.startFBBack);
								
								// The email is prefilled from the FBLogin_email user data, which
								// the user can then edit.
								emailEdit.setText(Utility.getUserData(Start.this, "FBLogin_email"));
								pwdEdit.setVisibility(View.GONE);
								usernameEdit.setVisibility(View.GONE);
								actionButton.setText("Imposta E-mail");
						
								// Unlike the back button in showFbLoginSuggest, this one returns
								// to child 0 without reopening any dialog.
								backButton.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										vf.setDisplayedChild(0);
									}
								});
						
								// The listener is set again every time the dialog button is
								// pressed. Because setOnClickListener replaces the previous
								// listener, only the latest one runs.
								actionButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										new AsyncTask<Void, Void, String>() {
											@Override
											protected String doInBackground(Void... arg0) {
												// The request sends the typed email together with
												// the stored FBLogin_email and FBLogin_ID values.
												return HttpRequest.SetFBEmail(emailEdit.getText().toString(), Utility.getUserData(Start.this, "FBLogin_email"), Utility.getUserData(Start.this, "FBLogin_ID"), Start.this);
											}
						
											protected void onPostExecute(String result) {
												loginProgress.dismiss();
												if(result != null) Log.d("SET_FBMAIL", result);
												if(result.equals("1000")) {
													// On success, Start is relaunched and this instance
													// finishes. If the active session is still open, the
													// new onCreate reaches onSessionStateChange through
													// the opened-session check and repeats the server
													// Facebook login.
													Intent intent = new Intent(Start.this,Start.class);
													startActivity(intent);
													finish();
												} else if(result.equals("1006")) {
													Toast.makeText(Start.this, "Errore login: Campo email vuoto.", Toast.LENGTH_LONG).show();
												} else if(result.equals("1007")) {
													Toast.makeText(Start.this, "Errore login: E-Mail non valida.", Toast.LENGTH_LONG).show();
												} else if(result.equals("1008")) {
													Toast.makeText(Start.this, "Errore login: E-Mail gi\u0413\u00a0 utilizzata.", Toast.LENGTH_LONG).show();
												} else if(result.equals("1010")) {
													AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
													builder.setMessage("Il tuo account \u0413\u0401 in attesa di essere verificato. Ti abbiamo inviato una e-mail di conferma.")
													.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.dismiss();
														}
													}).setTitle("Registrazione effettuata");
													AlertDialog alert = builder.create();
													alert.show();	
												}else if(result.equals("1023")){// SYSTEM_LOCK
													Toast.makeText(Start.this, "Errore login: Non puoi accedere.", Toast.LENGTH_LONG).show();
												}else {
													Toast.makeText(Start.this, "Errore login: Generico.", Toast.LENGTH_LONG).show();
												}
											}
						
											@Override
											protected void onPreExecute() {
												loginProgress = ProgressDialog.show(Start.this, "", "Salvo i dati...", true);
											}
										}.execute();
									}
								});
							}
						}).setTitle("E-Mail mancante");
						AlertDialog alert = builder.create();
						alert.show();
					}else if(result.equals("1022")){
						Toast.makeText(Start.this, "Errore: ID Facebook vuoto.", Toast.LENGTH_LONG).show();
					}
					else if(result.equals("1023")){
						Toast.makeText(Start.this, "Errore: Non sei abilitato a giocare.", Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		} else if (state.isClosed()) {
			Log.i("Facebook", "Logged out...");
		}
	}

	/**
	 * Both choices turn child 3 into their own form and rebind its action and back buttons. Each
	 * choice sets the visibility only of the fields it names, so any other field keeps the state
	 * left by the last flow that used child 3. From either form, the back button returns to child
	 * 0 and calls this method again, so the user can switch choices.
	 */
	private void showFbLoginSuggest() {
		new AlertDialog.Builder(this).setMessage("Nessun account trovato. Puoi crearne uno nuovo o associarlo ad uno esistente.")
		.setPositiveButton("Nuovo Account", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				vf.setDisplayedChild(3);
				final EditText emailEdit = (EditText)findViewById(R.id.startFBMail);
				final EditText usernameEdit = (EditText)findViewById(R.id.startFBUsername);
				final View disable_view = (View) findViewById(R.id.disable_view);
				final EditText pwdEdit = (EditText)findViewById(R.id.startFBPassword);
				Button actionButton = (Button)findViewById(R.id.startFBButton);
				Button backButton = (Button)findViewById(R.id.startFBBack);

				// The new-account form shows the username field and disable_view, and prefills the
				// email from FBLogin_email.
				usernameEdit.setVisibility(View.VISIBLE);
				disable_view.setVisibility(View.VISIBLE);
				emailEdit.setText(Utility.getUserData(Start.this, "FBLogin_email"));
				
				backButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vf.setDisplayedChild(0);
						showFbLoginSuggest();
					}
				});

				actionButton.setText("Registrati");
				actionButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if(Utility.isOnline(Start.this)) {

							new AsyncTask<Void, Void, String>() {

								@Override
								protected String doInBackground(Void... arg0) {
									Log.e("****", usernameEdit.getText().toString() + "; "+emailEdit.getText().toString()+"; "+Utility.getUserData(Start.this, "FBLogin_email") + "; "+Utility.getUserData(Start.this, "FBLogin_ID")+ "; ");
									// The request sends the typed username, password and email
									// along with the stored FBLogin_email and FBLogin_ID.
									return HttpRequest.FBNewRegister(usernameEdit.getText().toString(), pwdEdit.getText().toString(), emailEdit.getText().toString(), Utility.getUserData(Start.this, "FBLogin_email"), Utility.getUserData(Start.this, "FBLogin_ID"), Start.this);
								}

								protected void onPostExecute(String result) {
									loginProgress.dismiss();
									Log.e("*****", "result = "+result);
									if(result.equals("1000")) {
										// As in the email-setting flow, success relaunches Start
										// so that the open session is run through the server
										// Facebook login again.
										Intent intent = new Intent(Start.this,Start.class);
										startActivity(intent);
										finish();
									}else if(result.equals("1003")) {
										Toast.makeText(Start.this, "Errore login: Campo username vuoto.", Toast.LENGTH_LONG).show();
									} else if(result.equals("1004")) {
										Toast.makeText(Start.this, "Errore login: Campo password vuoto.", Toast.LENGTH_LONG).show();
									} else if(result.equals("1005")) {
										Toast.makeText(Start.this, "Errore login: Username gi\u00e0 utilizzato.", Toast.LENGTH_LONG).show();
									} else if(result.equals("1006")) {
										Toast.makeText(Start.this, "Errore login: Campo email vuoto.", Toast.LENGTH_LONG).show();
									} else if(result.equals("1007")) {
										Toast.makeText(Start.this, "Errore login: E-Mail non valida.", Toast.LENGTH_LONG).show();
									} else if(result.equals("1008")) {
										Toast.makeText(Start.this, "Errore login: E-Mail gi\u0413\u00a0 utilizzata.", Toast.LENGTH_LONG).show();
									} else if(result.equals("1010")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
										builder.setMessage("Il tuo account \u0413\u0401 in attesa di essere verificato. Ti abbiamo inviato una e-mail di conferma.")
										.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										}).setTitle("Registrazione effettuata");
										AlertDialog alert = builder.create();
										alert.show();	
									}
									else if(result.equals("1023")){// SYSTEM_LOCK
										Toast.makeText(Start.this, "Errore login: Non puoi accedere.", Toast.LENGTH_LONG).show();
									}
									else {
										Toast.makeText(Start.this, "Errore login: Generico.", Toast.LENGTH_LONG).show();
									}
								}

								@Override
								protected void onPreExecute() {
									loginProgress = ProgressDialog.show(Start.this, "", "Salvo i dati...", true);
								}

							}.execute();
						} else {
							Toast.makeText(Start.this, "Please Check Network Connection!", Toast.LENGTH_SHORT).show();	
						}
					}	
				});
			}
		})
		.setNegativeButton("Associa",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				vf.setDisplayedChild(3);
				final EditText emailEdit = (EditText)findViewById(R.id.startFBMail);
				final EditText usernameEdit = (EditText)findViewById(R.id.startFBUsername);
				final View disable_view = (View) findViewById(R.id.disable_view);
				final EditText pwdEdit = (EditText)findViewById(R.id.startFBPassword);
				final Button actionButton = (Button)findViewById(R.id.startFBButton);
				Button backButton = (Button)findViewById(R.id.startFBBack);

				emailEdit.setText(Utility.getUserData(Start.this, "FBLogin_email"));
				// The associate form hides the username field and disable_view. The user supplies
				// the password and email of the existing account.
				usernameEdit.setVisibility(View.GONE);
				disable_view.setVisibility(View.GONE);

				backButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vf.setDisplayedChild(0);
						showFbLoginSuggest();
					}
				});
				
				actionButton.setText("Associa");
				actionButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Utility.isOnline(Start.this)) {
							new AsyncTask<Void, Void, String>() {

								@Override
								protected String doInBackground(Void... arg0) {
									// The request sends the password and typed email of the
									// existing account together with the stored Facebook email and
									// ID, so the server can link the two.
									return HttpRequest.FBAssociation(pwdEdit.getText().toString(), emailEdit.getText().toString(), Utility.getUserData(Start.this, "FBLogin_email"), Utility.getUserData(Start.this, "FBLogin_ID"), Start.this);
								}

								protected void onPostExecute(String result) {
									loginProgress.dismiss();
									if(result.equals("1000")) {
										// Success relaunches Start in the same way as the other
										// Facebook forms.
										Intent intent = new Intent(Start.this,Start.class);
										startActivity(intent);
										finish();
									}else if(result.equals("1001")){
										Toast.makeText(Start.this, "Errore login: email inesistente.", Toast.LENGTH_LONG).show();	
									}else if(result.equals("1002")){
										Toast.makeText(Start.this, "Errore login: password errata.", Toast.LENGTH_LONG).show();	
									}else if(result.equals("1003")){
										Toast.makeText(Start.this, "Errore login: Campo email vuoto.", Toast.LENGTH_LONG).show();
									}else if(result.equals("1004")){
										Toast.makeText(Start.this, "Errore login: Campo password vuoto.", Toast.LENGTH_LONG).show();
									} else if(result.equals("1007")) {
										Toast.makeText(Start.this, "Errore login: E-Mail non valida.", Toast.LENGTH_LONG).show();
									} else if(result.equals("1008")) {
										Toast.makeText(Start.this, "Errore login: E-Mail gi\u0413\u00a0 utilizzata.", Toast.LENGTH_LONG).show();
									} else if(result.equals("1011")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
										builder.setMessage("La tua e-mail \u0413\u0401 in attesa di essere verificata. Ti abbiamo inviato una e-mail di conferma.")
										.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										}).setTitle("Associazione effettuata");
										AlertDialog alert = builder.create();
										alert.show();	
									}else if(result.equals("1023")){// SYSTEM_LOCK
										Toast.makeText(Start.this, "Errore login: Non puoi accedere.", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(Start.this, "Errore login: Generico.", Toast.LENGTH_LONG).show();
									}

								}

								@Override
								protected void onPreExecute() {
									// This assigns the shared loginProgress, which onPostExecute
									// dismisses when the association request returns.
									loginProgress = ProgressDialog.show(Start.this, "", "Salvo i dati...", true);
								}    				
							}.execute();
						} else {
							Toast.makeText(Start.this, "Please Check Network Connection!", Toast.LENGTH_SHORT).show();	
						}
					}	
				});
			}

		}).setTitle("Registrazione").show();	
	}
}
