package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melritor.app.list.RankingAdapter;
import com.melritor.app.list.RankingItem;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;
import java.util.ArrayList;
import java.util.Map;

/**
 * Activity that shows one ranking at a time in rankList. Each inner task loads one scope into the
 * list and makes its rows open a challenge dialog. A load that fails shows tryAgainC, whose button
 * retries the same task.
 */
@SuppressLint("DefaultLocale") public class Home extends Activity {

	Context context;

	// Connection issues
	private LinearLayout tryAgainC;
	private Button tryAgainButton;

	// List
	private ListView rankList;

	

	String user_id = "";

	/**
	 * Filter IDs passed unchanged to every GetRanking call. Each task differs only in its numeric
	 * code, its request name and the header it sets.
	 */
	private String rankFilterRegionID;
	private String rankFilterProvinceID;
	private String rankFilterCommonID;
	private String rankFilterSchoolID;
	/**
	 * Set on the worker thread when a ranking comes back empty, and read in onPostExecute. Every
	 * onPreExecute resets it, so each load starts with rows treated as tappable.
	 */
	private boolean filterDataNull;

	private TextView rankHeader;

	// Tasks
	class RankingFilterTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog rankProgress;
		private ArrayList<RankingItem> rFilterItems;
		ArrayList<Map<String, String>> filteredList;

		@Override
		protected String doInBackground(Void... arg0) {

			// A null result means the request failed and leads to the retry view. An empty list is
			// a valid answer and gets a placeholder row.
			filteredList = HttpRequest.GetRanking(user_id, rankFilterSchoolID, rankFilterCommonID,  rankFilterProvinceID, rankFilterRegionID, null, 0, "ranksearch", Home.this);
			
			if(filteredList == null){
				return "FAIL";
			}
			
			rFilterItems = new ArrayList<RankingItem>();
			RankingItem temp_item;
			// No data received
			if(filteredList.isEmpty()){
				// Type 1 marks the single "no data" row. Real players use type 0.
				temp_item = new RankingItem(1, "Nessun dato disponibile.");
				// Keeps the click listener off, so the placeholder row cannot open a challenge for
				// a player who does not exist.
				filterDataNull = true;
				rFilterItems.add(temp_item);
			}
			else {
				for(int i=0; i < filteredList.size(); i++){
					// fb_id is compared with the text "null", not a null reference. A match uses a
					// local avatar: "m" picks male and any other sex value picks female. Otherwise
					// a 200x200 profile picture URL is built from fb_id.
					if(filteredList.get(i).get("fb_id").equals("null")){
						temp_item = new RankingItem(0, filteredList.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female, filteredList.get(i).get("username"), filteredList.get(i).get("name"), filteredList.get(i).get("school"), filteredList.get(i).get("score"));
					}
					else {
						temp_item = new RankingItem(0, "https://graph.facebook.com/" + filteredList.get(i).get("fb_id") + "/picture?width=200&height=200", filteredList.get(i).get("username"), filteredList.get(i).get("name"), filteredList.get(i).get("school"), filteredList.get(i).get("score"));
					}
					// ID and fb_id go into the challenge intent, so every real row needs both.
					temp_item.setID(filteredList.get(i).get("user_id"));
					temp_item.setFB(filteredList.get(i).get("fb_id"));
					rFilterItems.add(temp_item);
				}
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// rankProgress is always created in onPreExecute, which runs before this method on the
			// same task.
			rankProgress.dismiss();

			if(result.equals("OK")){
				RankingAdapter adapter = new RankingAdapter(Home.this, R.layout.ranking_item_base,
						rFilterItems);
				rankList.setAdapter(adapter);
				// Rows are tappable only when real players were loaded. The placeholder row gets
				// no listener from this load.
				if(!filterDataNull){
					rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							final Dialog commentDialog = new Dialog(Home.this, R.style.DialogTheme);
							// Not cancelable, so only the ok and cancel buttons close the dialog.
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
									// These three extras are what the Challenge screen receives
									// about the opponent.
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
				// Each retry starts a new task instance, because an AsyncTask can be executed only
				// once.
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
			// Runs on the UI thread before doInBackground, so the reset cannot overwrite a flag
			// set by this task's own worker step.
			filterDataNull = false;
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "", "Caricamento classifica...", true);
		}
	}

	/**
	 * Same flow as RankingFilterTask, but with code 4 and request "rank5". The header shows the
	 * user's stored province name.
	 */
	class RankingProvinceTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog rankProgress;
		private ArrayList<RankingItem> rProvinceItems;
		ArrayList<Map<String, String>> provinceList;

		@Override
		protected String doInBackground(Void... arg0) {

			provinceList = HttpRequest.GetRanking(user_id, rankFilterSchoolID, rankFilterCommonID, rankFilterProvinceID, rankFilterRegionID, null, 4, "rank5", Home.this);

			if(provinceList == null){
				return "FAIL";
			}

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
			
			// The header is set before the result is checked, so it changes even when the load
			// fails.
			String province = Utility.getUserData(Home.this, "province_name");
			
			// An empty stored name falls back to the generic "Provincia" label.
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
				// Same rule as in the filter task: an empty result adds no click listener.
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

							// position indexes rProvinceItems, the list the adapter was built
							// from.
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
						// A new instance each time, since a finished AsyncTask cannot run again.
						new RankingProvinceTask().execute();	
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "", "Caricamento classifica...", true);
		}
	}

	/**
	 * Same flow with code 3 and request "rank4". The header shows the user's stored common name.
	 */
	class RankingCityTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog rankProgress;
		private ArrayList<RankingItem> rCityItems;
		ArrayList<Map<String, String>> cityList;

		@Override
		protected String doInBackground(Void... arg0) {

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
			
			// As in the province task, the header updates whether or not the load succeeded.
			String city = Utility.getUserData(Home.this, "common_name");
			
			// An empty stored name falls back to a fixed label.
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
				// An empty result leaves the placeholder row without a click listener.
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

							// position indexes rCityItems, the list backing the adapter.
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
						// A new instance each time, since a finished AsyncTask cannot run again.
						new RankingCityTask().execute();	
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "", "Caricamento classifica...", true);
		}
	}

	/**
	 * Same flow with code 2 and request "rank3". The header is the fixed "Mondo" label, so no
	 * stored user data is read.
	 */
	class RankingWorldTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog rankProgress;
		private ArrayList<RankingItem> rWorldItems;
		ArrayList<Map<String, String>> worldList;

		@Override
		protected String doInBackground(Void... arg0) {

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
			// Set after the dialog is dismissed and whatever the result. The other scoped tasks
			// set their header first.
			rankHeader.setText("Classifica: " + "Mondo");
			if(result.equals("OK")){
				RankingAdapter adapter = new RankingAdapter(Home.this, R.layout.ranking_item_base,
						rWorldItems);
				rankList.setAdapter(adapter);
				// An empty result leaves the placeholder row without a click listener.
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

							// position indexes rWorldItems, the list backing the adapter.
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
						// A new instance each time, since a finished AsyncTask cannot run again.
						new RankingWorldTask().execute();	
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			filterDataNull = false;
			tryAgainC.setVisibility(View.GONE);
			rankProgress = ProgressDialog.show(Home.this, "", "Caricamento classifica...", true);
		}
	}
}
