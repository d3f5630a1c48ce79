package com.beldevio.android.appexe.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries. Entries are kept in access order, and once the map is full the
 * entry used least recently is dropped to make room for a new one. All methods are synchronized,
 * so one cache can be shared between threads.
 */
public class LruCache<K, V> {

	private final int maxSize;
	private final LinkedHashMap<K, V> map;

	/**
	 * @param maxSize the number of entries kept; must be at least 1
	 */
	public LruCache(int maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize <= 0");
		}
		this.maxSize = maxSize;
		this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > LruCache.this.maxSize;
			}
		};
	}

	/**
	 * Does not count as a use, so the order of the entries is left as it is.
	 */
	public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
	}

	/**
	 * Returns the value, or null when the key is absent, and marks the entry as used.
	 */
	public synchronized V get(K key) {
		return map.get(key);
	}

	/**
	 * Stores the value and returns the one it replaces, or null.
	 */
	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}

	public synchronized int size() {
		return map.size();
	}

	public int maxSize() {
		return maxSize;
	}
}
