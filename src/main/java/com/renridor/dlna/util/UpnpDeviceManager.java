/*
 * Keeps one process-wide catalogue of UPnP devices, filled by the listener callbacks. Remote
 * renderers and servers go to two maps and local media servers to a third, and removals delete by
 * UDN. The maps are ConcurrentHashMaps and the getters return them live, so callers see later
 * changes.
 */
package com.renridor.dlna.util;

import com.renridor.dlna.processor.UpnpProcessor;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.model.meta.Device;

/**
 * The renderers and media servers seen on the network, and the phone's own media server, each
 * keyed by its UDN.
 */
public class UpnpDeviceManager implements UpnpProcessor.UpnpProcessorListener {

	private static final String DMR_TYPE = "MediaRenderer";
	private static final String DMS_TYPE = "MediaServer";
	private static final UpnpDeviceManager mInstance = new UpnpDeviceManager();

	private Map<String, Device> m_remoteDmrMap = new ConcurrentHashMap<String, Device>();
	private Map<String, Device> m_remoteDmsMap = new ConcurrentHashMap<String, Device>();
	private Map<String, Device> m_localDmsMap = new ConcurrentHashMap<String, Device>();

	public static UpnpDeviceManager getInstance() {
		return mInstance;
	}

	public Collection<Device> getRemoteDmr() {
		return m_remoteDmrMap.values();
	}

	public Map<String, Device> getRemoteDmrMap() {
		return m_remoteDmrMap;
	}

	public Map<String, Device> getRemoteDmsMap() {
		return m_remoteDmsMap;
	}

	public Map<String, Device> getLocalDmsMap() {
		return m_localDmsMap;
	}

	public void clear() {
		m_remoteDmrMap.clear();
		m_remoteDmsMap.clear();
		m_localDmsMap.clear();
	}

	private static String udn(Device device) {
		// Keys use the UDN's string form, so a device that is announced again replaces its entry.
		return device.getIdentity().getUdn().toString();
	}

	@Override
	public void onStartComplete() {
	}

	@Override
	public void onRemoteDeviceAdded(Device device) {
		// This is the bare type name: for urn:schemas-upnp-org:device:MediaServer:1 it is
		// MediaServer; other types are not kept.
		String type = device.getType().getType();
		if (DMR_TYPE.equals(type)) {
			m_remoteDmrMap.put(udn(device), device);
		} else if (DMS_TYPE.equals(type)) {
			m_remoteDmsMap.put(udn(device), device);
		}
	}

	@Override
	public void onRemoteDeviceRemoved(Device device) {
		// The type is not checked on removal; removing an absent key from either map has no
		// effect.
		m_remoteDmrMap.remove(udn(device));
		m_remoteDmsMap.remove(udn(device));
	}

	@Override
	public void onLocalDeviceAdded(Device device) {
		// Local renderers are not kept.
		if (DMS_TYPE.equals(device.getType().getType())) {
			m_localDmsMap.put(udn(device), device);
		}
	}

	@Override
	public void onLocalDeviceRemoved(Device device) {
		m_localDmsMap.remove(udn(device));
	}
}
