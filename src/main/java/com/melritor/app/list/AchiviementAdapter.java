package com.melritor.app.list;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsarex.app.ImageLoader;
import com.jalsarex.app.R;

import java.util.ArrayList;

/**
 * Adapter for achievement rows. Each inflated row stores a ListItemHolder in its tag, so child
 * views are looked up once and reused when the row is recycled.
 */
public class AchiviementAdapter extends ArrayAdapter<AchiviementItem> {
	 Context context; 

	 ArrayList<AchiviementItem> items = null;
	 ImageLoader imageLoader;
	  
	 public AchiviementAdapter(Context context, int defaultLayout, ArrayList<AchiviementItem> items) {
	    super(context, defaultLayout, items);
	    this.context = context;
	    this.items = items;
	    
	    imageLoader = new ImageLoader(context);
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
	    
	    // position must lie within the list given to the constructor, or get throws
	    // IndexOutOfBoundsException.
	    final AchiviementItem item = items.get(position);
	    
            ListItemHolder holder;
            
	        if (row == null) {
	        	// Inflates only when there is no recycled row. The cast requires the adapter to be
	        	// built with an Activity context.
	        	LayoutInflater li = ((Activity)context).getLayoutInflater();
				row = li.inflate(R.layout.achiviement_item_base, parent, false);
				
				holder = new ListItemHolder();
				holder.firstLine = (TextView) row.findViewById(R.id.itemFirstLine);
	        	holder.secondLine = (TextView) row.findViewById(R.id.itemSecondLine);
	        	holder.thirdLine = (TextView) row.findViewById(R.id.itemThirdLine);	        	
	        	holder.userImage = (ImageView) row.findViewById(R.id.itemImage);	
	        	row.setTag(holder);
			} else {
				holder = (ListItemHolder)row.getTag();
			}
			
			// Unscored items show the local medal. Scored ones load a remote image named after the
			// ID, so ID 7 maps to obiettivo7.png.
			if(!item.scored){
				holder.userImage.setImageResource(R.drawable.medal);
			} else {
				imageLoader.DisplayImage("http://www.hsgimages.example/hsg/images/obiettivi/obiettivo" + item.getID() + ".png" , holder.userImage);
			}
			
	        holder.firstLine.setText(item.firstLine);
	        holder.secondLine.setText(item.secondLine);
	        	
	        // The value is shown with a plus sign, so "10" appears as "+10".
	        holder.thirdLine.setText("+"+item.thirdLine);
	        
	            // This runs after the image step: a thirdLine that parses sets the colour, and for an
	            // unscored item the medal. For example, "6" gives red text and the medal, and "5"
	            // gives black text and the grey medal. If it does not parse, such as "abc", the
	            // exception is only logged and the earlier image and colour stay.
	            try
	            {
	                int viewValue = Integer.parseInt(item.thirdLine);

	                if (viewValue > 5)
	                {
	                	holder.thirdLine.setTextColor(ContextCompat.getColor(context, R.color.md_red_800));       
	                	
	                	if(!item.scored) holder.userImage.setImageResource(R.drawable.medal );
	                }
	                else
	                {
	                	holder.thirdLine.setTextColor(ContextCompat.getColor(context, android.R.color.black));       
	                	
	                	if(!item.scored) holder.userImage.setImageResource(R.drawable.medal_grey);
	                }
	            }
	            catch (NumberFormatException e)
	            {
	                e.printStackTrace();
	            }
			
	    return row;
	 }
	 
	 static class ListItemHolder {
		 ImageView userImage;
		 TextView firstLine;
		 TextView secondLine;
		 TextView thirdLine;
	 }

}
