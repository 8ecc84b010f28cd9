/*
 * Holds one chat message: its text, an optional icon as a resource id or URL, an id and fb value,
 * and a type that ChatViewAdapter uses to place the bubble.
 */
package com.melritor.app.list;

public class ChatViewItem {

	 public int icon;
	 public String firstLine; //the main text
	 public String iconUrl = null;
	 
	 public static final int LEFT = 0;
	 public static final int RIGHT = 1;	 
	 /**
	  * LEFT by default; only RIGHT selects the right-aligned layout, and any other value falls
	  * back to the left one.
	  */
	 public int type=LEFT;
	 
	 private String id;
	 private String fb;
		
		public ChatViewItem( int _type, String _firstLine) {
			type = _type;
			firstLine = _firstLine;
		}
		// constructor
		public ChatViewItem(int _type, int _icon, String _firstLine) {
			type = _type;
			icon = _icon;
			firstLine = _firstLine;
		}
		
		// constructor
		public ChatViewItem(int _type, String _iconUrl, String _firstLine) {
			type = _type;
			iconUrl = _iconUrl;
			firstLine = _firstLine;
		}
	 
		public void setID(String _id) {
			 id = _id;
		}
		 
		public String getID() {
			return id;
		}
		
		public void setFB(String _fb) {
			fb = _fb;
		}
		 
		public String getFB() {
			return fb;
		}
		 
}
