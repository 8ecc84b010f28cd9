/*
 * Builds one chat-message bubble per ChatViewItem, choosing a right- or left-aligned layout from
 * the item's type and filling only its text. getCount and getItem read the adapter's own items
 * list.
 */
package com.melritor.app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalsarex.app.ImageLoader;
import com.jalsarex.app.R;

import java.util.ArrayList;

public class ChatViewAdapter extends ArrayAdapter<ChatViewItem> {
	 Context context; 

	 ArrayList<ChatViewItem> items = null;
	 ImageLoader imageLoader;
	  
	 public ChatViewAdapter(Context context, int defaultLayout, ArrayList<ChatViewItem> items) {
	    super(context, defaultLayout, items);
	    this.context = context;
	    this.items = items;
	    
	    imageLoader = new ImageLoader(context);
	 }
	 
	 @Override
	 public int getCount() {
	        return items.size();
	    }

	 @Override
	 public ChatViewItem getItem(int position) {
	        return items.get(position);
	    }
	 
	 // this returns the row, here we set the data for each row in the list
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	    // A new row is inflated on every call and convertView is not used, so a row built for one
	    // side is never reused for the other.
	    ChatViewItem chatMessageObj = getItem(position);

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;
        // RIGHT messages use the right-aligned layout
        if (chatMessageObj.type == ChatViewItem.RIGHT){
            row = inflater.inflate(R.layout.chat_message_right, parent, false);
        }else{
            // Any type other than RIGHT, including LEFT, gets the left-aligned layout.
            row = inflater.inflate(R.layout.chat_message_left, parent, false);
        }
        // Both layouts must contain a TextView with the id itemFirstLine.
        TextView chatText = (TextView) row.findViewById(R.id.itemFirstLine);
        chatText.setText(chatMessageObj.firstLine);

        return row;
	 }
	
	 static class ListItemHolder {
		 TextView firstLine;
	 }
}
