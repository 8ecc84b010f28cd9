/*
 * Data for one ranking row: type ITEM or INFO, four text lines, an icon as a resource id or URL,
 * and the user id that RankingAdapter passes to the profile on an image tap.
 */
package com.melritor.app.list;

public class RankingItem {
	/**
	 * RankingAdapter uses these values directly as view types.
	 */
	public static final int ITEM = 0;
	public static final int INFO = 1;
	
	public int type;
	public int icon;
	public String iconUrl = null;
	public String firstLine;
	public String secondLine;
	public String thirdLine;
	public String fourthLine;
	
	boolean hsg = false;
	public String id;
	public String fb;
	
	public RankingItem(int _type, int _icon, String _firstLine, String _secondLine, String _thirdLine, String _fourthLine){
		type = _type;
		icon = _icon;
		firstLine = _firstLine;
		secondLine = _secondLine;
		thirdLine = _thirdLine;
		fourthLine = _fourthLine;
	}
	
	/**
	 * Suits INFO rows, where only firstLine is shown.
	 */
	public RankingItem(int _type, String _firstLine){
		type = _type;
		firstLine = _firstLine;
	}
	
	public RankingItem(int _type, String _iconUrl, String _firstLine, String _secondLine, String _thirdLine, String _fourthLine) {
		type = _type;
		iconUrl = _iconUrl;
		firstLine = _firstLine;
		secondLine = _secondLine;
		thirdLine = _thirdLine;
		fourthLine = _fourthLine;
	}

	public void setID(String _id) {
		id = _id;
	}
	
	public String getID() {
		return id;
	}
	
	/**
	 * The name comes from secondLine, not firstLine.
	 */
	public String getName() {
		return secondLine;
	}
	
	public void setFB(String _fb) {
		fb = _fb;
	}
	
	public String getFB() {
		return fb;
	}
}
