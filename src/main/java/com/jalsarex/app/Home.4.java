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
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gcm.GCMRegistrar;
import com.melritor.app.list.ChatAdapter;
import com.melritor.app.list.ChatItem;
import com.melritor.app.list.ChatViewAdapter;
import com.melritor.app.list.ChatViewItem;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import java.util.ArrayList;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class Home extends Activity {

	Context context;

	SharedPreferences optionPrefs;

	
	Button playButton, rankingButton, optionsButton,
			achiviementsButton, extraButton;

	LinearLayout viewContainer;

	String user_id = "";
	private String fbFriendsIds = "";

	protected ProgressDialog downloadMatches;

	AsyncTask<Void, Void, Void> mRegisterTask;

	private int vcMenuTopOut;


	/**
	 * Opens a Facebook request dialog addressed to the given id, using the currently active
	 * session.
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
		// The progress dialog is cancelled on pause so it is not left showing over a paused
		// activity.
		if (downloadMatches != null && downloadMatches.isShowing())
			downloadMatches.cancel();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mRegisterTask != null && downloadMatches != null
				&& downloadMatches.isShowing())
			downloadMatches.cancel();
		if (mRegisterTask != null)
			mRegisterTask.cancel(true);
		// unregisterReceiver throws if the receiver is not registered. The exception is swallowed
		// so super.onDestroy always runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private boolean chatOpened = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Matches and lists are refreshed on every resume unless blockApp() returns true.
		if (!blockApp())
			new RefreshMatchesAndLists().execute();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed() {
		// If a window is open in viewContainer, Back closes it. Otherwise an exit confirmation is
		// shown.
		if (viewContainer.getChildCount() > 0) {
			closeWindow();
		} else {

			final Dialog commentDialog = new Dialog(this, R.style.DialogTheme);
			// Not cancelable, so only the two buttons can close the exit dialog.
			commentDialog.setCancelable(false);
			commentDialog.setContentView(R.layout.exit_layout);

			Button okBtn = (Button) commentDialog.findViewById(R.id.ok);
			Button cancelBtn = (Button) commentDialog.findViewById(R.id.cancel);


			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {					
					// Calls Activity's default Back handling and finishes the activity. Calling
					// this class's override instead would show the dialog again.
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

		// For a Facebook login, the session must close before prefs are cleared and Start is
		// opened. If no active session exists, nothing is cleared and the user stays here.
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
					// User data is reset after Start is launched and before this activity
					// finishes.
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
	
	
	

	
	private ArrayList<ChatViewItem> chatMessages;
	private LinearLayout menuContainer;
	private ArrayList<ArrayList<Map<String, String>>> conversations;
	private ListView messages;

	/**
	 * Clears the container, then slides all five menu buttons to vcMenuTopOut over 200 ms. Only
	 * when the animation ends is the chat layout inflated and loaded.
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

				// The buttons are disabled as well as moved, so they cannot be tapped while the
				// chat window covers the menu.
				playButton.setEnabled(false);
				optionsButton.setEnabled(false);
				achiviementsButton.setEnabled(false);
				extraButton.setEnabled(false);
				rankingButton.setEnabled(false);

				View.inflate(Home.this, R.layout.chat_layout,
						viewContainer);
				// The close button is looked up on the whole activity and is found in the layout
				// just inflated into viewContainer.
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

						// This runs off the UI thread. conversations is a field, so onPostExecute
						// and the click handlers later read the list stored here.
						conversations = HttpRequest
								.GetChats(user_id, Home.this);
						Log.v("CHAT_RESULT", conversations.toString());
						ArrayList<ChatItem> items = new ArrayList<ChatItem>();
						if (conversations.size() > 0) {
							for (int i = 0; i < conversations.size(); i++) {

								Map<String, String> chat_data = conversations
										.get(i).get(0);
								ChatItem temp_item;

								// A "you_fb" value of the literal text "null" means there is no
								// Facebook id, so a male or female drawable is chosen from
								// "you_sex". Otherwise the avatar is the 200x200 Graph API picture
								// for that id.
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

								temp_item.setID(chat_data.get("you"));
								items.add(temp_item);
							}
						} else {
							// Type 1 with a null image marks the placeholder row shown when the
							// server returns no conversations.
							ChatItem temp_item = new ChatItem(
									1, null,
									"Nessuna conversazione", "", "");
							items.add(temp_item);
						}

						return items;
					}

					@Override
					protected void onPostExecute(ArrayList<ChatItem> items) {

						// chatLoading is created in onPreExecute, which runs on the UI thread
						// before doInBackground, so it is set by the time it is dismissed here.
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
										scChat.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {

												// Closing the contacts view returns to the
												// conversation list, which is fetched again from the
												// server.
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
																		.size() > 0) {
																	boolean found = false;
																	// The loop does not stop at the first match, so
																	// every conversation whose "you" matches the contact
																	// is opened.
																	for (int i = 0; i < conversations
																			.size(); i++) {
																		String targetID = conversations
																				.get(i)
																				.get(0)
																				.get("you");
																		// pos indexes result because the contacts list was
																		// built one row per result entry, in the same order.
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

																	// Guards against the "Nessun contatto" placeholder
																	// row, which has no entry in result.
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

						// Click handlers are attached only when real conversations exist. With
						// none, the list holds a single placeholder row, and pos would index past
						// conversations.
						if (conversations.size() > 0) {
							convList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(
										AdapterView<?> list, View v,
										final int pos, long id) {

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


													// The conversation row is removed from the list in
													// onPreExecute, before the server is asked to delete
													// it, so the list updates right away.
													new AsyncTask<Void, Void, String>() {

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
															// shows an error toast and rebinds the list from
															// items.
															if (!result
																	.equals("1010")) {
																Toast.makeText(
																		Home.this,
																		"Error: Riprova.",
																		Toast.LENGTH_LONG)
																		.show();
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
															// rebuilds its adapter from.
															ArrayList<ChatItem> temp_items = items;
															temp_items
																	.remove(pos);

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

									// Returning false leaves the long press unconsumed, so the
									// item click listener below may also fire and open the chat.
									return false;
								}
							});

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

	private String currentChatID;

	void openChat(final int pos) {
		viewContainer.removeAllViews();
		View.inflate(Home.this, R.layout.chat_view, viewContainer);
		Button scChat = (Button) findViewById(R.id.homeInflateClose);
		scChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cleared before leaving, so the flag is true only while a single chat is shown.
				chatOpened=false;
				closeWindow();
				goToChat();
			}
		});
		
		
		chatOpened = true;
		final String meID = conversations.get(pos).get(0).get("me");
		final String youID = conversations.get(pos).get(0).get("you");
		// Records which participant the open chat belongs to.
		currentChatID = youID;
		Map<String, String> chat_data = conversations.get(pos).get(0);

		TextView title;
		title = ((TextView) viewContainer.findViewById(R.id.chatName));
		messages = ((ListView) viewContainer.findViewById(R.id.messageList));

		title.setText(chat_data.get("you_username"));

		chatMessages = new ArrayList<ChatViewItem>();
		// Messages are loaded only when the header's code is "1010". Otherwise no adapter is set
		// and the message list stays empty.
		if (chat_data.get("code").equals("1010")) {
			// Entry 0 holds the conversation header, messages start at 1
			for (int i = 1; i < conversations.get(pos).size(); i++) {
				String text = conversations.get(pos).get(i).get("text");
				int i1;
				// A "who" value of "io" marks the user's own message (type 1). Any other value is
				// the other participant (type 0).
				if ((conversations.get(pos).get(i).get("who").equals("io"))) {
					i1 = 1;
				} else {
					i1 = 0;
				}
				ChatViewItem item = new ChatViewItem(i1, null, text);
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

								// Deleting a single message is local only. It is removed from
								// chatMessages and no request is made.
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

				// The text is only trimmed. An empty or whitespace-only entry is still added and
				// sent as an empty string.
				final String chatText = messText.getText().toString().trim();
				messText.setText("");

				// Type 1 marks the user's own message, the same as history entries whose "who" is
				// "io". The item is shown before the server confirms it.
				ChatViewItem item = new ChatViewItem(1, null, chatText);
				chatMessages.add(item);

				final ChatViewAdapter adapter = new ChatViewAdapter(Home.this,
						R.layout.chat_item_base, chatMessages);
				messages.setAdapter(adapter);

				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... arg0) {
						// The request uses the context field rather than Home.this.
						return HttpRequest.ChatSendMess(meID, youID, chatText,
								context);
					}

					@Override
					protected void onPostExecute(String result) {

						// Roll back the optimistic message if sending failed
						if (!result.equals("1000")) {
							Toast.makeText(Home.this, "Error: Riprova.",
									Toast.LENGTH_LONG).show();
							// This assumes the message added on click is still the last entry in
							// chatMessages when the reply arrives.
							chatMessages.remove(chatMessages.size() - 1);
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
}
