package com.renridor.dlna.ui;

import android.app.Activity;

import com.renridor.dlna.processor.UpnpProcessor;

import org.fourthline.cling.model.meta.Device;

/**
 * An activity that hears the UpnpProcessor: the service being ready and devices coming and
 * going. Every event is ignored unless a subclass overrides it.
 */
public class UpnpListenerActivity extends Activity implements UpnpProcessor.UpnpProcessorListener {

	@Override
	public void onStartComplete() {
	}

	@Override
	public void onRemoteDeviceAdded(Device device) {
	}

	@Override
	public void onRemoteDeviceRemoved(Device device) {
	}

	@Override
	public void onLocalDeviceAdded(Device device) {
	}

	@Override
	public void onLocalDeviceRemoved(Device device) {
	}
}
