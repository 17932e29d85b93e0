/*
 * Keeps the display text and a bookmark value for one entry. parse fills them, routing the Display
 * and BookmarkPref tags to their setters and ignoring every other tag.
 */
package com.mlsdev.android.vtuner.data;

public class DisplayItem extends ItemBase {
	private static final String DISPLAY_TAG="Display";
	private static final String BOOKMARK_PREF_TAG="BookmarkPref";
	private String text;
	private String bookmark;

	public DisplayItem() {
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getBookmark() {
		return bookmark;
	}
	public void setBookmark(String text) {
		bookmark= text;
	}

	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {
		if (DISPLAY_TAG.equals(tag)) {
			setText(value);
		} else if (BOOKMARK_PREF_TAG.equals(tag)) {
			setBookmark(value);
		}
	}

}
