/*
 * Feeds a PinnedSectionListView with three row kinds chosen by MatchItem.type: section titles,
 * which the list pins, a header row, and match rows. Each kind inflates its own layout and caches
 * its child views in a ListItemHolder in the row tag. Because the view type equals the item type,
 * a recycled row always arrives with the right layout. Match rows open Game either to view a match
 * from the item's Bundle or to start one with its id, category and opponent data. The context must
 * be an Activity, and a Home for the image tap.
 */
package com.melritor.app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.jalsarex.app.Game;
import com.jalsarex.app.Home;
import com.jalsarex.app.ImageLoader;
import com.jalsarex.app.R;

import java.util.ArrayList;

public class MatchAdapter extends ArrayAdapter<MatchItem> implements PinnedSectionListView.PinnedSectionListAdapter {
	Context context; 
	ArrayList<MatchItem> items = null;
	ImageLoader imageLoader; 
	
    public MatchAdapter(Context context, int defaultLayout, ArrayList<MatchItem> items) {
        super(context, defaultLayout, items);
        this.context = context;
        this.items = items;
        imageLoader=new ImageLoader(context);
    }

    @Override
    public int getViewTypeCount() {
        // ITEM 0, SECTION 1 and HEADER 2; getItemViewType returns the type field directly, so
        // every item's type must stay within 0 to 2.
        return 3;
    }
    
    @Override
    public int getItemViewType(int position) {
		return items.get(position).type;
    }

    @Override
    public long getItemId(int position) {
         return position;
    }
 
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {  
    	parent.invalidate();
    	
        View row = convertView;
        final MatchItem item = items.get(position);
        ListItemHolder holder = null;
        
        if(row == null)
    	{
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            
            // The layout is chosen by type only when inflating; recycled rows of the same type
            // already have it.
            if(getItem(position).type == MatchItem.SECTION){
                row = inflater.inflate(R.layout.list_section, parent, false);
                
                holder = new ListItemHolder(); 
                // A section holder fills only firstLine; its other fields stay null.
                holder.firstLine = (TextView)row.findViewById(R.id.sectionText);
                
                row.setTag(holder);
            } else if(getItem(position).type == MatchItem.HEADER) {
            	row = inflater.inflate(R.layout.match_header_base, parent, false);
            	
                // A header holder fills only secondLine and userImage.
                holder = new ListItemHolder(); 
                holder.secondLine = (TextView)row.findViewById(R.id.itemSecondLine);
                holder.userImage = (ImageView)row.findViewById(R.id.itemImage);
            }
            else {
                row = inflater.inflate(R.layout.match_item_base, parent, false);
                
                holder = new ListItemHolder(); 
                holder.firstLine = (TextView)row.findViewById(R.id.itemFirstLine);
                holder.secondLine = (TextView)row.findViewById(R.id.itemSecondLine);
                holder.thirdLine = (TextView)row.findViewById(R.id.itemThirdLine);
                holder.userImage = (ImageView)row.findViewById(R.id.itemImage);
                holder.button = (Button)row.findViewById(R.id.itemButton);
            }
            
            // Stores the holder for all three kinds; for sections this repeats the earlier setTag.
            row.setTag(holder);
        }
        else
    	{
            holder = (ListItemHolder)row.getTag();
        }
    
        if(getItem(position).type == MatchItem.SECTION){
        	holder.firstLine.setText(item.firstLine);
        } else if(getItem(position).type == MatchItem.HEADER) {
        	// The header shows the item's firstLine in its secondLine view next to a fixed
        	// drawable.
        	holder.secondLine.setText(item.firstLine);
	        holder.userImage.setImageResource(R.drawable.casuale_img);
		}
        else {
        	if(item.iconUrl == null)
	        	holder.userImage.setImageResource(item.icon);
	        else
	    		imageLoader.DisplayImage(item.iconUrl, holder.userImage);
	        
	        holder.firstLine.setText(item.firstLine);
			holder.secondLine.setText(item.secondLine);
			holder.thirdLine.setText(item.thirdLine);
			
			// The match flag chooses the button: viewing passes view_match true and the item's
			// Bundle, while starting passes id, category, opponent name and image URL.
			if(item.getMatch()) {
				holder.button.setText("Guarda");
	        	
				holder.button.setOnClickListener(new OnClickListener(){
		        	@Override
		            public void onClick(View v) {
		        		Intent intent = new Intent(context, Game.class);
		                intent.putExtra("view_match", true);
		                intent.putExtra("match_data", item.getBundle());
		                context.startActivity(intent);
		            }
				});
			} else {
				holder.button.setText("Inizia");
	        	
				holder.button.setOnClickListener(new OnClickListener(){
		        	@Override
		            public void onClick(View v) {
		        		Intent intent = new Intent(context, Game.class);
		                intent.putExtra("match_id", item.getID());
		                intent.putExtra("match_category", item.getCategory());
		                intent.putExtra("match_target_name", item.firstLine);
		                intent.putExtra("match_target_image", item.iconUrl);
		                context.startActivity(intent);
		            }
				});
			}
        };
        
        // Section rows have no image view, so userImage is null and they are skipped. The tap
        // opens the profile named by "you_id" in the Bundle only when match is true.
        if (holder.userImage != null) {
	        holder.userImage.setOnClickListener(new OnClickListener(){
	        	@Override
	            public void onClick(View v) {
	            	if(item.match) {
	            		Bundle b = item.getBundle();
	            		((Home)context).openProfile(b.getString("you_id"), "Sfide");
	            	}
	            }
	        });
    	}
        
        return row;
    } 
    
	/**
	 * PinnedSectionListView calls this to decide which view types stick at the top; only SECTION
	 * does.
	 */
	public boolean isItemViewTypePinned(int viewType) {
	    return viewType == MatchItem.SECTION;
	}
    
    /**
     * Fields that a row kind has no view for stay null.
     */
    static class ListItemHolder {
        TextView firstLine;
        TextView secondLine;
        TextView thirdLine;
        ImageView userImage;
        Button button;
    }

}
