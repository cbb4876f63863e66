/*
 * A mutable pair of strings with no checks: either part may be null, and the same key may appear
 * in several pairs.
 */
package com.selnenia.emc.nw.model;

/**
 * A key and value pair, as MonitoringRequest carries its sort and filter items.
 */
public class KeyValue {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Prints both parts; a null part appears as the word null.
		return "KeyValue [key=" + key + ", value=" + value + "]";
	}
}
