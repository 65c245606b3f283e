// Stand-in for Google Play services (wearable): a message received from another node.
package com.google.android.gms.wearable;

/**
 * Unlike Play services, it has no getter for data or source node.
 */
public class MessageEvent {
	private final String mSourceNodeId;
	private final String mPath;
	private final byte[] mData;

	MessageEvent(String sourceNodeId, String path, byte[] data) {
		mSourceNodeId = sourceNodeId;
		mPath = path;
		mData = data;
	}

	public String getPath() {
		return mPath;
	}

	@Override
	public String toString() {
		return "MessageEvent[path=" + mPath + ", source=" + mSourceNodeId + ", size="
				+ (mData == null ? 0 : mData.length) + "]";
	}
}
