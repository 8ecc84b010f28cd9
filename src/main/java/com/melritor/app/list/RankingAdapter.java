/*
 * Binds ranking rows into one layout with four text lines and an image, reusing rows through a
 * ListItemHolder in the tag. INFO rows show only the first line and hide the other views. Other
 * rows make every view visible again and fill all lines and the icon. Each row's image opens the
 * item's profile in Home under "Classifiche".
 */
package com.melritor.app.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsarex.app.Home;
import com.jalsarex.app.ImageLoader;
import com.jalsarex.app.R;

import java.util.ArrayList;

public class RankingAdapter extends ArrayAdapter<RankingItem> {
	Context context; 
	ArrayList<RankingItem> items = null;
	ImageLoader imageLoader; 
	
    public RankingAdapter(Context context, int defaultLayout, ArrayList<RankingItem> items) {
        super(context, defaultLayout, items);
        this.context = context;
        this.items = items;
        imageLoader=new ImageLoader(context);
    }
    
    @Override
    public int getItemViewType(int position) {
		// ITEM and INFO are used as view types; both share one layout, so the cached holder fits
		// either.
		return items.get(position).type;
    }

    @Override
    public long getItemId(int position) {
         return position;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {  
    	parent.invalidate();
    	
        View row = convertView;
        final RankingItem item = items.get(position);
        ListItemHolder holder = null;
        
        if(row == null)
    	{
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            
            row = inflater.inflate(R.layout.ranking_item_base, parent, false);
        
            holder = new ListItemHolder(); 
            holder.firstLine = (TextView)row.findViewById(R.id.itemFirstLine);
            holder.secondLine = (TextView)row.findViewById(R.id.itemSecondLine);
            holder.thirdLine = (TextView)row.findViewById(R.id.itemThirdLine);
            holder.fourthLine = (TextView)row.findViewById(R.id.itemFourthLine);
            holder.userImage = (ImageView)row.findViewById(R.id.itemImage);
            
            row.setTag(holder);
        }
        else
    	{
            holder = (ListItemHolder)row.getTag();
        }
        
        // The parity is the reverse of the other adapters: odd positions are white and even
        // positions grey, so position 0 is grey.
        if (position % 2 != 0)
        	row.setBackgroundColor(Color.parseColor("#FFFFFF"));
        else
        	row.setBackgroundColor(Color.parseColor("#EAEAEA"));
        
        // INFO rows set only firstLine; the other views are hidden rather than cleared.
        if(getItem(position).type==RankingItem.INFO){
	        holder.firstLine.setText(item.firstLine);
	        holder.userImage.setVisibility(View.GONE);
	        holder.secondLine.setVisibility(View.GONE);
	        holder.thirdLine.setVisibility(View.GONE);
	        holder.fourthLine.setVisibility(View.GONE);
		}
        else {
	        // a recycled info row has these hidden
	        holder.userImage.setVisibility(View.VISIBLE);
	        holder.secondLine.setVisibility(View.VISIBLE);
	        holder.thirdLine.setVisibility(View.VISIBLE);
	        holder.fourthLine.setVisibility(View.VISIBLE);
	        
	        // A null iconUrl uses the drawable resource; otherwise ImageLoader loads the URL.
	        if(item.iconUrl == null)
	        	holder.userImage.setImageResource(item.icon);
	        else
	    		imageLoader.DisplayImage(item.iconUrl, holder.userImage);
	        
	        holder.firstLine.setText(item.firstLine);
			holder.secondLine.setText(item.secondLine);
			holder.thirdLine.setText(item.thirdLine);
			holder.fourthLine.setText(item.fourthLine);
		};
        
        // Rebound on every bind so the tap uses the id of this position's item.
        holder.userImage.setOnClickListener(new OnClickListener(){
        	@Override
            public void onClick(View v) {
				((Home)context).openProfile(item.getID(), "Classifiche");
            }
        });
        
        return row;
    } 
    
    /**
     * Caches the four text views and the image of one inflated row.
     */
    static class ListItemHolder {
        TextView firstLine;
        TextView secondLine;
        TextView thirdLine;
        TextView fourthLine;
        ImageView userImage;
    }
    
}
