/*
 * Binds one renderer (DMRControlHelper) to a track source (BaseBrowseHelper) and a
 * PlayShuffleHelper. It registers itself as a listener on the renderer's processor and keeps
 * transport state, position and duration from those callbacks. When a track completes, it asks the
 * shuffle helper for the next position, moves the source there and loads that track on the
 * renderer. setDmsHelper and setPlayShuffleState rebuild the shuffle order so it matches the
 * current source and mode. Instances are equal when their renderers' UDNs match, ignoring case.
 */
package com.renridor.dlna.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.renridor.dlna.processor.DMRProcessor;

import java.util.Locale;

import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.support.model.TransportState;

public class PlaybackHelper implements DMRProcessor.DMRProcessorListener {

	private static final String TAG = "PlaybackHelper";

	/**
	 * When false, position reports from the renderer are ignored and relTime and durationSeconds
	 * keep their last values.
	 */
	private boolean isRenderControlEnabled = true;

	public static Context MAIN_CONTEXT;

	/**
	 * durationSeconds is taken from the source in playSong; the renderer fills it only while it is
	 * still 0.
	 */
	private int durationSeconds = 0;
	private int relTime = 0;

	private DMRControlHelper dmrHelper;
	private BaseBrowseHelper dmsHelper;

	private TransportState transportState = TransportState.STOPPED;

	private PlayShuffleHelper playShuffleHelper = new PlayShuffleHelper();

	private boolean isSpotifyPlaying = false;

	/**
	 * dmr must be non-null, because its processor receives this helper as a listener right away.
	 */
	public PlaybackHelper(DMRControlHelper dmr) {
		this.dmrHelper = dmr;
		this.dmrHelper.getDmrProcessor().addListener(this);
	}

	public void setSpotifyPlaying(boolean isSpotify) {
		this.isSpotifyPlaying = isSpotify;
	}

	public boolean isSpotifyPlaying() {
		return isSpotifyPlaying;
	}

	public PlayShuffleState getPlayShuffleState() {
		return playShuffleHelper.getPlayShuffleState();
	}

	public void setPlayShuffleState(PlayShuffleState playShuffleState) {
		playShuffleHelper.setPlayShuffleState(playShuffleState);
		// This runs after the mode change, because shuffle() only builds a new order for shuffle
		// modes.
		playShuffleHelper.shuffle(dmsHelper);
	}

	public String getSinger() {
		return dmsHelper == null ? "" : dmsHelper.getSinger();
	}

	public String getSongName() {
		return dmsHelper == null ? "" : dmsHelper.getSongName();
	}

