/*
 * Turns off every StrictMode check for the calling thread, so network calls can run on it.
 */
package com.renridor.socket.util;

import android.os.StrictMode;

public class NetUiUtils {

	// 允许在主线程中进行网络操作
	public static void canNetWorkOperateInMainThread() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
