/*
 * Holds one school's display name, its server id and a stored position; getName returns firstLine.
 */
package com.melritor.app.list;

public class SchoolItem {
	public String firstLine;
	
	private String id;
	private int position;
	
	public SchoolItem(String _firstLine){
		firstLine = _firstLine;
	}
	
	public void setID(String _id) {
		id = _id;
	}
	
	public String getID() {
		return id;
	}
	
	public String getName() {
		return firstLine;
	}
	
	public void setPos(int pos) {
		position = pos;
	}
	
	public int getPos() {
		return position;
	}
	
}
