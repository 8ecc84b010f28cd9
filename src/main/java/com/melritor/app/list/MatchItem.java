/*
 * Data for one MatchAdapter row. type selects a section, header or match row. Match rows also
 * carry text lines, an icon, an id, a category, and a Bundle plus flag that decide whether the row
 * views or starts a match.
 */
package com.melritor.app.list;

import android.os.Bundle;

public class MatchItem {
	/**
	 * Used directly as ListView view types, so they must stay contiguous from 0 and below
	 * MatchAdapter's count of 3.
	 */
	public static final int ITEM = 0;
	public static final int SECTION = 1;
	public static final int HEADER = 2;
	
	public int type;
	public int icon;
	public String iconUrl = null;
	public String firstLine;
	public String secondLine;
	public String thirdLine;
	
	/**
	 * Package-private so that MatchAdapter's image tap reads it directly.
	 */
	boolean match = false;
	private String id;
	private String fb;
	private String category;
	/**
	 * Read by the adapter under "you_id" and passed to Game; it should be set whenever match is
	 * true, since getBundle otherwise returns null.
	 */
	Bundle data;
	
	public MatchItem(int _type, int _icon, String _firstLine, String _secondLine, String _thirdLine){
		type = _type;
		icon = _icon;
		firstLine = _firstLine;
		secondLine = _secondLine;
		thirdLine = _thirdLine;
	}
	
	public MatchItem(int _type, String _firstLine){
		type = _type;
		firstLine = _firstLine;
	}
	
	public MatchItem(int _type, String _iconUrl, String _firstLine, String _secondLine, String _thirdLine) {
		type = _type;
		this.iconUrl = _iconUrl;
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
	
	public void setMatch(boolean _match) {
		match = _match;
	}
	
	public boolean getMatch() {
		return match;
	}
	
	public void setBundle(Bundle _bundle) {
		data = _bundle;
	}
	
	public Bundle getBundle() {
		return data;
	}
	
	public void setFB(String _fb) {
		fb = _fb;
	}
	
	public String getFB() {
		return fb;
	}
	
	public void setCategory(String _category) {
		category = _category;
	}
	
	public String getCategory() {
		return category;
	}
	
}
