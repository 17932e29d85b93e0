package com.renridor.dlna.processor;

import java.util.List;
import java.util.Map;

import org.fourthline.cling.support.model.DIDLObject;

/**
 * DMS设备处理类: browses the folders of a media server.
 */
public interface DMSProcessor {

	public interface DMSProcessorListener {
		/**
		 * The children of the browsed folder, under "Containers" and "Items".
		 */
		public void onBrowseComplete(Map<String, List<? extends DIDLObject>> data);

		public void onBrowseFail(String errorInfo);
	}

	public void browse(String objectId);

	public void addListener(DMSProcessorListener listener);

	public void removeListener(DMSProcessorListener listener);
}
