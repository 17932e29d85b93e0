/*
 * Binds the app's UPnP service on behalf of one activity and relays the service's registry events
 * to listeners. When the binding connects, the music server is started on the service's UPnP stack
 * and this object joins the registry as a listener. Devices already in the registry are then
 * replayed as additions, and every listener hears onStartComplete. Until then m_upnpService is
 * null, so search does nothing and getControlPoint returns null; callers should wait for
 * onStartComplete. unbindUpnpService leaves the registry before unbinding so no further events
 * arrive.
 */
package com.renridor.dlna.processor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.renridor.activity.NadApplication;
import com.renridor.dlna.service.CoreUpnpService;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

/**
 * Registry callbacks arrive through the DefaultRegistryListener methods at the end and are
 * forwarded unchanged.
 */
public class UpnpProcessorImpl extends DefaultRegistryListener implements UpnpProcessor {
	private static final String TAG = UpnpProcessorImpl.class.getSimpleName();

	private Activity m_activity;
	private AndroidUpnpService m_upnpService;
	/**
	 * True only after bindService succeeded; it guards both against binding twice and against
	 * unbinding a connection that was never made.
	 */
	private boolean m_isBound = false;
	private List<UpnpProcessorListener> m_listeners = new ArrayList<UpnpProcessorListener>();

	private ServiceConnection m_serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			m_upnpService = (AndroidUpnpService) service;
			Log.i(TAG, "UPnP service bound");
			NadApplication app = (NadApplication) m_activity.getApplication();
			// The music server is started on each connection, before the known devices are
			// replayed.
			app.getMusicServer().start(m_upnpService.get(), m_activity);

			Registry registry = m_upnpService.getRegistry();
			// The listener is added before the device list is read, so a device that arrives in
			// between is still reported.
			registry.addListener(UpnpProcessorImpl.this);
			// Devices known before binding are told to the listeners as if they just came.
			for (Device device : registry.getDevices()) {
				if (device instanceof LocalDevice) {
					fireLocalDeviceAddedEvent(device);
				} else {
					fireRemoteDeviceAddedEvent(device);
				}
			}
			// The activity hears the start even when it never added itself as a listener.
			if (m_activity instanceof UpnpProcessorListener && !m_listeners.contains(m_activity)) {
				((UpnpProcessorListener) m_activity).onStartComplete();
			}
			// Listeners are called on a snapshot, so they may register or unregister from inside
			// the callback.
			for (UpnpProcessorListener listener : listenersCopy()) {
				listener.onStartComplete();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After this, search does nothing and getControlPoint returns null until the service
			// connects again.
			m_upnpService = null;
		}
	};

	public UpnpProcessorImpl(Activity activity) {
		m_activity = activity;
	}

	@Override
	public void startUpnpService() {
		m_activity.startService(new Intent(m_activity, CoreUpnpService.class));
	}

	@Override
	public void stopUpnpService() {
		m_activity.stopService(new Intent(m_activity, CoreUpnpService.class));
	}

	@Override
	public void bindUpnpService() {
		if (!m_isBound) {
			// Bound through the application context, which unbindUpnpService also uses to unbind
			// the same connection.
			m_isBound = m_activity.getApplicationContext().bindService(
					new Intent(m_activity, CoreUpnpService.class), m_serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void unbindUpnpService() {
		if (m_isBound) {
			if (m_upnpService != null) {
				// Leaving the registry first stops device events from reaching listeners after the
				// unbind.
				m_upnpService.getRegistry().removeListener(this);
			}
			m_activity.getApplicationContext().unbindService(m_serviceConnection);
			m_isBound = false;
			m_upnpService = null;
		}
	}

	@Override
	public void searchDMR() {
		search("MediaRenderer");
	}

	@Override
	public void searchDMS() {
		search("MediaServer");
	}

	private void search(String deviceType) {
		if (m_upnpService != null) {
			// The search targets UDA device type version 1, for example
			// urn:schemas-upnp-org:device:MediaRenderer:1.
			m_upnpService.getControlPoint().search(
					new UDADeviceTypeHeader(new UDADeviceType(deviceType, 1)));
		}
	}

	@Override
	public ControlPoint getControlPoint() {
		return m_upnpService == null ? null : m_upnpService.getControlPoint();
	}

	@Override
	public void stopMusicServer() {
		NadApplication app = (NadApplication) m_activity.getApplication();
		app.getMusicServer().stop();
	}

	@Override
	public void addListener(UpnpProcessorListener listener) {
		synchronized (m_listeners) {
			// A listener added twice is kept once, so it hears each event once.
			if (!m_listeners.contains(listener)) {
				m_listeners.add(listener);
			}
		}
	}

	@Override
	public void removeListener(UpnpProcessorListener listener) {
		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}

	private List<UpnpProcessorListener> listenersCopy() {
		synchronized (m_listeners) {
			return new ArrayList<UpnpProcessorListener>(m_listeners);
		}
	}

	private void fireRemoteDeviceAddedEvent(Device device) {
		for (UpnpProcessorListener listener : listenersCopy()) {
			listener.onRemoteDeviceAdded(device);
		}
	}

	private void fireLocalDeviceAddedEvent(Device device) {
		for (UpnpProcessorListener listener : listenersCopy()) {
			listener.onLocalDeviceAdded(device);
		}
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		fireRemoteDeviceAddedEvent(device);
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		for (UpnpProcessorListener listener : listenersCopy()) {
			listener.onRemoteDeviceRemoved(device);
		}
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {
		fireLocalDeviceAddedEvent(device);
	}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
		for (UpnpProcessorListener listener : listenersCopy()) {
			listener.onLocalDeviceRemoved(device);
		}
	}
}
