/*
 * Turns a list of ChallengeItem objects into rows of match_item_base, keeping a recycled row's
 * views in a ListItemHolder stored as its tag. Each row gets an alternating background, an icon
 * from a resource id or a downloaded URL, two text lines, a disabled button and an image click
 * that opens the item's profile. The context must be an Activity for inflation and a Home for the
 * profile click.
 */
package com.melritor.app.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsarex.app.Home;
import com.jalsarex.app.ImageLoader;
import com.jalsarex.app.R;

import java.util.ArrayList;

public class ChallengeAdapter extends ArrayAdapter<ChallengeItem> {
	 Context context; 

	 ArrayList<ChallengeItem> items = null;
	 ImageLoader imageLoader;
	  
	 public ChallengeAdapter(Context context, int defaultLayout, ArrayList<ChallengeItem> items) {
	    super(context, defaultLayout, items);
	    this.context = context;
	    this.items = items;
	    
	    imageLoader = new ImageLoader(context);
	 }
	 
	 @Override
	 public int getItemViewType(int position){
		 // The item's own type field is the view type; the shown constructors leave it at 0 unless
		 // it is assigned directly.
		 return items.get(position).type;
	 }
	 
	 @Override
	 public long getItemId(int position) {
	     return position;
	 }
	 
	 // this returns the row, here we set the data for each row in the list
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	    parent.invalidate();
	    View row = convertView;
	    
	    final ChallengeItem item = items.get(position);
	    
            ListItemHolder holder;
            
	        if (row == null) {
	        	LayoutInflater li = ((Activity)context).getLayoutInflater();
				row = li.inflate(R.layout.match_item_base, parent, false);
				
				holder = new ListItemHolder();
				holder.firstLine = (TextView) row.findViewById(R.id.itemFirstLine);
	        	holder.secondLine = (TextView) row.findViewById(R.id.itemSecondLine);	        	
	        	holder.userImage = (ImageView) row.findViewById(R.id.itemImage);	
	        	holder.button = (Button) row.findViewById(R.id.itemButton);	        	
	        	row.setTag(holder);
			} else {
				holder = (ListItemHolder)row.getTag();
			}
	        
	        // Set on every call because a recycled row keeps the colour of its last position:
	        // position 4 gives white, position 5 gives #EAEAEA.
	        if(position%2==0){
	        	row.setBackgroundColor(Color.WHITE);
	        }else{
	        	row.setBackgroundColor(Color.parseColor("#EAEAEA"));
	        }
			
	        // A null iconUrl means a resource-id constructor was used; otherwise ImageLoader fills
	        // the view from the URL.
	        if(item.iconUrl==null){
	        	holder.userImage.setImageResource(item.icon);
	        }else{
	        	imageLoader.DisplayImage(item.iconUrl , holder.userImage);
	        }
	        
	        holder.firstLine.setText(item.firstLine);
	        holder.secondLine.setText(item.secondLine);
			
	        // Every row shows the same disabled button text, whatever the item holds.
	        holder.button.setText("In Attesa");
	        holder.button.setEnabled(false);
	        
		    // A new listener is set on every bind, so a recycled row opens the profile of the item
		    // now shown rather than the one it held before.
		    holder.userImage.setOnClickListener(new View.OnClickListener() {
				 
	            @Override
	            public void onClick(View v) {
            		((Home) context).openProfile(item.getID(),null);                	
	            }
	            
			});
			
	    return row;
	 }
	
	 static class ListItemHolder {
		 ImageView userImage;
		 TextView firstLine;
		 TextView secondLine;
		 Button button;
	 }
}
