/*
 * Holds the data for one achievement row: three text lines from the constructor, plus an id, fb
 * value, position and scored flag set afterwards through setters.
 */
package com.melritor.app.list;

public class AchiviementItem {

	/**
	 * Package-private so adapters in this package read it directly; it stays false until setScored
	 * is called.
	 */
	boolean scored = false;
	
	public String firstLine; //the main text
	public String secondLine;
	public String thirdLine;

	 private String id;
	 private String fb;
	 private int pos;
	 
	 public AchiviementItem(String _firstLine, String _secondLine, String _thirdLine) {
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
		
	public void setPosition(int _pos) {
			pos = _pos;
			}
			 
	public int getPosition() {
			return pos;
		}
		
	public void setScored(boolean _scored) {
	scored = _scored;
	}
		 
}
