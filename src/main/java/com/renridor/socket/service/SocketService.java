/*
 * Starts one reader thread for each device in DevUtil's list that has a socket but no thread yet.
 * Each thread loops over its socket, reading replies through the shared SocketFactory. It
 * broadcasts each reply as an ACTION_SOCKET Intent, with the reply bytes stored under the device's
 * IP as the extra key. A null reply or a zero length byte removes the device from the list and
 * ends the loop.
 */
package com.renridor.socket.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renridor.activity.NadApplication;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.SocketFactory;

public class SocketService extends Service {
	private SocketFactory sf = SocketFactory.getInstance();
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		for (DevEntity dev : DevUtil.getDevList()) {
			if (dev.getSocket() != null) {
				// The thread is stored on the entity, so later start commands skip devices that
				// already have a reader.
				if (dev.getThread() == null) {
					dev.setThread(new Thread(new GetInputStreanRunnable(dev)));
					dev.getThread().start();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	class GetInputStreanRunnable implements Runnable{
		private boolean connected = true;
		private DevEntity dev;
		public GetInputStreanRunnable(DevEntity dev) {
			this.dev = dev;
		}
		@Override
		public void run() {
			while (connected && dev.getSocket() != null) {
				byte[] bytesResponse = null;
				try {
					bytesResponse = sf.getResponse(dev.getSocket());
				} catch (Exception e) {
					// A read exception leaves bytesResponse null, so it also falls into the
					// removal branch below and stops this loop.
					connected = false;
				}
				// Index 1 is the frame's length byte; zero there is treated as a closed
				// connection.
				if (bytesResponse == null || bytesResponse[1] == 0) {
					DevUtil.removeDisconnectDev(dev.getUuid());
					connected = false;
				} else {
					Intent i = new Intent(NadApplication.ACTION_SOCKET);
					i.putExtra(dev.getIp(), bytesResponse);
					sendBroadcast(i);
				}
			}
		}
	}
}
