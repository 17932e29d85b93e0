/*
 * Relays the outcome of a Cling GetVolume request to a DMRProcessorImpl: a failure goes to its
 * fail listeners, and a received volume goes to its volume listeners, which drop it while
 * m_canUpdateVolume is false.
 */
package com.renridor.dlna.processor;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;

class GetVolumeCallback extends GetVolume {

	final DMRProcessorImpl processor;

	GetVolumeCallback(DMRProcessorImpl processorImpl, Service service) {
		super(service);
		processor = processorImpl;
	}

	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		// defaultMsg is passed without the action-name prefix the processor's own callbacks add.
		processor.fireOnFailEvent(invocation.getAction(), operation, defaultMsg);
	}

	@Override
	public void received(ActionInvocation actionInvocation, int currentVolume) {
		processor.fireUpdateVolumeEvent(currentVolume);
	}
}
