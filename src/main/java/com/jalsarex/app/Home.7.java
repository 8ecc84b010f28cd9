package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melritor.app.list.ExtraAdapter;
import com.melritor.app.list.ExtraItem;
import com.melritor.app.list.RankingAdapter;
import com.melritor.app.list.RankingItem;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.ServerUtilities;
import com.jalsarex.app.utils.Utility;
import java.util.ArrayList;
import java.util.Map;

/**
 * Home screen. It hosts the ranking list (region, school or friends), the two-level extras list,
 * the match refresh and push registration.
 */
@SuppressLint("DefaultLocale")
public class Home extends Activity {

	Context context;
	protected ProgressDialog downloadMatches;
	private boolean refreshingMatches = false;
	private ArrayList<ArrayList<Map<String, String>>> temp_matches;

	/* COMPONENTI RANKING LIST */
	private boolean filterDataNull;
	private ListView rankList;
	private LinearLayout tryAgainC;
	private Button tryAgainButton;

	/**
	 * These four filter ids are passed unchanged to every ranking request.
	 */
	private String rankFilterSchoolID;
	private String rankFilterCommonID;
	private String rankFilterProvinceID;
	private String rankFilterRegionID;

	private TextView rankHeader;
	/* - - - - - - - - - - - - */

	// EXTRA
	private ListView mExtraList;


	// PUSH NOTIFICATION //
	GoogleCloudMessaging gcm;
	String user_id = "";

	AsyncTask<Void, Void, Void> mRegisterTask;
	String regId = "";



	/**
	 * Loads the region ranking. Apart from the type code and key passed to GetRanking and the
	 * header text, it matches RankingSchoolTask.
	 */
	class RankingRegionTask extends AsyncTask<Void, Void, String> {

		ArrayList<Map<String, String>> regionList;
		private ArrayList<RankingItem> rRegioItems;
		private ProgressDialog rankProgress;


		@Override
		protected String doInBackground(Void... arg0) {
			// A null result means the request failed. An empty list means no rows and shows a
			// placeholder instead.
			regionList = HttpRequest.GetRanking(user_id, rankFilterSchoolID,
					rankFilterCommonID, rankFilterProvinceID,
					rankFilterRegionID, null, 5,
					"rank6", Home.this);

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

					// Marks the single placeholder row so onPostExecute attaches no challenge
					// listener to it. filterDataNull is shared by all ranking tasks and is reset
					// in onPreExecute, which always runs before this.
					filterDataNull = true;
				} else {

					for (int i = 0 ; i < regionList.size(); i++) {

						RankingItem temp_item;
						// The server sends the text "null" when a user has no fb_id. That row
						// shows a bundled avatar: male for sex "m", female for any other value.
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
							// Any other fb_id becomes a profile-picture URL requested at 200x200.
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

			// The header uses the stored region name, or a generic label when none is stored.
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
							// Only the two buttons can close the dialog.
							commentDialog.setCancelable(false);
							commentDialog
									.setContentView(R.layout.send_challenge_layout);
							Button okBtn = (Button) commentDialog
									.findViewById(R.id.ok);
							Button cancelBtn = (Button) commentDialog
									.findViewById(R.id.cancel);
							TextView text = (TextView) commentDialog
									.findViewById(R.id.text);

							// position indexes rRegioItems directly, because the adapter shows
							// exactly that list.
							text.setText("Vuoi sfidare "
									+ rRegioItems.get(position).getName() + "?");
							okBtn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									commentDialog.dismiss();

                                    // Challenge reads the target's id, fb_id and name from these
                                    // extras.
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
				// On failure the old rows are cleared and the retry area is shown. onPreExecute
				// hides it again on the next attempt.
				rankList.setAdapter(null);
				tryAgainC.setVisibility(View.VISIBLE);
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// An AsyncTask instance can run only once, so each retry creates a new
						// task.
						new RankingRegionTask().execute();
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "",
					"Caricamento classifica...", true);
		}

	}

	/**
	 * School ranking. Same flow as RankingRegionTask with its own type code and header.
	 */
	class RankingSchoolTask extends AsyncTask<Void, Void, String> {

		ArrayList<Map<String, String>> schoolList;
		private ArrayList<RankingItem> rSchoolItems;
		private ProgressDialog rankProgress;


