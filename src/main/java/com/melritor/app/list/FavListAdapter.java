/*
 * Binds a list of FavListItem rows into one row layout, reusing each inflated row through a
 * ListItemHolder kept in the row's tag. Rows alternate background by position, show an icon from a
 * resource or from a URL loaded by ImageLoader, and open a profile when the image is tapped. Rows
 * with the hsg flag set get a "Sfida" button that starts Challenge and a star toggle that adds or
 * removes the favourite through HttpRequest. After each toggle, the whole favourites list is
 * fetched again in an AsyncTask and a fresh adapter is installed on playFavsList. The context must
 * be an Activity, and a Home for the image tap.
 */
package com.melritor.app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalsarex.app.Challenge;
import com.jalsarex.app.Home;
import com.jalsarex.app.ImageLoader;
import com.jalsarex.app.R;
import com.jalsarex.app.utils.HttpRequest;
import com.jalsarex.app.utils.Utility;

import java.util.ArrayList;
import java.util.Map;

public class FavListAdapter extends ArrayAdapter<FavListItem> {
	/**
	 * Used to inflate rows, start activities and find the list view; it is cast to Activity and to
	 * Home further down.
	 */
	Context context; 
	/**
	 * The same list is handed to the superclass, and getCount, getItem and getPosition read it
	 * directly.
	 */
	ArrayList<FavListItem> items = null;
	ImageLoader imageLoader; 
	
    /**
     * defaultLayout only reaches the superclass; getView always inflates fblist_item_base.
     */
    public FavListAdapter(Context context, int defaultLayout, ArrayList<FavListItem> items) {
        super(context, defaultLayout, items);
        this.context = context;
        this.items = items;
        imageLoader=new ImageLoader(context);
    }
    
    /**
     * Each item's type field is the view type the list uses to decide which recycled rows it can
     * pass back.
     */
    @Override
    public int getItemViewType(int position) {
		return items.get(position).type;
    }

