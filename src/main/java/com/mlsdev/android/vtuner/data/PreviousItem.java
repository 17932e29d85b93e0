package com.mlsdev.android.vtuner.data;

/**
 * The listing's link back to its parent, which the browser skips.
 */
public class PreviousItem extends ItemBase {
	private static final String URL_TAG="UrlPrevious";
	private static final String URL_BACKUP_TAG="UrlPreviousBackUp";
	private String url;
	private String urlBackUp;

	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {
		if (URL_TAG.equals(tag)) {
			url = value;
		} else if (URL_BACKUP_TAG.equals(tag)) {
			urlBackUp = value;
		}
	}
}
