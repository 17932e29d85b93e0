package com.renridor.dlna.music;

import java.util.HashMap;

import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/**
 * The folders and tracks that the phone's media server offers, by object id. The root, id "0",
 * always exists.
 */
public class ContentTree {

	public static final String ROOT_ID = "0";

	private static HashMap<String, ContentNode> contentMap = new HashMap<String, ContentNode>();

	static {
		Container root = new Container();
		root.setId(ROOT_ID);
		root.setParentID("-1");
		root.setTitle("Music");
		root.setCreator("NAD");
		root.setRestricted(true);
		root.setSearchable(true);
		root.setWriteStatus(WriteStatus.NOT_WRITABLE);
		root.setClazz(new org.fourthline.cling.support.model.DIDLObject.Class("object.container"));
		root.setChildCount(0);
		contentMap.put(ROOT_ID, new ContentNode(root));
	}

	public static synchronized ContentNode getNode(String id) {
		return contentMap.get(id);
	}

	/**
	 * Adds a track under the root; path is the file that the media server's HTTP side serves.
	 */
	public static synchronized void addItem(Item item, String path) {
		contentMap.put(item.getId(), new ContentNode(item, path));
		Container root = getNode(ROOT_ID).getContainer();
		root.addItem(item);
		root.setChildCount(root.getItems().size());
	}

	/**
	 * Removes every track, leaving the empty root.
	 */
	public static synchronized void clear() {
		ContentNode root = contentMap.get(ROOT_ID);
		contentMap.clear();
		contentMap.put(ROOT_ID, root);
		root.getContainer().getItems().clear();
		root.getContainer().setChildCount(0);
	}

	public static class ContentNode {
		private Container container;
		private Item item;
		private String fullPath;

		public ContentNode(Container container) {
			this.container = container;
		}

		public ContentNode(Item item, String fullPath) {
			this.item = item;
			this.fullPath = fullPath;
		}

		public Container getContainer() {
			return container;
		}

		public Item getItem() {
			return item;
		}

		public String getFullPath() {
			return fullPath;
		}

		public boolean isItem() {
			return item != null;
		}
	}
}