    /**
     * The position is used as the id, so ids shift when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
         return position;
    }
    
    @Override
	public int getCount() {
		return items.size();
	}
    
    @Override
    public FavListItem getItem(int position) {
    	return items.get(position);
    }
    
    @Override
    public int getPosition(FavListItem item) {
         return items.indexOf(item);
    }
    
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {  
    	parent.invalidate();
    	
        View row = convertView;
        final FavListItem item = items.get(position);
        ListItemHolder holder = null;
        
        // A null convertView means there is no row to recycle, so a row is inflated and its child
        // views are cached once; otherwise the holder from the tag avoids repeated findViewById
        // calls.
        if(row == null)
    	{
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            
            row = inflater.inflate(R.layout.fblist_item_base, parent, false);
        
            holder = new ListItemHolder(); 
            holder.firstLine = (TextView)row.findViewById(R.id.itemFirstLine);
            holder.secondLine = (TextView)row.findViewById(R.id.itemSecondLine);
            holder.userImage = (ImageView)row.findViewById(R.id.itemImage);
            holder.button = (Button)row.findViewById(R.id.itemButton);
            holder.favourite = (ToggleButton)row.findViewById(R.id.itemFavourite);
            
            row.setTag(holder);
        }
        else
    	{
            holder = (ListItemHolder)row.getTag();
        }
        
        // Set on every bind because a recycled row keeps its old colour; for example, position 3
        // is odd, so the row is grey.
        if (position % 2 == 0)
        	row.setBackgroundColor(Color.parseColor("#FFFFFF"));
        else
        	row.setBackgroundColor(Color.parseColor("#EAEAEA"));
        
        // A null iconUrl means the drawable resource in icon is used; otherwise ImageLoader loads
        // the URL into the view.
        if(item.iconUrl == null)
        	holder.userImage.setImageResource(item.icon);
        else
    		imageLoader.DisplayImage(item.iconUrl, holder.userImage);
        
        holder.firstLine.setText(item.firstLine);
		holder.secondLine.setText(item.secondLine);
        
        // Replaced on every bind so the click uses this position's item rather than the item the
        // recycled row showed before.
        holder.userImage.setOnClickListener(new OnClickListener(){
        	@Override
            public void onClick(View v) {
				((Home)context).openProfile(item.getID(), "Sfide");
            }
        });
		
        if(item.hsg) {
        	// a recycled row still carries the previous item's listener
        	holder.favourite.setOnCheckedChangeListener(null);
        	// The listener was cleared just above, so restoring the stored star state here does
        	// not reach the server.
        	holder.favourite.setChecked(item.getStar());
        	
			holder.button.setText("Sfida");
			holder.button.setOnClickListener(new OnClickListener(){
            	@Override
                public void onClick(View v) {
    				Intent intent = new Intent(context, Challenge.class);
    	 			intent.putExtra("target_id", item.getID());
    	 			intent.putExtra("target_fb", item.getFB());
    	 			intent.putExtra("target_name", item.firstLine);
    	 	        context.startActivity(intent);
                }
            });
			
			holder.favourite.setTag(false); 
			holder.favourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(final CompoundButton buttonView,boolean isChecked) {
			        // Checked calls AddFav and unchecked calls RemoveFav; any reply other than the
			        // exact expected string shows a toast and flips the toggle back.
			        if(isChecked){
			        	if(!HttpRequest.AddFav(Utility.getUserData(context, "user_id"), item.getID(), context).equals("1040")) {
			        		Toast.makeText(context, "Error: Try again.", Toast.LENGTH_LONG).show();
                			buttonView.setChecked(false);
			        	}
		        	} else {
		        		if(!HttpRequest.RemoveFav(Utility.getUserData(context, "user_id"), item.getID(), context).equals("1041")) {
		        			Toast.makeText(context, "Error: Try again.", Toast.LENGTH_LONG).show();
		        			buttonView.setChecked(true);
		        		}
		        	}
			    	// Whether or not the request succeeded, the favourites are fetched again off
			    	// the main thread and the list is rebuilt.
			    	new AsyncTask<Void, Void, ArrayList<FavListItem>>() {
						ArrayList<Map<String, String>> favs;
			    		@Override 
						protected ArrayList<FavListItem> doInBackground(Void... a) {
			    			// Each returned map must hold fb_id, sex, username, name and user_id,
			    			// because the equals calls below would throw on a missing key.
			    			favs = HttpRequest.GetFavs(Utility.getUserData(context, "user_id"), context);
							ArrayList<FavListItem> fav_items = new ArrayList<FavListItem>();
	    		 	        for(int i=0; i<favs.size(); i++) {
	    		 	        	FavListItem temp_item;
	    		 	        	// An fb_id equal to the string "null" selects the male drawable
	    		 	        	// when sex is "m" and the female drawable otherwise; any other
	    		 	        	// value builds a square picture URL from fb_id. Every rebuilt item
	    		 	        	// passes hsg true, so each one gets the toggle and the button.
	    		 	        	if(favs.get(i).get("fb_id").equals("null"))
	    		 	        		temp_item = new FavListItem((favs.get(i).get("sex").equals("m") ? R.drawable.male : R.drawable.female), favs.get(i).get("username"), favs.get(i).get("name"), true);
	    		 	        	else
	    		 	        		temp_item = new FavListItem("https://graph.facebook.com/" + favs.get(i).get("fb_id") + "/picture?type=square", favs.get(i).get("username"), favs.get(i).get("name"), true);
	    		 	        	
	    		 	        	// Only the user id is set here, so getFB on these items returns
	    		 	        	// null.
	    		 	        	temp_item.setID(favs.get(i).get("user_id"));
	    		 	        	
	    		 	   	        fav_items.add(temp_item);
	    		 	        }
	    		 	        
	    		 	        return fav_items;
			    		}
			        	@Override
			        	protected void onPostExecute(final ArrayList<FavListItem> result){ 
			        		// Runs on the UI thread and replaces this adapter with one over the
			        		// fresh list; list_item_base only reaches the superclass.
			        		FavListAdapter adapter = new FavListAdapter(context, R.layout.list_item_base, result); 
			        		
			        		// The context activity must contain playFavsList, or setAdapter is
			        		// called on null.
			        		ListView favsList = (ListView)((Activity) context).findViewById(R.id.playFavsList);
			        		favsList.setAdapter(adapter);
			        	}
			        }.execute();
			    } 
			});
        }
        else {
        	// a recycled hsg row still carries its challenge and toggle listeners
        	holder.favourite.setOnCheckedChangeListener(null);
        	// Rows without hsg get no click action on the button, only the "Invita" label.
        	holder.button.setOnClickListener(null);
        	holder.button.setText("Invita");
        }
        
        return row;
    } 
    
    /**
     * Caches the child views of one inflated row so that rebinding does not have to search the
     * layout again.
     */
    static class ListItemHolder {
        TextView firstLine;
        TextView secondLine;
        ImageView userImage;
        Button button;
        ToggleButton favourite;
    }

}
