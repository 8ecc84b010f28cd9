/*
 * Holds one friend entry: an icon as a resource id or URL, two text lines, an id and fb value, a
 * star flag for the favourite toggle, and an hsg flag that FBListAdapter uses to choose challenge
 * or invite controls.
 */
package com.melritor.app.list;

public class FBListItem {

	 public int icon;
	 public String firstLine; //the main text
	 public String secondLine;
	 public String iconUrl = null;
	 public int type;
	 
	 private String id;
	 private String fb;
	 
	 static int BASE = 0;
	 
	 /**
	  * Package-private and set only by the constructors; it stays false for the one-string
	  * constructor.
	  */
	 boolean hsg = false;
		
		public FBListItem(String _firstLine) {
			firstLine = _firstLine;
		}
		// constructor
		public FBListItem(int _icon, String _firstLine, String _secondLine, boolean _hsg) {
			icon = _icon;
			firstLine = _firstLine;
			secondLine = _secondLine;
			hsg = _hsg;
		}
		
		// constructor
		public FBListItem(String _iconUrl, String _firstLine, String _secondLine, boolean _hsg) {
			iconUrl = _iconUrl;
			firstLine = _firstLine;
			secondLine = _secondLine;
			hsg = _hsg;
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
		
		private boolean star=false;
		public void setStar(boolean _star){
			star = _star;
		}
		
		public boolean getStar(){
			return star;
		}
		 
}
