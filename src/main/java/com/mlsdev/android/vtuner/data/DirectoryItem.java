/*
 * Holds one directory entry, filled one tag at a time through parse. parse maps each recognized
 * tag name to a setter and ignores any other tag. The URL and backup URL go to the ItemWithUrl
 * base. Title and icon title keep their initial defaults until a matching tag arrives.
 */
package com.mlsdev.android.vtuner.data;

public class DirectoryItem extends ItemWithUrl {

	private static final String URL_TAG="UrlDir";
	private static final String URL_BACKUP_TAG="UrlDirBackUp";
	private static final String TITLE_TAG="Title";
	private static final String ICON_TAG="IconTitle";
	private static final String BOOKMARK_TAG="BookmarkPref";

	private static final String DEFAULT_ICON_TITLE="variety";
	private String title="FIXME: NO TITLE";
	private String iconTitle=DEFAULT_ICON_TITLE;
	private String bookmarkPref = null;
	/**
	 * Only parse sets this flag, on a BookmarkPref tag, and nothing clears it. setBookmark alone
	 * leaves it false, so a bookmark set directly is not reported by hasBookmark().
	 */
	private boolean hasBookmark = false;

	/**
	 *
	 * @return true if it contains a bookmark...in other words, if bookmark
	 * is NOT null use getBookmark()
	 */
	public boolean hasBookmark() { return hasBookmark; }

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBookmark() {
		return bookmarkPref;
	}
	public void setBookmark(String bPref) {
		bookmarkPref=bPref;
	}
	public String getIconTitle() {
		return iconTitle;
	}
	public void setIconTitle(String logoPref) {
		this.iconTitle=logoPref;
	}

	public String toString() {
		return "DirItem: Url: " + getUrl() + "\n" +
		"UrlBackUp: " + getUrlBackUp() + "\n" +
		"Title: " + getTitle() + "\n" +
		"IconTitle: " + getIconTitle() + "\n";
	}
	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {
		if (TITLE_TAG.equals(tag)) {
			setTitle(value);
		} else if (URL_TAG.equals(tag)) {
			setUrl(value);
		} else if (URL_BACKUP_TAG.equals(tag)) {
			setUrlBackUp(value);
		} else if (ICON_TAG.equals(tag)) {
			setIconTitle(value);
		} else if (BOOKMARK_TAG.equals(tag)) {
			setBookmark(value);
			// The flag is set even when the tag's value is null or empty, so hasBookmark() means
			// the tag was seen, not that getBookmark() returns text.
			hasBookmark=true;
		}
	}
}
