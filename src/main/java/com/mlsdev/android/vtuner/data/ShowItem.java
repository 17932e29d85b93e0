/*
 * Holds the show now on air and the one after it, plus a podcast link, a podcast logo and a
 * remaining-time value, all as raw strings. parse maps each known tag to a setter and ignores any
 * other. The two show name tags pass through htmlToText before being stored. Start, end and
 * remaining values are neither parsed nor checked for order.
 */
package com.mlsdev.android.vtuner.data;

public class ShowItem extends ItemBase {

	private static final String SHOW_ID = "ShowId";
	private static final String SHOW_START = "ShowStart";
	private static final String SHOW_END = "ShowEnd";
	private static final String SHOW_NAME = "ShowName";
	private static final String SHOW_NAME_NEXT = "ShowNameNext";
	private static final String SHOW_START_NEXT ="ShowStartNext";
	private static final String SHOW_END_NEXT = "ShowEndNext";
	private static final String SHOW_PODCAST_URL = "ShowPodURL";
	private static final String SHOW_PODCAST_LOGO = "PodLogo";
	private static final String SHOW_REMAIN = "ShowRemain";

	private String showId;
	private String showStart;
	private String showEnd;
	private String showName;
	private String showNameNext;
	private String showStartNext;
	private String showEndNext;
	private String showPodcastUrl;
	private String showPodcastLogo;
	private String showRemain;

	public ShowItem() {

	}

	public String getShowId() {
		return showId;
	}
	public void setShowId(String showId) {
		this.showId = showId;
	}
	public String getShowStart() {
		return showStart;
	}
	public void setShowStart(String showStart) {
		this.showStart = showStart;
	}
	public String getShowEnd() {
		return showEnd;
	}
	public void setShowEnd(String showEnd) {
		this.showEnd = showEnd;
	}
	public String getShowName() {
		return showName;
	}
	public void setShowName(String showName) {
		this.showName = showName;
	}
	public String getShowNameNext() {
		return showNameNext;
	}
	public void setShowNameNext(String showNameNext) {
		this.showNameNext = showNameNext;
	}
	public String getShowStartNext() {
		return showStartNext;
	}
	public void setShowStartNext(String showStartNext) {
		this.showStartNext = showStartNext;
	}
	public String getShowEndNext() {
		return showEndNext;
	}
	public void setShowEndNext(String showEndNext) {
		this.showEndNext = showEndNext;
	}
	public String getShowPodcastUrl() {
		return showPodcastUrl;
	}
	public void setShowPodcastUrl(String showPodcastUrl) {
		this.showPodcastUrl = showPodcastUrl;
	}
	public String getShowPodcastLogo() {
		return showPodcastLogo;
	}
	public void setShowPodcastLogo(String showPodcastLogo) {
		this.showPodcastLogo = showPodcastLogo;
	}
	public void setShowRemain(String remain) {
		this.showRemain = remain;
	}
	public String getShowRemain() {
		return showRemain;
	}

	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {
		// Tag matching is exact and case-sensitive: this class reads "ShowId" while
		// ShowOverallItem reads "ShowID", so the same XML tag does not fill both.
		if (SHOW_ID.equals(tag)) {
			setShowId(value);
		} else if (SHOW_START.equals(tag)) {
			setShowStart(value);
		} else if (SHOW_END.equals(tag)) {
			setShowEnd(value);
		} else if (SHOW_NAME.equals(tag)) {
			// Both name tags go through the shared htmlToText hook, so changing it alters the
			// current and next show names here as well as ShowOverallItem's name.
			String md=htmlToText(value);
			setShowName(md);
		} else if (SHOW_NAME_NEXT.equals(tag)) {
			String md=htmlToText(value);
			setShowNameNext(md);
		} else if (SHOW_START_NEXT.equals(tag)) {
			setShowStartNext(value);
		} else if (SHOW_END_NEXT.equals(tag)) {
			setShowEndNext(value);
		} else if (SHOW_PODCAST_URL.equals(tag)) {
			setShowPodcastUrl(value);
		} else if (SHOW_PODCAST_LOGO.equals(tag)) {
			setShowPodcastLogo(value);
		} else if (SHOW_REMAIN.equals(tag)) {
			setShowRemain(value);
		}
	}

}