	public Bitmap getSongImage() {
		return dmsHelper == null ? null : dmsHelper.getSongImage();
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	public int getRelTime() {
		return relTime;
	}

	public DMRControlHelper getDmrHelper() {
		return dmrHelper;
	}

	public BaseBrowseHelper getBrowseHelper() {
		return dmsHelper;
	}

	public void setDmsHelper(BaseBrowseHelper dmsHelper) {
		this.dmsHelper = dmsHelper;
		// Rebuilding here keeps total and the shuffle order in step with the new source; a null or
		// empty source leaves the previous order untouched.
		playShuffleHelper.shuffle(this.dmsHelper);
	}

	@Override
	public String toString() {
		return dmrHelper.getDeviceUdn();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PlaybackHelper)) {
			return false;
		}
		PlaybackHelper playback = (PlaybackHelper) obj;
		return toString().equalsIgnoreCase(playback.toString());
	}

	@Override
	public int hashCode() {
		// Equal helpers hash alike: the UDN without case, as equals compares it.
		return toString().toLowerCase(Locale.ENGLISH).hashCode();
	}

	/**
	 * The source is prepared before its duration, position and URI are read. DMSBrowseHelper sends
	 * its metadata with the URI, CloudBrowseHelper sends a mime code, and other source types send
	 * no URI.
	 */
	public void playSong() {
		if (dmsHelper == null)
			return;
		dmsHelper.prepare();

		this.durationSeconds = dmsHelper.getDurationSeconds();
		this.relTime = dmsHelper.getRelTime();
		if (dmsHelper instanceof DMSBrowseHelper) {
			dmrHelper.getDmrProcessor().setURI(dmsHelper.getURI(),
					dmsHelper.getMetaData());
		} else if (dmsHelper instanceof CloudBrowseHelper) {
			dmrHelper.getDmrProcessor().setURI(dmsHelper.getURI(),
					dmsHelper.getSmscMimeCode());
		}
	}

	/**
	 * relTime is passed so that previous in NORMAL mode can restart the current track. The result
	 * is true only when the source accepts the position and playSong completes; whether
	 * Integer.MAX_VALUE is accepted is up to setPlayPosition.
	 */
	public boolean playNextSong(boolean fromUser, boolean isNext) {
		boolean success = false;

		if (dmsHelper != null) {
			int nextPosition = playShuffleHelper.nextPlayPosition(fromUser,
					isNext, dmsHelper.getPlayPosition(), relTime);
			if (dmsHelper.setPlayPosition(nextPosition)) {
				try {
					playSong();
					success = true;
				} catch (Throwable e) {
					Log.w(TAG, "playing position " + nextPosition + " failed", e);
				}
			}
		}
		return success;
	}

	@Override
	public void onPlaySuccessed() {
	}

	@Override
	public void onUpdatePosition(long position, long duration) {
		if (this.isRenderControlEnabled) {
			this.relTime = (int) position;

			if (durationSeconds == 0) {
				durationSeconds = (int) duration;
			}
		}
	}

	@Override
	public void onUpdateVolume(int currentVolume) {
	}

	@Override
	public void onPaused() {
		this.transportState = TransportState.PAUSED_PLAYBACK;
	}

	@Override
	public void onStoped() {
		this.transportState = TransportState.STOPPED;

	}

	@Override
	public void onSetURI() {
	}

	@Override
	public void onPlayCompleted() {
		// relTime is reset so the next track starts at 0. fromUser false makes the REPEAT_ONE and
		// SHUFFLE_ONE modes replay the same track.
		this.transportState = TransportState.STOPPED;
		this.relTime = 0;
		playNextSong(false, true);
	}

	@Override
	public void onPlaying(DMRProcessor.PlaySourceType type) {
		this.transportState = TransportState.PLAYING;
	}

	@Override
	public void onActionFail(Action actionCallback, UpnpResponse response, String cause) {
	}

	public TransportState getTransportState() {
		return transportState;
	}

	public void setTransportState(TransportState transportState) {
		this.transportState = transportState;
	}

	public boolean needLoad() {
		return dmsHelper == null ? false : dmsHelper.needLoad();
	}

	public boolean isRenderControlEnabled() {
		return isRenderControlEnabled;
	}

	public void setRenderControlEnabled(boolean isRenderControlEnabled) {
		this.isRenderControlEnabled = isRenderControlEnabled;
	}

	public void play() {
		// Only DMS sources have a resumable transport; a cloud source restarts by sending its URI
		// again, and pause stops it through stopRadio.
		if (dmsHelper instanceof DMSBrowseHelper) {
			this.dmrHelper.getDmrProcessor().play();
		} else if (dmsHelper instanceof CloudBrowseHelper) {
			this.dmrHelper.getDmrProcessor().setURI(dmsHelper.getURI(),
					dmsHelper.getSmscMimeCode());
		}
	}

	public void pause() {
		if (dmsHelper instanceof DMSBrowseHelper) {
			dmrHelper.getDmrProcessor().pause();
		} else if (dmsHelper instanceof CloudBrowseHelper) {
			dmrHelper.getDmrProcessor().stopRadio();
		}
	}

	public void refresh() {

		// The listener is added again after the renderer helper refreshes, so position and state
		// callbacks keep reaching this helper.
		if (this.dmrHelper != null) {
			this.dmrHelper.refresh();
			this.dmrHelper.getDmrProcessor().addListener(this);
		}
	}

}
