/*
 * Passes tag, message and an optional throwable straight to android.util.Log at verbose or error
 * level.
 */
package com.mlsdev.android.vtuner.utils;

import android.util.Log;

/**
 * Logging of the radio browser.
 */
public class DebugLog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		Log.v(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
