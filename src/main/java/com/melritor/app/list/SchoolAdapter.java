/*
 * Lists SchoolItem names, one text line per row, reusing rows through a holder in the tag. Rows
 * alternate white and grey backgrounds, and the row at the position given to the constructor gets
 * a highlight colour.
 */
package com.melritor.app.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalsarex.app.R;

import java.util.ArrayList;

public class SchoolAdapter extends ArrayAdapter<SchoolItem> {
	Context context; 
	ArrayList<SchoolItem> items = null;
	
	/**
	 * Fixed at construction, so moving the highlight needs a new adapter; a value matching no
	 * position, such as -1, highlights nothing.
	 */
	int positionSelected;
	
    public SchoolAdapter(Context context, int defaultLayout, ArrayList<SchoolItem> items, int position) {
        super(context, defaultLayout, items);
        this.context = context;
        this.items = items;
        positionSelected = position;
    }
    
    @Override
    public long getItemId(int position) {
         return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {  
    	parent.invalidate();
    	
        View row = convertView;
        final SchoolItem item = items.get(position);
        ListItemHolder holder = null;
        
        if(row == null)
    	{
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            
            row = inflater.inflate(R.layout.school_item_base, parent, false);
        
            holder = new ListItemHolder(); 
            holder.firstLine = (TextView)row.findViewById(R.id.itemFirstLine);
            
            row.setTag(holder);
        }
        else
    	{
            holder = (ListItemHolder)row.getTag();
        }
        
        if (position % 2 == 0)
        	row.setBackgroundColor(Color.parseColor("#FFFFFF"));
        else
        	row.setBackgroundColor(Color.parseColor("#EAEAEA"));
        
    	// Runs after the stripe colour so the highlight replaces it; with positionSelected 4,
    	// position 4 turns from white to the highlight.
    	if (positionSelected == position)
        	row.setBackgroundColor(Color.parseColor("#FBC02D"));
        
        holder.firstLine.setText(item.firstLine);
        
        return row;
    } 
    
    static class ListItemHolder {
        TextView firstLine;
    }
}
