/*
 * Sorts scan results in place by signal level, strongest first; null or single-entry lists are
 * left alone.
 */
package com.renridor.socket.util;

import android.net.wifi.ScanResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiListSort {

	// 按信号强度由强到弱排序
	public static void sort(final List<ScanResult> wifiList) {
		if (null == wifiList || wifiList.size() <= 1) {
			return;
		}
		Collections.sort(wifiList, new Comparator<ScanResult>() {
			@Override
			public int compare(ScanResult lhs, ScanResult rhs) {
				// Descending: compare(-70, -40) gives 30, so -40 dBm sorts first.
				return rhs.level - lhs.level;
			}
		});
	}
}
