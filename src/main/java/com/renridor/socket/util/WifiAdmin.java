package com.renridor.socket.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi: scans, their results and the network it is connected to.
 */
public class WifiAdmin {
	private WifiManager mWifiManager;
	private List<ScanResult> mWifiList = new ArrayList<ScanResult>();

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	/**
	 * Takes the latest scan results, which getWifiList then returns.
	 */
	public List<ScanResult> getScanResults() {
		List<ScanResult> results = mWifiManager.getScanResults();
		mWifiList = results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
		return mWifiList;
	}

	public List<ScanResult> getWifiList() {
		return mWifiList;
	}

	public String getSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? null : info.getSSID();
	}

	/**
	 * The security that Command.setWirelessSecurity takes, read from a ScanResult's capabilities
	 * such as "[WPA2-PSK-CCMP][ESS]".
	 */
	public static String scanSecurity(String capabilities) {
		if (capabilities == null) {
			return "NONE";
		} else if (capabilities.contains("WPA2")) {
			return "WPA2";
		} else if (capabilities.contains("WPA")) {
			return "WPA";
		} else if (capabilities.contains("WEP")) {
			return "WEP";
		}
		return "NONE";
	}

	/**
	 * The cipher that Command.setCipher takes: AES for CCMP, TKIP otherwise.
	 */
	public static String scanCipher(String capabilities) {
		if (capabilities != null && (capabilities.contains("CCMP") || capabilities.contains("AES"))) {
			return "AES";
		}
		return "TKIP";
	}
}
