/*
 * Holds a show's ID, name and bookmark, its stream URLs in the ItemWithUrl base, and its weekly
 * schedule. Each ShowT tag passed to parse adds one entry at the same index to three parallel
 * lists: day name, start and end. getShowDay, getShowStart and getShowEnd must therefore be read
 * together by position. The getters return the live lists, so a caller that modifies one changes
 * this item's state.
 */
package com.mlsdev.android.vtuner.data;

import java.util.ArrayList;
import java.util.List;

public class ShowOverallItem extends ItemWithUrl {

	private static final String SHOW_TIME="ShowT";
	private static final String SHOW_URL="StationUrl";
	private static final String SHOW_URLBACK_UP="StationUrlBackUp";
	private static final String SHOW_NAME="ShowName";
	private static final String SHOW_ID="ShowID";
	private static final String BOOKMARK="Bookmark";

	private String id;
	private String name;
	private String bookmark;

	/**
	 * parse never adds to this list; only the day, start and end lists grow as ShowT tags arrive.
	 */
	private List<String> showtime=new ArrayList<String>();

	private List<String> showstart=new ArrayList<String>();
	private List<String> showend=new ArrayList<String>();
	private List<String> showday=new ArrayList<String>();

	public String getShowId() {
		return id;
	}
	public void setShowId(String id) {
		this.id = id;
	}
	public String getShowName() {
		return name;
	}
	public void setShowName(String name) {
		this.name = name;
	}
	public String getBookmark() {
		return bookmark;
	}
	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}
	public List<String> getShowtimes() {
		return this.showtime;
	}
	public List<String> getShowDay(){
		return this.showday;
	}
	public List<String> getShowStart(){
		return this.showstart;
	}
	public List<String> getShowEnd(){
		return this.showend;
	}

	/**
	 * Parses a "day|start|end" entry, with day numbered 1 (Monday) to 7 (Sunday).
	 */
	public void setShowTime(String time) {
		int idx;
		String dayid;
		String day=null;
		String start;
		String end;
		idx=time.indexOf("|");
		dayid=time.substring(0, idx);
		time=time.substring(idx+1);
		// The remainder starts after the first "|", so with a one-character day id idx-1 is 0. For
		// example, "1|08:00|10:00" gives dayid "1", remainder "08:00|10:00", start "08:00" and end
		// "10:00".
		start=time.substring(idx-1,time.indexOf("|"));
		end=time.substring(time.indexOf("|")+1);
		// A day number outside 1–7 leaves day null, and that null is still added so the three
		// lists stay the same length. A non-numeric day id throws NumberFormatException, and a
		// value with no "|" makes substring throw, in both cases before anything is added.
		switch (Integer.valueOf(dayid)){
		case 1:
			day="Monday";
			break;
		case 2:
			day="Tuesday";
			break;
		case 3:
			day="Wednesday";
			break;
		case 4:
			day="Thursday";
			break;
		case 5:
			day="Friday";
			break;
		case 6:
			day="Saturday";
			break;
		case 7:
			day="Sunday";
			break;

		}

		showday.add(day);
		showstart.add(start);
		showend.add(end);
	}

	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {

		if (SHOW_ID.equals(tag)) {
			setShowId(value);
		} else if (SHOW_NAME.equals(tag)) {
			String md=htmlToText(value);
			setShowName(md);
		} else if (SHOW_URL.equals(tag)) {
			setUrl(value);
		} else if (SHOW_URLBACK_UP.equals(tag)) {
			setUrlBackUp(value);
		}else if (BOOKMARK.equals(tag)) {
			setBookmark(value);
		}else if (SHOW_TIME.equals(tag)) {
			setShowTime(value);
		}
	}

	public String toString() {
		return "Show Overall Type: Url: " + getUrl() + "\n" +
		"name: " + getShowName() + "\n" +
		" UrlBackUp: " + getUrlBackUp() + "\n" +
		"bookmark: " + getBookmark() + "\n";
	}
}
