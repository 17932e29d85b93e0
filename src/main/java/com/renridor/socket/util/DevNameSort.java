/*
 * Sorts devices in place by name, ignoring case by upper-casing each name in the default locale
 * before comparing.
 */
package com.renridor.socket.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DevNameSort {

	// 按名称由小到大排序
	public static void sort(final List<DevEntity> devList) {
		// Null, empty and single-item lists are left untouched.
		if (null == devList || devList.size() <= 1) {
			return;
		}

		Collections.sort(devList, new Comparator<DevEntity>() {
			@Override
			public int compare(DevEntity lDev, DevEntity rDev) {
				String lDevName = lDev.getDevName().toUpperCase(Locale.getDefault());
				String rDevName = rDev.getDevName().toUpperCase(Locale.getDefault());
				return lDevName.compareTo(rDevName);
			}
		});
	}
}
