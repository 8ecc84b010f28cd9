/*
 * Holds the data for one challenge row; the constructor used decides whether the icon is a
 * resource id or a URL.
 */
package com.melritor.app.list;

public class ChallengeItem {

	 public int icon;
	 public String firstLine; //the main text
	 public String secondLine;
	 /**
	  * Stays null for the resource-id and one-string constructors, which is how ChallengeAdapter
	  * chooses setImageResource over a download.
	  */
	 public String iconUrl = null;
	 public int type;
	 
	 private String id;
	 private String fb;
		
		public ChallengeItem(String _firstLine) {
			firstLine = _firstLine;
		}
		// constructor
		public ChallengeItem(int _icon, String _firstLine, String _secondLine) {
			icon = _icon;
			firstLine = _firstLine;
			secondLine = _secondLine;
		}
		
		// constructor
		public ChallengeItem(String _iconUrl, String _firstLine, String _secondLine) {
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
		
		public void setFB(String _fb) {
			fb = _fb;
		}
		 
		public String getFB() {
			return fb;
		}
		 
}
