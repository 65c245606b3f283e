// Stand-in for Google Play services (wearable): builds a data item for a path from a DataMap.
package com.google.android.gms.wearable;

public class PutDataMapRequest {
	private final String mPath;
	private final DataMap mDataMap = new DataMap();

	private PutDataMapRequest(String path) {
		mPath = path;
	}

	public static PutDataMapRequest create(String path) {
		if (path == null || !path.startsWith("/")) {
			throw new IllegalArgumentException("A data item path starts with '/': " + path);
		}
		return new PutDataMapRequest(path);
	}

	public DataMap getDataMap() {
		return mDataMap;
	}

	/** Takes a copy, so later changes to the map do not reach the request. */
	public PutDataRequest asPutDataRequest() {
		return new PutDataRequest(mPath, new DataMap(mDataMap));
	}
}
