// Stand-in for Google Play services (wearable): a data item to put, as built by PutDataMapRequest.
package com.google.android.gms.wearable;

public class PutDataRequest {
	final String mPath;
	final DataMap mDataMap;

	PutDataRequest(String path, DataMap dataMap) {
		mPath = path;
		mDataMap = dataMap;
	}

	@Override
	public String toString() {
		return "PutDataRequest[path=" + mPath + ", data=" + mDataMap + "]";
	}
}
