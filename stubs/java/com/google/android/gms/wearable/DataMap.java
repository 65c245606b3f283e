// Stand-in for Google Play services (wearable): the key/value content of a data item. Two maps with
// the same entries are equal, which the data layer uses to skip puts that change nothing.
package com.google.android.gms.wearable;

import java.util.HashMap;

public class DataMap {
	private final HashMap<String, Object> mMap = new HashMap<String, Object>();

	public DataMap() {
	}

	DataMap(DataMap source) {
		mMap.putAll(source.mMap);
	}

	public void putString(String key, String value) {
		mMap.put(key, value);
	}

	public void putLong(String key, long value) {
		mMap.put(key, Long.valueOf(value));
	}

	public void putInt(String key, int value) {
		mMap.put(key, Integer.valueOf(value));
	}

	/** Null when the key is absent or holds no string. */
	public String getString(String key) {
		Object value = mMap.get(key);
		return (value instanceof String) ? (String) value : null;
	}

	public int getInt(String key, int defaultValue) {
		Object value = mMap.get(key);
		return (value instanceof Integer) ? ((Integer) value).intValue() : defaultValue;
	}

	/** Null when the key is absent or holds no asset. */
	public Asset getAsset(String key) {
		Object value = mMap.get(key);
		return (value instanceof Asset) ? (Asset) value : null;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof DataMap) && mMap.equals(((DataMap) o).mMap);
	}

	@Override
	public int hashCode() {
		return mMap.hashCode();
	}

	@Override
	public String toString() {
		return mMap.toString();
	}
}
