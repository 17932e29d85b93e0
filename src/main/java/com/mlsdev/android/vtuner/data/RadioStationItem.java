/*
 * Holds every field of one radio station entry and can be serialized. parse receives tag/value
 * pairs one at a time and dispatches on the tag name. Most tags are copied straight to a setter.
 * The Sponsored, HasSchedule, HasPod and HasNet values are read as flags, and for HasPod and
 * HasNet a non-false value also supplies a URL. Unrecognized tags are ignored, fields that no tag
 * covers keep their initial values, and a null value for any of the flag tags throws
 * NullPointerException.
 */
package com.mlsdev.android.vtuner.data;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

public class RadioStationItem extends ItemBase implements Serializable {

	/**
	 * Serialized instances can be read back after the class changes only while this value stays
	 * the same and the fields remain compatible.
	 */
	private static final long serialVersionUID = -3443054505401908503L;

	private static final String DEFAULT_FORMAT="variety";
	private static final String STATION_ID_TAG="StationId";
	private static final String STATION_URL_TAG="StationUrl";
	private static final String STATION_NAME_TAG="StationName";
	private static final String STATION_FORMAT_TAG="StationFormat";
	private static final String STATION_LOCATION_TAG="StationLocation";
	private static final String STATION_DESCRIPTION_TAG="StationDesc";
	private static final String STATION_LOGO_TAG="Logo";
	private static final String STATION_WEBSITE_URL_TAG="HURL";
	private static final String STATION_BAND_WIDTH_TAG = "StationBandWidth";
	private static final String STATION_MIME_TAG = "StationMime";
	private static final String SPONSORED_TAG="Sponsored";
	private static final String HAS_SCHEDULE_TAG="HasSchedule";
	private static final String HAS_PODCAST_TAG="HasPod";
	private static final String PLAYER_LOGO_TAG="LogoPl";
	private static final String SOCIAL_TW_TAG="SocialTw";
	private static final String SOCIAL_FB_TAG="SocialFb";
	private static final String MORE_FROM_NETWORK_TAG = "HasNet";
	private static final String BOOKMARK_TAG="Bookmark";
	private static final String TAG ="RadioStationItem" ;

	private String stationId;
	private String stationUrl;
	private String name;
	private String format=DEFAULT_FORMAT;
	private String location="";
	private String description="";
	private String playerLogo;
	private String stationLogo;
	private String websiteUrl="";
	/**
	 * No tag fills this field: the StationLocation tag goes to location instead. stationLocation
	 * therefore stays "" unless setStationLocation is called.
	 */
	private String stationLocation="";
	private boolean hasSchedule=false;
	private boolean hasPodcast=false;
	private String podcastsUrl=null;
	private boolean isSponsored=false;
	private String twitterUrl=null;
	private String facebookUrl=null;
	private String bookmark;

	/**
	 * A null or empty value means no network link, which is what hasMoreFromNetwork tests.
	 */
	private String moreFromNetworkUrl;
	private String bandWidth = null;

	public String getBandWidth() {
		return bandWidth;
	}
	public void setBandWidth(String w) {
		bandWidth = w;
	}