		@Override
		protected String doInBackground(Void... arg0) {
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
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "",
					"Caricamento classifica...", true);

		}

	}

	/**
	 * Friends ranking. Its rows get no challenge dialog, even when data is present.
	 */
	class RankingFriendTask extends AsyncTask<Void, Void, String> {

		ArrayList<Map<String, String>> friendList;
		private ArrayList<RankingItem> rFriendItems;
		private ProgressDialog rankProgress;

		@Override
		protected String doInBackground(Void... arg0) {
			friendList = HttpRequest.GetRanking(user_id, rankFilterSchoolID,
					rankFilterCommonID, rankFilterProvinceID,
					rankFilterRegionID, null, 0,
					"rank1", Home.this);

			String result = "OK";

			// Allocated before the null check, so rFriendItems is never null in onPostExecute.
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
					// Unlike the region and school lists, a friend row without an fb_id key falls
					// to the URL branch.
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

			rankHeader.setText("Classifica: Preferiti");

			if (result.equals("OK")) {
				RankingAdapter adapter = new RankingAdapter(Home.this,
						R.layout.ranking_item_base, rFriendItems);
				rankList.setAdapter(adapter);

				if (!filterDataNull) {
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
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "",
					"Caricamento classifica...", true);

		}

	}

	/**
	 * Loads extras as groups of rows. The top level shows one entry per group, and tapping one
	 * replaces the list with that group's sub-rows, each opening a link.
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
			else if (extraList.isEmpty()) {
				ExtraItem temp_item;
				temp_item = new ExtraItem(1,
						"Nessun dato disponibile.");

				extraItems.add(temp_item);
			} else {

				for (int i = 0 ; i < extraList.size(); i++) {

					ExtraItem temp_item;
					// The top level reads only the header row of each group.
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

			if (result.equals("OK")) {
				ExtraAdapter adapter = new ExtraAdapter(Home.this,
						R.layout.extra_item_base, extraItems);
				mExtraList.setAdapter(adapter);

				mExtraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, final int position, long id) {

						// In the detail view the close button reloads the top-level extras instead
						// of closing the window. onPreExecute of that reload then rebinds it to
						// closeWindow().
						findViewById(R.id.homeInflateClose).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new ExtraTask().execute();
									}
								});

						// extraItems is replaced by the sub-rows, but position still indexes
						// extraList, which is left untouched.
						extraItems = new ArrayList<ExtraItem>();
						// Element 0 of each group is the group's own header row (image, title,
						// description, id), so sub-rows start at 1. A group of size 1 yields an
						// empty detail list.
						for (int i = 1; i < extraList.get(position).size(); i++) {
							ExtraItem temp_item;
							// Sub-rows reuse the group header's image.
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

										// The detail list skipped element 0, so clicked sub-row n
										// maps to group element n + 1. For example, tapping the
										// first sub-row (position_link 0) opens the link of
										// element 1.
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
			// Every run, including a reload from the detail view, puts the close button back to
			// closing the window.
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
			try {
				// The messaging instance is fetched once and reused by later registrations.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				regId = gcm.register("YOUR_GCM_SENDER_ID");
				Log.e("TOKEN", "registered");
			} catch (Exception e) {
				// Registration failure is only printed, and regId is left unchanged.
				System.out.println("Errore dati");
			}
			return null;
		}

		/**
		 * Sends regId to the server in a second background step. This also runs when registration
		 * threw, and then regId keeps its earlier value, initially empty.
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
					// Cleared on completion, so a non-null mRegisterTask means a server
					// registration is in flight.
					mRegisterTask = null;
				}
			};
			mRegisterTask.execute(null, null, null);
		}
	}

	/**
	 * Fetches the user's matches behind a progress dialog with a 10-second timeout, then redraws
	 * the match list.
	 */
	class RefreshMatchesAndLists extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d("MATCH_RESPONSE_START", "STARTED");
			// Keeps overlapping refreshes from fetching twice. When a fetch is skipped,
			// temp_matches still holds the previous result and onPostExecute shows that.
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
			// After 10000 ms a still-visible progress dialog counts as a timeout. The running task
			// is not cancelled, so a retry started before it finishes finds refreshingMatches set
			// and skips its own fetch.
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

			// Cleared on the UI thread only after the fetch returns, so the flag covers the whole
			// request.
			refreshingMatches = false;
			downloadMatches.dismiss();

			// A null result (skipped or failed fetch with no earlier data) leaves the current
			// match list as it is.
			if (temp_matches != null) {

				refreshMatchList();
			}

		}

	}
}
