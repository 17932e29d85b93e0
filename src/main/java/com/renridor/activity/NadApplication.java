/*
 * Holds process-wide state for the app. onCreate reads the package version name into a static
 * field and creates the MusicServer that getMusicServer returns. The playback helper for the
 * selected renderer is looked up by its UDN in a static map shared by every caller. The class also
 * keeps two browse-helper slots and two playback flags that are linked: marking a new song clears
 * the Spotify flag.
 */
package com.renridor.activity;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.renridor.dlna.music.MusicServer;
import com.renridor.dlna.util.BaseBrowseHelper;
import com.renridor.dlna.util.PlaybackHelper;

import java.util.HashMap;

public class NadApplication extends Application{
	private static final String TAG = "NadApplication";
	public static final String MY_MODEL = Build.MODEL;
	public static String VERSION_NAME = "";
	public static String LOCAL_IP = "";
	public static String LOCAL_UDN = "";
	public static final String ACTION_SOCKET = "com.renridor.client";
	
	private MusicServer musicServer;
	/**
	 * Keyed by renderer UDN; getCurrentPlaybackHelper reads it with the UDN stored in
	 * currentdmrDeviceUdn.
	 */
	public static HashMap<String, PlaybackHelper> PLAYBACK_HELPER_MAP = new HashMap<String, PlaybackHelper>();
	
	private String currentdmrDeviceUdn = "";
	
	public String getCurrentDmrDeviceUdn() {
		return currentdmrDeviceUdn;
	}

	public void setCurrentDmrDeviceUdn(String dmrDeviceUdn) {
		currentdmrDeviceUdn = dmrDeviceUdn;
	}

	public PlaybackHelper getCurrentPlaybackHelper(){
		// HashMap.get returns null when no helper has been put under the current UDN, so callers
		// must handle null.
		return PLAYBACK_HELPER_MAP.get(currentdmrDeviceUdn);
	}
	
	private BaseBrowseHelper dmsBrowseHelperSaved = null;
	private BaseBrowseHelper browseHelperTemp = null;
	
	public BaseBrowseHelper getBrowseHelperTemp() {
		return browseHelperTemp;
	}

	public void setBrowseHelperTemp(BaseBrowseHelper browseHelperTemp) {
		this.browseHelperTemp = browseHelperTemp;
	}

	public BaseBrowseHelper getBrowseHelperSaved() {
		return dmsBrowseHelperSaved;
	}

	public void setBrowseHelperSaved(BaseBrowseHelper dmsBrowseHelperSaved) {
		this.dmsBrowseHelperSaved = dmsBrowseHelperSaved;
	}


	private boolean isPlayNewSong = false;
	
	public boolean isPlayNewSong() {
		return isPlayNewSong;
	}

	public void setPlayNewSong(boolean isPlayNewSong) {
		this.isPlayNewSong = isPlayNewSong;
		// Starting a new song turns the Spotify flag off, so isSpotifyPlaying reports false until
		// setSpotifyPlaying sets it again.
		if(isPlayNewSong){
			isSpotify = false;
		}
	}

	public MusicServer getMusicServer() {
		return musicServer;
	}


	@Override
	public void onCreate() {
		Log.i(TAG, "onCreated");
		super.onCreate();
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// If the package lookup throws, VERSION_NAME keeps its initial value.
			VERSION_NAME = pinfo.versionName;        
		} 
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 

		musicServer = new MusicServer();
		
		isPlayNewSong = false;
	}
	
	@Override
	public void onTerminate() {
		Log.i(TAG, "onTerminated");
		super.onTerminate();
	}
	
	private boolean isSpotify = false;
	
	public void setSpotifyPlaying(boolean spotifyPlaying){
		isSpotify = spotifyPlaying;
	}
	
	public boolean isSpotifyPlaying(){
		return isSpotify;
	}
}
