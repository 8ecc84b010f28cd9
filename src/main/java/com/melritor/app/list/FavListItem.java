/*
 * Plain data for one favourites row: two text lines, an icon given as a resource id or a URL, a
 * server user id, an optional FB value, a star state and the hsg flag that FavListAdapter checks
 * to show the button and toggle.
 */
package com.melritor.app.list;

public class FavListItem {
	static int BASE = 0;
	public int type;
	public int icon;
	public String iconUrl = null;
	public String firstLine;
	public String secondLine;
	
	/**
	 * Package-private so FavListAdapter reads it directly; only the four-argument constructors set
	 * it.
	 */
	boolean hsg = false;
	/**
	 * Starts true, so the toggle shows as checked unless setStar(false) is called.
	 */
	private boolean star = true;
	
	private String id;
	private String fb;
	
	public FavListItem(int _icon, String _firstLine, String _secondLine, boolean _hsg){
		icon = _icon;
		firstLine = _firstLine;
		secondLine = _secondLine;
		hsg = _hsg;
	}
	
	public FavListItem(String _firstLine){
		firstLine = _firstLine;
	}
	
	public FavListItem(String _iconUrl, String _firstLine, String _secondLine, boolean _hsg) {
		this.iconUrl = _iconUrl;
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
	
	public void setStar(boolean _star) {
		star = _star;
	}
	
	public boolean getStar() {
		return star;
	}
	
}
