/*
 * Pairs one renderer with the processor that drives it. The remote constructor keeps the device,
 * its two services and the socket entity looked up by UDN; the local one keeps only the
 * AudioManager and the local UDN. createProcessor chooses a LocalDMRProcessorImpl when no remote
 * device is held and a DMRProcessorImpl otherwise.
 */
package com.renridor.dlna.util;

import android.media.AudioManager;

import com.renridor.activity.NadApplication;
import com.renridor.dlna.processor.DMRProcessor;
import com.renridor.dlna.processor.DMRProcessorImpl;
import com.renridor.dlna.processor.LocalDMRProcessorImpl;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;

/**
 * A renderer and its processor: a speaker found over UPnP, whose socket entity is the DevEntity of
 * the same UDN, or this phone itself.
 */
public class DMRControlHelper {

	private String m_udn;
	private ControlPoint m_controlPoint;
	private RemoteDevice m_device;
	private RemoteService m_avtransport;
	private RemoteService m_renderingControl;
	private AudioManager m_audioManager;
	private DevEntity m_deviceSocket;
	private DMRProcessor m_dmrProcessor;

	public DMRControlHelper(String udn, ControlPoint controlPoint, RemoteDevice device,
			RemoteService avtransport, RemoteService renderingControl) {
		m_udn = udn;
		m_controlPoint = controlPoint;
		m_device = device;
		m_avtransport = avtransport;
		m_renderingControl = renderingControl;
		m_deviceSocket = DevUtil.getDev(udn);
		// Must come after the fields are set, since createProcessor reads them.
		m_dmrProcessor = createProcessor();
	}

	public DMRControlHelper(AudioManager audioManager) {
		m_udn = NadApplication.LOCAL_UDN;
		m_audioManager = audioManager;
		m_dmrProcessor = createProcessor();
	}

	private DMRProcessor createProcessor() {
		if (isLocalDevice()) {
			return new LocalDMRProcessorImpl(m_audioManager);
		}
		return new DMRProcessorImpl(m_avtransport, m_renderingControl, m_controlPoint, m_deviceSocket);
	}

	public DMRProcessor getDmrProcessor() {
		return m_dmrProcessor;
	}

	public boolean isLocalDevice() {
		// Only the AudioManager constructor leaves the device null.
		return m_device == null;
	}

	public String getDmrDisplayName() {
		if (isLocalDevice()) {
			return NadApplication.MY_MODEL;
		}
		// The socket entity's name wins over the UPnP friendly name when an entity was found.
		return m_deviceSocket != null ? m_deviceSocket.getDevName() : m_device.getDetails().getFriendlyName();
	}

	public DevEntity getDeviceSocket() {
		return m_deviceSocket;
	}

	public void setDeviceSocket(DevEntity deviceSocket) {
		m_deviceSocket = deviceSocket;
		// The processor gets the same entity; the local processor ignores it.
		m_dmrProcessor.setDevEntity(deviceSocket);
	}

	public String getDeviceUdn() {
		return m_udn;
	}

	/**
	 * Replaces the processor with a new one for the same renderer; its listeners must register
	 * again.
	 */
	public void refresh() {
		// The old processor is disposed first, which for the local one ends its position thread
		// and releases its player.
		m_dmrProcessor.dispose();
		m_dmrProcessor = createProcessor();
	}
}
