/*
 * Binds FBListItem friend entries to rows of fblist_item_base, reusing each recycled row's views
 * through a ListItemHolder tag. The item's hsg flag picks between two sets of controls. Friends
 * with hsg set get a favourite toggle that adds or removes the favourite on the server, a profile
 * click on the image and a button that starts the Challenge activity. Other friends get a hidden
 * toggle and an invite button that opens a Facebook requests dialog. Because rows are recycled,
 * listeners, colours and visibility are reassigned on each bind. The context must be a Home
 * activity.
 */
package com.melritor.app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.jalsarex.app.Challenge;
import com.jalsarex.app.Home;
import com.jalsarex.app.ImageLoader;
import com.jalsarex.app.R;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;

import java.util.ArrayList;

public class FBListAdapter extends ArrayAdapter<FBListItem> {
	 Context context; 

	 ArrayList<FBListItem> items = null;
	 ImageLoader imageLoader;
	  
	 public FBListAdapter(Context context, int defaultLayout, ArrayList<FBListItem> items) {
	    super(context, defaultLayout, items);
	    this.context = context;
	    this.items = items;
	    
	    imageLoader = new ImageLoader(context);
	 }
	 
	 @Override
	 public int getItemViewType(int position){
		 // Returns the item's type field as its view type; the shown constructors leave it at 0.
		 return items.get(position).type;
	 }
	 
	 @Override
	 public long getItemId(int position) {
	     return position;
	 }
	 
	 @Override
	 public int getCount() {
		    return items.size();
	}
	 
	@Override
	 public FBListItem getItem(int position){
		 return items.get(position);
	 }
	 
	 @Override
	 public int getPosition(FBListItem item) {
		 // FBListItem does not override equals, so indexOf matches by identity and returns -1 for
		 // an item that is not in the list.
		 return items.indexOf(item);
	 }
	 
	 // this returns the row, here we set the data for each row in the list
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	    parent.invalidate();
	    View row = convertView;
	    
	    final FBListItem item = getItem(position);
            
            ListItemHolder holder;
            
	        if (row == null) {
	        	LayoutInflater li = ((Activity)context).getLayoutInflater();
				row = li.inflate(R.layout.fblist_item_base, parent, false);
				
				holder = new ListItemHolder();
				holder.firstLine = (TextView) row.findViewById(R.id.itemFirstLine);
	        	holder.secondLine = (TextView) row.findViewById(R.id.itemSecondLine);	        	
	        	holder.userImage = (ImageView) row.findViewById(R.id.itemImage);	
	        	holder.button = (Button) row.findViewById(R.id.itemButton);	        	
	        	holder.favourite = (ToggleButton)row.findViewById(R.id.itemFavourite);        	        	
	        	row.setTag(holder);
			} else {
				holder = (ListItemHolder)row.getTag();
			}
			
			// The background alternates by position on every bind: position 0 is white, position 1
			// is #EAEAEA.
			if(position%2==0){
	        	row.setBackgroundColor(Color.WHITE);
	        }else{
	        	row.setBackgroundColor(Color.parseColor("#EAEAEA"));
	        }
			
	        if(item.iconUrl==null){
	        	holder.userImage.setImageResource(item.icon);
	        }else{
	        	imageLoader.DisplayImage(item.iconUrl , holder.userImage);
	        }
	        
	        holder.firstLine.setText(item.firstLine);
	        
	        // Cleared first so a recycled row never keeps the previous item's second line when the
	        // name moves up.
	        holder.secondLine.setText(""); //leave empty
	        
	        // "Null" first line: show the name in the first line instead
	        if(item.firstLine.equals("Null")){
	        	// firstLine must be non-null for the equals call. For example, firstLine "Null"
	        	// with secondLine "X" shows "X" on top and leaves the second line empty.
	        	holder.firstLine.setText(item.secondLine);
	        }else{
	        	holder.secondLine.setText(item.secondLine);
	        }
			
