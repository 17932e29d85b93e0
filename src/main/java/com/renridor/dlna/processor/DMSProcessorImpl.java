/*
 * Asks a media server's ContentDirectory service for the direct children of one object and hands
 * the answer to every registered listener. browse only sends the request through the control
 * point. The result arrives later on the Browse callback, which splits the content into containers
 * and items or passes on the failure message. The listener list is shared with that callback and
 * is locked for each change and copy.
 */
package com.renridor.dlna.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;

/**
 * Browses a media server's ContentDirectory one folder at a time.
 */
public class DMSProcessorImpl implements DMSProcessor {

	private Device m_device;
	private ControlPoint m_controlPoint;
	private List<DMSProcessorListener> m_listeners = new ArrayList<DMSProcessorListener>();

	public DMSProcessorImpl(Device device, ControlPoint controlPoint) {
		m_device = device;
		m_controlPoint = controlPoint;
	}

	@Override
	public void browse(String objectId) {
		Service contentDirectory = m_device.findService(new UDAServiceType("ContentDirectory"));
		// Only the object's immediate children are asked for; by the ContentDirectory standard the
		// root's id is "0".
		m_controlPoint.execute(new Browse(contentDirectory, objectId, BrowseFlag.DIRECT_CHILDREN) {
			@Override
			public void received(ActionInvocation actionInvocation, DIDLContent didl) {
				// A fresh map is built for each reply, keyed by the two names the listener
				// interface documents.
				Map<String, List<? extends DIDLObject>> result = new HashMap<String, List<? extends DIDLObject>>();
				result.put("Containers", didl.getContainers());
				result.put("Items", didl.getItems());
				// Listeners are called on a copy, so one may add or remove listeners from inside
				// its callback.
				for (DMSProcessorListener listener : listenersCopy()) {
					listener.onBrowseComplete(result);
				}
			}

			@Override
			public void updateStatus(Status status) {
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				for (DMSProcessorListener listener : listenersCopy()) {
					listener.onBrowseFail(defaultMsg);
				}
			}
		});
	}

	private List<DMSProcessorListener> listenersCopy() {
		synchronized (m_listeners) {
			return new ArrayList<DMSProcessorListener>(m_listeners);
		}
	}

	@Override
	public void addListener(DMSProcessorListener listener) {
		synchronized (m_listeners) {
			m_listeners.add(listener);
		}
	}

	@Override
	public void removeListener(DMSProcessorListener listener) {
		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}
}
