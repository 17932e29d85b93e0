/*
 * Base type for parsed items. createItem picks the subclass from a type name, and the empty parse
 * is overridden by subclasses to take tag/value pairs.
 */
package com.mlsdev.android.vtuner.data;

public class ItemBase {

	private static final String DIR_TYPE="Dir";
	private static final String STATION_TYPE="Station";
	private static final String PREVIOUS_TYPE="Previous";
	private static final String DISPLAY_TYPE="Display";
	private static final String SHOW_TYPE="Show";
	private static final String SHOW_ON_DEMAND_TYPE="ShowOnDemand";
	private static final String SHOW_EPISODE_TYPE="ShowEpisode";
	private static final String SHOW_OVERALL_TYPE="ShowOverall";
	private static final String SEARCH_TYPE="Search";
	private static final String SONG_TYPE="SON";

	private int itemCount;

	public ItemBase() {
	}

	public int getItemCount() {
		return itemCount;
	}
	public void setItemCount(String itemCount) {
		// Integer.parseInt throws NumberFormatException on a non-numeric or null count string, and
		// the previous count is then kept.
		this.itemCount= Integer.parseInt(itemCount);
	}

	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {
	}

	/**
	 * Returns the meta data text as it is.
	 */
	public static String htmlToText(String s) {
	    // The value passes through unchanged, so the show names that subclasses route through here
	    // are stored exactly as received.
	    return s;
	}
	public static ItemBase createItem(String iType) {
		// Matching is exact and case-sensitive, so "dir" returns null while "Dir" returns a
		// DirectoryItem, and "SON" yields a SongItem. An unknown type gives null, and a null iType
		// throws NullPointerException.
		return (iType.equals(DIR_TYPE)) ? new DirectoryItem() :
			(iType.equals(STATION_TYPE)) ? new RadioStationItem() :
			(iType.equals(PREVIOUS_TYPE)) ? new PreviousItem() :
			(iType.equals(DISPLAY_TYPE)) ? new DisplayItem() :
			(iType.equals(SHOW_TYPE)) ? new ShowItem() :
			(iType.equals(SHOW_ON_DEMAND_TYPE)) ? new ShowOnDemandItem() :
			(iType.equals(SHOW_EPISODE_TYPE)) ? new ShowEpisodeItem() :
			(iType.equals(SEARCH_TYPE)) ? new SearchItem() :
			(iType.equals(SONG_TYPE)) ? new SongItem() :
			(iType.equals(SHOW_OVERALL_TYPE)) ? new ShowOverallItem() :
			null;
	}

}
