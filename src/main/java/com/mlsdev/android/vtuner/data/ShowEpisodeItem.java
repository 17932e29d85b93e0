package com.mlsdev.android.vtuner.data;

/**
 * One episode of an on-demand show.
 */
public class ShowEpisodeItem extends ItemBase {
	private static final String ID_TAG="ShowEpisodeID";
	private static final String NAME_TAG="ShowEpisodeName";
	private static final String URL_TAG="ShowEpisodeURL";
	private static final String MIME_TAG="ShowMime";
	private String id;
	private String name;
	private String url;
	private String mimeType;

	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {
		if (ID_TAG.equals(tag)) {
			id = value;
		} else if (NAME_TAG.equals(tag)) {
			name = htmlToText(value);
		} else if (URL_TAG.equals(tag)) {
			url = value;
		} else if (MIME_TAG.equals(tag)) {
			mimeType = value;
		}
	}
}
