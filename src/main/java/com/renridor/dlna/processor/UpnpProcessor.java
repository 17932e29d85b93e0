package com.renridor.dlna.processor;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;

/**
 * Starts and binds the UPnP service for an activity, searches renderers and media servers and
 * passes the registry's events on to its listeners.
 */
public interface UpnpProcessor {

	public interface UpnpProcessorListener {
		/**
		 * The service is bound and its control point can be used.
		 */
		public void onStartComplete();

		public void onRemoteDeviceAdded(Device device);

		public void onRemoteDeviceRemoved(Device device);

		public void onLocalDeviceAdded(Device device);

		public void onLocalDeviceRemoved(Device device);
	}

	public void startUpnpService();

	public void stopUpnpService();

	public void bindUpnpService();

	public void unbindUpnpService();

	public void searchDMR();

	public void searchDMS();

	public ControlPoint getControlPoint();

	public void stopMusicServer();

	public void addListener(UpnpProcessorListener listener);

	public void removeListener(UpnpProcessorListener listener);
}
