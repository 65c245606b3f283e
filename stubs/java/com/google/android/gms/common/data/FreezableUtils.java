// Stand-in for Google Play services (common.data): copies the entries of a buffer into a list that
// stays readable after the buffer is closed.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
	private FreezableUtils() {
	}

	public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
		ArrayList<T> list = new ArrayList<T>();
		for (T item : iterable) {
			// Items are added as they are; the library calls freeze() on each one to copy it.
			list.add(item);
		}
		return list;
	}
}
