package com.mlsdev.android.vtuner.data;

/**
 * The listing's search entry: the address that a search text is sent to.
 */
public class SearchItem extends ItemBase {
	private static final String URL_TAG="SearchURL";
	private static final String URL_BACKUP_TAG="SearchURLBackUp";
	private static final String CAPTION_TAG="SearchCaption";
	private String url;
	private String urlBackUp;
	private String caption;

	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {
		if (URL_TAG.equals(tag)) {
			url = value;
		} else if (URL_BACKUP_TAG.equals(tag)) {
			urlBackUp = value;
		} else if (CAPTION_TAG.equals(tag)) {
			caption = value;
		}
	}
}