			if(item.hsg){
				// a recycled row still carries the previous item's listener
				holder.favourite.setOnCheckedChangeListener(null);
		
				// The listener was cleared just above, so restoring the item's checked state here
				// sends no server request.
				holder.favourite.setChecked(item.getStar());
			    
			    holder.userImage.setOnClickListener(new View.OnClickListener() {
					 
		            @Override
		            public void onClick(View v) {
	            		((Home) context).openProfile(
	            				item.getID(), null);                	
		            }
		            
				});
			    
				// Shown again here because a recycled non-hsg row left the toggle invisible.
				holder.favourite.setVisibility(View.VISIBLE);
				
				// The text colour is reset on each bind, since the non-hsg branch gives the button
				// a different colour.
				holder.button.setTextColor(Color.parseColor("#FFFFFF"));				
		        holder.button.setText("Sfida"); // challenge
		        holder.button.setOnClickListener(new View.OnClickListener() {
					 
		            @Override
		            public void onClick(View v) {
		            	
		            	// Passes the friend's id, fb value and secondLine under the keys
		            	// target_id, target_fb and target_name.
		            	Intent intent = new Intent(context, Challenge.class);
				        intent.putExtra("target_id", item.getID());
				        intent.putExtra("target_fb", item.getFB());
				        intent.putExtra("target_name",item.secondLine);
				        
				        context.startActivity(intent);
		            }
			    });
		        
		        // Attached only after setChecked above, so restoring the saved state does not
		        // reach the server and only later changes do.
		        holder.favourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
						{
								if(isChecked){
									// AddFav is called with the stored user_id and the friend's
									// id. Any reply other than "1040" shows an error toast and
									// unchecks the toggle again.
									if(!HttpRequest.AddFav(Utility.getUserData(context,"user_id"), item.getID(),context).equals("1040")){
										Toast.makeText(context, "Error: Try again.", Toast.LENGTH_LONG) .show();
						            	buttonView.setChecked(false);
									}
								}else{
									// Removal works the same way: a reply other than "1041" shows
									// the toast and checks the toggle again.
									if(!HttpRequest.RemoveFav(Utility.getUserData(context,"user_id"), item.getID(),context).equals("1041")){
										Toast.makeText(context, "Error: Try again.", Toast.LENGTH_LONG) .show();
										buttonView.setChecked(true);
									}
								}
						}
					});
				
			}else{
				
				  // INVISIBLE rather than GONE, so the toggle keeps its space in the layout.
				  holder.favourite.setVisibility(View.INVISIBLE);
				  // a recycled hsg row still opens its friend's profile from the image
				  holder.userImage.setOnClickListener(null);
				    
				  holder.button.setText("Invita"); //invite
					
				  // The invite dialog is addressed to the friend's fb value and built on the
				  // current Facebook session.
				  holder.button.setOnClickListener(new View.OnClickListener() {
							 
			            @Override
			            public void onClick(View v) {
			            	// Facebook invite request
			            	Bundle params = new Bundle();
					        params.putString("message", "Sfida i tuoi compagni di scuola e scopri chi \u043f\u0457\u0405 il pi\u043f\u0457\u0405 preparato.");
					        params.putString("to",item.getFB());
					        
					        WebDialog friendsRequestDialog = (
					                new WebDialog.RequestsDialogBuilder(context,
					                        Session.getActiveSession(),
					                        params)).build();
					        friendsRequestDialog.show();
			            }
				  });  
				  
				  // Overwrites the white text set for hsg rows, so a recycled row does not keep
				  // it.
				  holder.button.setTextColor(Color.parseColor("#0039A3"));

			}
		    
	    return row;
	 }
	
	 static class ListItemHolder {
		 ToggleButton favourite;
		 ImageView userImage;
		 TextView firstLine;
		 TextView secondLine;
		 Button button;
	 }
}
