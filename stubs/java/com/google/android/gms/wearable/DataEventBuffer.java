// Stand-in for Google Play services (wearable): the data events handed to a listener. Its entries are
// released by close(), so a listener that keeps them freezes them first (FreezableUtils).
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
	private List<DataEvent> mEvents;

	DataEventBuffer(List<DataEvent> events) {
		mEvents = new ArrayList<DataEvent>(events);
	}

	@Override
	public Iterator<DataEvent> iterator() {
		return Collections.unmodifiableList(mEvents).iterator();
	}

	public void close() {
		mEvents = Collections.emptyList();
	}

	@Override
	public String toString() {
		return "DataEventBuffer[count=" + mEvents.size() + "]";
	}
}
