/*
 * Runs a device search and reports the outcome to a Handler: messages 1 and 16 on success, or 2
 * when nothing is found. The run path closes every socket, clears DevUtil, and turns the UPnP
 * renderers into candidates. It then probes those candidates and prunes the playback helpers whose
 * device has vanished.
 */
package com.renridor.socket.util;

import android.os.Handler;
import android.util.Log;

import com.renridor.activity.NadApplication;
import com.renridor.dlna.util.PlaybackHelper;
import com.renridor.dlna.util.UpnpDeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DevSearcher implements Runnable {
	private static final String TAG = DevSearcher.class.getSimpleName();

	private Handler m_handler;

	public DevSearcher(Handler handler) {
		m_handler = handler;
	}

	@Override
	public void run() {
		searchWithDMR();
	}

	private void searchWithDMR() {
		SocketFactory.getInstance().closeAllSocket();
		DevUtil.clear();

		// Find DMR devices
		DevUtil.findDevs(UpnpDeviceManager.getInstance().getRemoteDmr().toArray());
		DevUtil.createSockets();

		// Helpers are only reconciled when at least one device connected; with none found,
		// existing helpers stay in the map.
		if (DevUtil.getDevList().size() != 0) {
			// Remove playback helpers whose device is gone
			Iterator<String> iterator = NadApplication.PLAYBACK_HELPER_MAP.keySet().iterator();
			// Lost keys are collected and removed after the loop, since removing from the map
			// while iterating its key set would throw ConcurrentModificationException.
			List<String> lostDevs = new ArrayList<>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (!key.equals(NadApplication.LOCAL_UDN)) {
					DevEntity keyDev = DevUtil.getDev(key);
					if (keyDev == null) {
						lostDevs.add(key);
					}
					else {
						// Refresh device socket.
						PlaybackHelper playback = NadApplication.PLAYBACK_HELPER_MAP.get(key);
						// Surviving helpers are given the fresh DevEntity, since the sockets from
						// the previous search were closed at the start.
						playback.getDmrHelper().setDeviceSocket(keyDev);
					}
				}
			}

			for (String lost : lostDevs) {
				NadApplication.PLAYBACK_HELPER_MAP.get(lost).getDmrHelper().getDmrProcessor().dispose();
				NadApplication.PLAYBACK_HELPER_MAP.remove(lost);
			}

			DevNameSort.sort(DevUtil.getDevList()); // 按名称由小到大排序
			m_handler.sendEmptyMessage(1); // search ok
			m_handler.sendEmptyMessage(16); // device updated
		}
		else {
			m_handler.sendEmptyMessage(2); // no device found
		}
	}

	/**
	 * Same flow as searchWithDMR, but candidates are gathered by an SSDPUtil search between the
	 * clear and createSockets calls, and playback helpers are not reconciled.
	 */
	private void searchWithSSDP() {
		SocketFactory.getInstance().closeAllSocket();
		DevUtil.clear();
		SSDPUtil ssdpUtil = new SSDPUtil();
		long startTime = System.currentTimeMillis();
		Log.d(TAG, "SSDP searching...");
		ssdpUtil.searchDevices();
		ssdpUtil.close();
		long endTime = System.currentTimeMillis();
		Log.d(TAG, "SSDP search time:" + (endTime - startTime) + " count:" + DevUtil.getDevList().size());
		DevUtil.createSockets();

		if (DevUtil.getDevList().size() == 0) {
			m_handler.sendEmptyMessage(2); // no device found
		}
		else {
			DevNameSort.sort(DevUtil.getDevList()); // 按名称由小到大排序
			m_handler.sendEmptyMessage(1); // search ok
			m_handler.sendEmptyMessage(16); // device updated
		}
	}
}
