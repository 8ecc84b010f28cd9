/*
 * Binds ExtraItem objects to rows of extra_item_base, caching the row's views in a ListItemHolder
 * tag for reuse. Items of type 1 show only their first line. All other types show an icon, from a
 * resource id or a URL, and two text lines.
 */
package com.melritor.app.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsarex.app.ImageLoader;
import com.jalsarex.app.R;

import java.util.ArrayList;

public class ExtraAdapter extends ArrayAdapter<ExtraItem> {
	 Context context; 

	 ArrayList<ExtraItem> items = null;
	 ImageLoader imageLoader;
	  
	 public ExtraAdapter(Context context, int defaultLayout, ArrayList<ExtraItem> items) {
	    super(context, defaultLayout, items);
	    this.context = context;
	    this.items = items;
	    
	    imageLoader = new ImageLoader(context);
	 }
	 
	 @Override
	 public int getItemViewType(int position){
		 // The item's type is the view type, the same value getView tests against 1.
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
	    
	    final ExtraItem item = items.get(position);
	    
	    ListItemHolder holder;
	    	
            if(row == null){
            	// The context must be an Activity, since its inflater builds new rows.
            	LayoutInflater li = ((Activity)context).getLayoutInflater();
				row = li.inflate(R.layout.extra_item_base, parent, false);
				
				holder = new ListItemHolder();
				holder.firstLine = (TextView) row.findViewById(R.id.itemFirstLine);
	        	holder.secondLine = (TextView) row.findViewById(R.id.itemSecondLine);
	        	holder.userImage = (ImageView) row.findViewById(R.id.itemImage);	
	        	row.setTag(holder);
			} else {
				holder = (ListItemHolder)row.getTag();
			}
	        
			// info rows only show the first line
			if(getItem(position).type == 1){
				// Type 1 rows hide the image and second line. The other branch makes both visible
				// again, since a recycled row may carry that hidden state.
				holder.firstLine.setText(item.firstLine);
				holder.userImage.setVisibility(View.GONE);
				holder.secondLine.setVisibility(View.GONE);
			}else{
				holder.userImage.setVisibility(View.VISIBLE);
				holder.secondLine.setVisibility(View.VISIBLE);
			
				// A null iconUrl means a resource-id constructor was used, so the image comes from
				// item.icon; otherwise ImageLoader fetches the URL into the view.
				if(item.iconUrl==null){
		        	holder.userImage.setImageResource(item.icon);
		        }else{
		        	imageLoader.DisplayImage(item.iconUrl , holder.userImage);
		        }
		        
		        holder.firstLine.setText(item.firstLine);
		        holder.secondLine.setText(item.secondLine);
			}
			
	    return row;
	 }
	
	 static class ListItemHolder {
		 ImageView userImage;
		 TextView firstLine;
		 TextView secondLine;
	 }
}
