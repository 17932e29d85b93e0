package com.mlsdev.android.vtuner.utils;

import com.mlsdev.android.vtuner.data.ItemBase;
import com.mlsdev.android.vtuner.data.RadioStationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The radio lists already loaded, by location key ("root", "root>Genres", ...), and the ids of the
 * favourite stations.
 */
public class Cache {

	private static final Cache mInstance = new Cache();
	private HashMap<String, List<ItemBase>> mLists = new HashMap<String, List<ItemBase>>();
	private HashSet<String> mFavorites = new HashSet<String>();
	private boolean mHasGetFavorite = false;

	public static Cache getInstance() {
		return mInstance;
	}

	public synchronized boolean IsEmpty() {
		return mLists.isEmpty();
	}

	public synchronized List<ItemBase> getList(String location) {
		return mLists.get(location);
	}

	public synchronized void addList(String location, List<ItemBase> list) {
		mLists.put(location, list);
	}

	/**
	 * Adds a further page to the list held under the key, the same list object that is shown.
	 */
	public synchronized void appendToList(String location, List<ItemBase> list) {
		List<ItemBase> cached = mLists.get(location);
		if (cached == null) {
			mLists.put(location, new ArrayList<ItemBase>(list));
		} else {
			cached.addAll(list);
		}
	}

	/**
	 * Drops every list whose key contains the given part, such as "Favorites".
	 */
	public synchronized void removeAll(String part) {
		Iterator<String> keys = mLists.keySet().iterator();
		while (keys.hasNext()) {
			if (keys.next().contains(part)) {
				keys.remove();
			}
		}
	}

	public synchronized boolean hasGetFavorite() {
		return mHasGetFavorite;
	}

	public synchronized void setHasGetFavorite(boolean hasGetFavorite) {
		mHasGetFavorite = hasGetFavorite;
	}

	public synchronized void addFavorite(RadioStationItem item) {
		mFavorites.add(item.getStationId());
	}

	public synchronized void removeFavorite(RadioStationItem item) {
		mFavorites.remove(item.getStationId());
	}

	public synchronized boolean isFavorite(RadioStationItem item) {
		return mFavorites.contains(item.getStationId());
	}
}