	private String mimeType = null;
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String t) {
		mimeType = t;
	}

	/**
	 * parse never sets this; only setIsShowEpisode changes it, so a freshly parsed station always
	 * reports false.
	 */
	private boolean isShowEpisode = false;
	public boolean isShowEpisode () {
		return isShowEpisode;
	}
	public void setIsShowEpisode (boolean e) {
		isShowEpisode = e;
	}

	public String getPodcastsUrl() {
		return podcastsUrl;
	}
	public void setPodcastsUrl(String podcastsUrl) {
		this.podcastsUrl = podcastsUrl;
	}
	public boolean hasPodcast() {
		return hasPodcast;
	}
	public void setHasPodcast(boolean hasPodcast) {
		this.hasPodcast = hasPodcast;
	}
	public String getWebsiteUrl() {
		return websiteUrl;
	}
	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}
	public String getStationLocation() {
		return stationLocation;
	}
	public void setStationLocation(String stationLocation) {
		this.stationLocation = stationLocation;
	}
	public String getStationId() {
		return stationId;
	}
	public void setStationId(String stationId) {
		this.stationId=stationId;
	}
	public String getStationLogo() {
		return stationLogo;
	}
	public void setStationLogo(String stationLogo) {
		this.stationLogo=stationLogo;
	}
	public String getPlayerLogo() {
		return playerLogo;
	}
	public void setPlayerLogo(String playerLogo) {
		this.playerLogo=playerLogo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name=name;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format=format;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location=location;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description=description;
	}
	public String getTwitterUrl() {
		return this.twitterUrl;
	}
	public void setTwitterUrl(String twitterUrl) {
		this.twitterUrl=twitterUrl;
	}

	public String getFacebookUrl() {
		return facebookUrl;
	}

	public void setFacebookUrl(String facebookUrl) {
		this.facebookUrl=facebookUrl;
	}

	public RadioStationItem() {
		super();
	}
	/**
	 * Debug text only; bandWidth, mimeType, moreFromNetworkUrl and isShowEpisode are not included.
	 */
	public String toString() {
		return "Station: " + getName() + "\n" +
			"    stationId: " + getStationId() + "\n" +
			"    stationUrl: " + getStationUrl() + "\n" +
			"    format: " + getFormat()  + "\n" +
			"    isSponsored: " + isSponsored() + "\n" +
			"    location: " + getLocation() + "\n" +
			"    stationLocation: " + getStationLocation() + "\n" +
			"    description: " + getDescription() + "\n" +
			"    bookmark: " + getBookmark() + "\n" +
			"    stationLogo: " + getStationLogo() + "\n" +
			"    playerLogo: " + getPlayerLogo() + "\n" +
			"    webSiteUrl: " + getWebsiteUrl() + "\n" +
			"    hasSchedule: " + hasSchedule() + "\n" +
			"    hasPodcast: " + hasPodcast() + "\n" +
			"    podcastsUrl: " + getPodcastsUrl() + "\n" +
			"    twitterUrl: " + getTwitterUrl() + "\n" +
			"    facebookUrl: " + getFacebookUrl();
	}
	public boolean isSponsored() {
		return isSponsored;
	}
	public void setSponsored(boolean isSponsored) {
		this.isSponsored = isSponsored;
	}
	public void setStationUrl(String stationUrl) {
		this.stationUrl=stationUrl;
	}
	public String getBookmark() {
		return bookmark;
	}
	public void setBookmark(String bookmark) {
		this.bookmark=bookmark;
	}
	public String getStationUrl() {
		return stationUrl;
	}
	public boolean hasSchedule() {
		return hasSchedule;
	}

	public void setSchedule(boolean hasSchedule) {
		this.hasSchedule=hasSchedule;
	}

    /**
     * Parse a field - part of an XML Parser.
     */
    public void parse(String tag, String value) {
		if (STATION_NAME_TAG.equals(tag)) {
			setName(value);
		} else if (STATION_FORMAT_TAG.equals(tag)) {
			setFormat(value);
		} else if (STATION_LOCATION_TAG.equals(tag)) {
			setLocation(value);
		} else if (STATION_DESCRIPTION_TAG.equals(tag)) {
			setDescription(value);
		} else if (STATION_URL_TAG.equals(tag)) {
			setStationUrl(value);
		} else if (STATION_LOGO_TAG.equals(tag)) {
			setStationLogo(value);
		} else if (STATION_ID_TAG.equals(tag)) {
			setStationId(value);
		} else if (SPONSORED_TAG.equals(tag)) {
			// Only an exact "Y" sets the flag. Any other value, such as "y" or "N", leaves it as
			// it was, so "N" arriving after "Y" does not clear it.
			if (value.equals("Y")) {
				setSponsored(true);
			}
		} else if (HAS_SCHEDULE_TAG.equals(tag)) {
			// Any value other than "false" (ignoring case) counts as true. For example, "0" and ""
			// both give hasSchedule true.
			if (value.equalsIgnoreCase("false")) {
				hasSchedule=false;
			} else {
				hasSchedule=true;
			}
		} else if (HAS_PODCAST_TAG.equals(tag)) {
			// Follows the same rule as HasSchedule, but a non-false value is also kept as the
			// podcasts URL. "FALSE" clears the flag yet leaves any earlier podcastsUrl in place.
			if (value.equalsIgnoreCase("false")) {
				hasPodcast=false;
			} else {
				hasPodcast=true;
				setPodcastsUrl(value);
			}
		} else if (BOOKMARK_TAG.equals(tag)) {
			setBookmark(value);
		} else if (STATION_WEBSITE_URL_TAG.equals(tag)) {
			setWebsiteUrl(value);
		} else if (PLAYER_LOGO_TAG.equals(tag)) {
			setPlayerLogo(value);
		} else if (SOCIAL_TW_TAG.equals(tag)) {
			setTwitterUrl(value);
		} else if (SOCIAL_FB_TAG.equals(tag)) {
			setFacebookUrl(value);

		} else if (MORE_FROM_NETWORK_TAG.equals(tag)) {
			// "False" in any case stores null, so hasMoreFromNetwork() returns false. Any other
			// value is stored as the network URL, including an empty string.
			if (!value.equalsIgnoreCase("false")) {
				setMoreFromNetworkUrl(value);
			} else {
				setMoreFromNetworkUrl(null);

				Log.w(TAG, "has no net " + value);
			}
		} else if (STATION_BAND_WIDTH_TAG.equals(tag)) {
			setBandWidth(value);
		} else if (STATION_MIME_TAG.equals(tag)) {
			setMimeType(value);
		}
	}

    public String getMoreFromNetworkUrl() {
		return moreFromNetworkUrl;
	}
    public void setMoreFromNetworkUrl(String url) {
		this.moreFromNetworkUrl = url;
	}

    public boolean hasMoreFromNetwork() {
    	// TextUtils.isEmpty is true for both null and zero length. A cleared link (null) and an
    	// empty HasNet value ("" is not "false", so it is stored) therefore both give false.
    	return !TextUtils.isEmpty(moreFromNetworkUrl);
	}

}
