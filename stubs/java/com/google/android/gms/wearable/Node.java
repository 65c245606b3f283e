// Stand-in for Google Play services (wearable): one device of the data layer (here the phone end or
// the watch end of this app, both in this process).
package com.google.android.gms.wearable;

public class Node {
	private final String mId;
	private final String mDisplayName;

	Node(String id, String displayName) {
		mId = id;
		mDisplayName = displayName;
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public String toString() {
		return "Node[" + mId + ", " + mDisplayName + "]";
	}
}
