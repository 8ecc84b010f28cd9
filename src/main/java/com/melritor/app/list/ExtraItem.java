/*
 * Holds one extra-list entry: a type that ExtraAdapter treats as an info row when it is 1, an icon
 * as a resource id or URL, and two text lines.
 */
package com.melritor.app.list;

public class ExtraItem {

	 public int icon;
	 public String firstLine; //the main text
	 public String secondLine;
	 public String iconUrl = null;
	 public int type;
	 public String id;
	 
		public ExtraItem( int _type, String _firstLine) {
			type = _type;
			firstLine = _firstLine;
		}
		// constructor
		public ExtraItem(int _type, int _icon, String _firstLine, String _secondLine) {
			type = _type;
			icon = _icon;
			firstLine = _firstLine;
			secondLine = _secondLine;
		}
		
		// constructor
		public ExtraItem(int _type, String _iconUrl, String _firstLine, String _secondLine) {
			type = _type;
			iconUrl = _iconUrl;
			firstLine = _firstLine;
			secondLine = _secondLine;
		}
	 
		public void setID(String _id) {
			 id = _id;
		}
		 
		public String getID() {
			return id;
		}
		 
		/**
		 * Returns secondLine, so the name is whatever text the second line holds.
		 */
		public String getName(){
			return secondLine;
		}
}
