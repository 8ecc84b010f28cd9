package com.jalsarex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.Session;
import com.melritor.app.list.AchiviementAdapter;
import com.melritor.app.list.AchiviementItem;
import com.melritor.app.list.ChatViewAdapter;
import com.melritor.app.list.ChatViewItem;
import com.melritor.app.list.FavListAdapter;
import com.melritor.app.list.FavListItem;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.rubengees.introduction.entity.Slide;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class Home extends Activity {

	LinearLayout viewContainer;
	Button playButton;
	Button rankingButton;
	Button optionsButton;
	Button extraButton;
	Button achiviementsButton;
	private LinearLayout menuContainer;
	private int vcMenuTopOut;
	ImageLoader imageLoader; 
	String user_id = "";
	private ArrayList<ChatViewItem> chatMessages;
	Context context;
	
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		
		// Only the tutorial's request code with RESULT_OK is handled here. Every other result,
		// including a cancelled tutorial, goes to super and to the active Facebook Session so its
		// login flow can finish.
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
	        // The session state is re-read after the Session has processed the result, so the
	        // handler sees the state the result produced.
	        onSessionStateChange(Session.getActiveSession(), Session.getActiveSession().getState(), null);
		}
	}
	
	
	
	public void openProfile(final String target_id, final String returnBack) {
		viewContainer.removeAllViews();
		
		AnimatorSet stats = new AnimatorSet();
		stats.playTogether(
				ObjectAnimator.ofFloat(playButton, "translationY", vcMenuTopOut),
				ObjectAnimator.ofFloat(rankingButton, "translationY", vcMenuTopOut),
				ObjectAnimator.ofFloat(optionsButton, "translationY", vcMenuTopOut),
				ObjectAnimator.ofFloat(achiviementsButton, "translationY", vcMenuTopOut),
				ObjectAnimator.ofFloat(extraButton, "translationY", vcMenuTopOut));
		// The stats layout is built only once the menu slide-out ends. Until then the menu buttons
		// are still shown and still enabled.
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

				// The container was emptied at the start of the method, so the stats layout is its
				// only child and the ids below resolve to it.
				View.inflate(Home.this, R.layout.stats_layout, viewContainer);
				
				findViewById(R.id.homeInflateClose).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						closeWindow();
						// returnBack picks the screen to reopen on close: "Classifiche" reopens
						// rankings, "Sfide" reopens play, and any other value just closes.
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
				
				// The buttons are shown before the stats arrive but get listeners only on a "1000"
				// reply. Until then, and after a failed load, tapping them does nothing.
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
							// A missing id_fb or the literal text "null" means there is no
							// Facebook picture. The sex drawable is used instead, and any sex
							// other than "m" shows the female one.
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
							
							challenge.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, Challenge.class);
									// The challenge takes the target from the reply's id_user, not
									// from target_id, and passes id_fb through as received.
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
									// The favourite is added for the stored user_id, while the
									// chat and challenge act for the user shown in the reply.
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
		// All five buttons move to vcMenuTopOut together over 200 ms.
		stats.setDuration(200).start();
	}
	
	/**
	 * Replaces the container with a chat with youID. Closing it returns to the chat list through
	 * goToChat.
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
	
		// The sender id is captured when the chat opens, so later sends use it even if user_id
		// changes.
		final String meID = user_id;
		final TextView title = (TextView) viewContainer.findViewById(R.id.chatName);
		final ListView messages = (ListView) viewContainer.findViewById(R.id.messageList);
		title.setText(youName);
		// This list is local and hides the field of the same name, so each opened chat starts with
		// no messages and removals here never touch the field.
		final ArrayList<ChatViewItem> chatMessages = new ArrayList<ChatViewItem>();
		
		messages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
	            public boolean onItemLongClick(AdapterView<?> list, View v, final int pos,
	                    long id) {
					  AlertDialog.Builder adb=new AlertDialog.Builder(Home.this);
		                adb.setTitle("Do you want to delete this message?");
		                adb.setIcon(android.R.drawable.ic_dialog_alert);
		                // Deleting removes the item only from the local list and rebuilds the
		                // adapter. Nothing is sent to the server.
		                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		                @Override
		                    public void onClick(DialogInterface dialog, int which) {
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
		                // Returning false leaves the long press unconsumed.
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
				ChatViewItem item;
				// The message is appended before the server replies so it appears at once. The
				// item has no picture.
				item = new ChatViewItem(1, null, chatText);
				chatMessages.add(item);
		         // A new adapter is set on every change instead of notifying the existing one.
		         ChatViewAdapter adapter = new ChatViewAdapter(Home.this, R.layout.chat_item_base, chatMessages);
				messages.setAdapter(adapter);
				
				
				new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPostExecute(String result) {
						// on failure, drop the optimistically added message
						if (!result.equals("1000")){
							Toast.makeText(Home.this, "Error: Riprova.", Toast.LENGTH_LONG).show();
							chatMessages.remove(chatMessages.size() - 1);
							ChatViewAdapter adapter = new ChatViewAdapter(Home.this, R.layout.chat_item_base, chatMessages);
							messages.setAdapter(adapter);
						}
						
					}

					@Override
					protected void onPreExecute() {
					}

					@Override
					protected String doInBackground(Void... params) {
						// chatText was read before the field was cleared, so clearing it does not
						// change what is sent.
						return HttpRequest.ChatSendMess(meID, youID, chatText, context);
					}

				}.execute();
		    }
		});
	}
	
	protected ArrayList<FavListItem> fav_items;
	private ListView searchList;
	private String searchFilterCommonID;
	private String searchFilterProvinceID;
	private String searchFilterSchoolID;
	public String favSearchText = "";
	
	/**
	 * Builds the six introduction slides in the order they are shown, with colours going from blue
	 * 400 to blue 900.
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
	 * Loads the user's achievements off the UI thread. achList must already be set when
	 * onPostExecute runs.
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
					// Any "scored" value other than "0" counts as achieved.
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
	
	private ListView achList;
	
	/**
	 * Runs a user search with the current text and the school, town and province filters, read
	 * from the fields at run time.
	 */
	class SearchFilterTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog rankProgress;
		ArrayList<Map<String, String>> filteredList;
	    private ArrayList<FavListItem> rFilterItems;
	           
		@Override
	    protected String doInBackground(Void... params) {
		     filteredList = HttpRequest.Search(Utility.getUserData(Home.this, "user_id"), favSearchText, searchFilterSchoolID, searchFilterCommonID, searchFilterProvinceID, Home.this);
	        	// A null reply becomes "FAIL", and onPostExecute then shows the favourites list
	        	// again instead of results.
	        	if (filteredList == null) return "FAIL";
				rFilterItems = new ArrayList<FavListItem>();
	       			// An empty reply is still "OK", so the list shows an empty result set rather
	       			// than the favourites.
	       			if (filteredList.isEmpty())
	       				return "OK";
	       			else {
	       				FavListItem temp_item;
	       				ArrayList<Map<String, String>> media_array;
	       				media_array = new ArrayList<Map<String, String>>();
		       			for (int i = 0; i < filteredList.size(); i++) {
		       				// An fb_id of "null" gets the sex drawable, where anything but "m" is
		       				// female. Any other value is used to build the Facebook picture URL.
		       				if (filteredList.get(i).get("fb_id").equals("null")) { 
		       					temp_item = new FavListItem(filteredList.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female, filteredList.get(i).get("username"), filteredList.get(i).get("name"), true);
		       				}
		       				else
		       					temp_item = new FavListItem("https://graph.facebook.com/"+filteredList.get(i).get("fb_id")+"/picture?width=200&height=200", filteredList.get(i).get("username"), filteredList.get(i).get("name"), true);
		       				temp_item.setID(filteredList.get(i).get("id_user"));
		       				// A star is shown only when hsg is exactly "1".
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
	
}
