/*
 * Singleton string-to-string map backed by a ConcurrentHashMap, so concurrent puts and gets are
 * supported. A missing key reads as null, and a null key or value throws NullPointerException.
 */
package com.ralverio.companionutil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyValueCache {
	private final Map<String, String> enttry;
	private static KeyValueCache instance = null;
	
	public static KeyValueCache getInstance() {
		if (instance == null) {
			instance = new KeyValueCache();
		}
		return instance;
	}
	
	private KeyValueCache() {
		enttry = new ConcurrentHashMap<String, String>(); 
	}
	
	public String getValue(String key) {
		return enttry.get(key);
	}
	
	public void putValue(String key, String value) {
		enttry.put(key, value);
	}
		
	protected void clearAll() {
		enttry.clear();
	}	
}
