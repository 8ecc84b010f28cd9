/*
 * Binds ChatItem objects to rows of chat_item_base, keeping the looked-up views in a
 * ListItemHolder on the row so a recycled row skips findViewById. INFO items show only their first
 * line, with the image and other lines hidden. ITEM rows show an icon from a resource or URL, two
 * lines, and a third line that is hidden when empty. Tapping the image opens the item's profile
 * through the Home activity, so the context must be a Home.
 */
package com.melritor.app.list;

import android.app.Activity;
import android.content.Context;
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

public class ChatAdapter extends ArrayAdapter<ChatItem> {
	 Context context; 

	 ArrayList<ChatItem> items = null;
	 ImageLoader imageLoader;
	  
	 public ChatAdapter(Context context, int defaultLayout, ArrayList<ChatItem> items) {
	    super(context, defaultLayout, items);
	    this.context = context;
	    this.items = items;
	   
	    imageLoader = new ImageLoader(context);
	 }
	
	 @Override
	 public int getViewTypeCount() {
	       // Declares two view types, matching the two values ChatItem defines, ITEM and INFO.
	       return 2;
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
	    
	    final ChatItem item = items.get(position);
	    
            ListItemHolder holder;
            
	        if (row == null) {
	        	LayoutInflater li = ((Activity)context).getLayoutInflater();
				row = li.inflate(R.layout.chat_item_base, parent, false);
				
				holder = new ListItemHolder();
				holder.firstLine = (TextView) row.findViewById(R.id.itemFirstLine);
				holder.secondLine = (TextView) row.findViewById(R.id.itemSecondLine);
	        	holder.thirdLine = (TextView) row.findViewById(R.id.itemThirdLine);	        	
	        	holder.userImage = (ImageView) row.findViewById(R.id.itemImage);	
	        	row.setTag(holder);
			} else {
				holder = (ListItemHolder)row.getTag();
			}
	        
			// info rows only show the first line
			if(getItem(position).type == ChatItem.INFO){
				holder.firstLine.setText(item.firstLine);
				holder.userImage.setVisibility(View.GONE);
				holder.secondLine.setVisibility(View.GONE);
				holder.thirdLine.setVisibility(View.GONE);
			}else{
				// A recycled row may come from an INFO item, so the views that branch hid are made
				// visible again before binding.
				holder.userImage.setVisibility(View.VISIBLE);
				holder.secondLine.setVisibility(View.VISIBLE);
			
				if(item.iconUrl==null){
		        	holder.userImage.setImageResource(item.icon);
		        }else{
		        	imageLoader.DisplayImage(item.iconUrl , holder.userImage);
		        }
		        
		        holder.firstLine.setText(item.firstLine);
		        holder.secondLine.setText(item.secondLine);
		        holder.thirdLine.setText(item.thirdLine);
		        	
		        // thirdLine is dereferenced here, so ITEM rows need a non-null value. An empty
		        // string hides the view, and any other text shows it, undoing an earlier hide on a
		        // recycled row.
		        if(item.thirdLine.equals("")){
		        	holder.thirdLine.setVisibility(View.GONE);
		        }else{
		        	holder.thirdLine.setVisibility(View.VISIBLE);
		        }
			}
			
			// Also set on INFO rows, where the image is hidden. Each bind replaces the listener,
			// so the click follows the item now shown.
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
		 TextView thirdLine;
		 Button button;
	 }
}
