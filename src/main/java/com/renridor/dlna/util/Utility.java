package com.renridor.dlna.util;

import java.util.Locale;

public class Utility {

	/**
	 * Seconds as the time shown beside the progress bar: 205 gives "03:25", 3725 gives "1:02:05".
	 */
	public static String toTimeString(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, secs);
	}
}
