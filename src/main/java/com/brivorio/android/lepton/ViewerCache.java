/*
 * Keeps downloaded files' bytes in memory by name and evicts the least recently accessed entry
 * once more than maxEntries are held. Every access is synchronized on the cache.
 */
package com.brivorio.android.lepton;

import java.util.LinkedHashMap;
import java.util.Map;

/** In-memory cache of downloaded files for the viewer, dropping the least recently used. */
public class ViewerCache {

	private LinkedHashMap<String, byte[]> map;

	public ViewerCache(final int maxEntries) {
		// The true access-order flag makes both get and put move an entry to the newest end. For
		// example, with maxEntries 2, putting a and b, getting a, then putting c evicts b.
		map = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public synchronized byte[] get(String filename) {
		return map.get(filename);
	}

	public synchronized void put(String filename, byte[] data) {
		// Null data is never stored, so a null from get means the name is absent.
		if (data != null) map.put(filename, data);
	}

	public synchronized void clear() {
		map.clear();
	}
}
