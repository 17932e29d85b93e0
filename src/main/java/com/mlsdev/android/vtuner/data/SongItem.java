package com.mlsdev.android.vtuner.data;

/**
 * A song that a station played.
 */
public class SongItem extends ItemBase {
	private static final String TITLE_TAG="SongTitle";
	private static final String ARTIST_TAG="SongArtist";
	private String title;
	private String artist;

	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {
		if (TITLE_TAG.equals(tag)) {
			title = htmlToText(value);
		} else if (ARTIST_TAG.equals(tag)) {
			artist = htmlToText(value);
		}
	}
}
