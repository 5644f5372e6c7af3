/*
 * Wraps an access-ordered LinkedHashMap behind synchronized methods. Each get or put marks its
 * entry as recent, and once the size passes the capacity the least recently used entry is dropped.
 */
package com.welrirel.library;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 限定容量的缓存，超出容量时移除最久未使用的项 (LRU)
 */
public class SharpCache {

	private final LinkedHashMap<Object, Object> map;

	public SharpCache(final int capacity) {
		map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				// Checked after each put; e.g. capacity 2: put a, put b, get a, put c evicts b.
				return size() > capacity;
			}
		};
	}

	public synchronized void put(Object key, Object value) {
		map.put(key, value);
	}

	public synchronized Object get(Object key) {
		return map.get(key);
	}

	public synchronized boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public synchronized void Clear() {
		map.clear();
	}
}
