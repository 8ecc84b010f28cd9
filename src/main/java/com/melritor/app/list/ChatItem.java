/*
 * Holds one chat list entry: a type that ChatAdapter reads to choose between a full row and a
 * first-line-only info row, an icon as a resource id or URL, three text lines, and an id and fb
 * value set after construction.
 */
package com.melritor.app.list;

public class ChatItem {

	 public int icon;
	 public String firstLine; //the main text
	 public String secondLine;
	 public String thirdLine;
	 public String iconUrl = null;
	 
	 /**
	  * ITEM is the default type; INFO rows are drawn with only firstLine.
	  */
	 public static final int ITEM=0;
	 public static final int INFO=1;
	 
	 public int type=ITEM;
	 
	 private String id;
	 private String fb;
		
		public ChatItem( int _type, String _firstLine) {
			type = _type;
			firstLine = _firstLine;
		}
		// constructor
		public ChatItem(int _type, int _icon, String _firstLine, String _secondLine, String _thirdLine) {
			type = _type;
			icon = _icon;
			firstLine = _firstLine;
			secondLine = _secondLine;
			thirdLine = _thirdLine;
		}
		
		// constructor
		public ChatItem(int _type, String _iconUrl, String _firstLine, String _secondLine, String _thirdLine) {
			type = _type;
			iconUrl = _iconUrl;
			firstLine = _firstLine;
			secondLine = _secondLine;
			thirdLine = _thirdLine;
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
