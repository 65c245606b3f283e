// Stand-in for Google Play services (wearable): a stored data item, addressed by
// wear://<source node id><path>.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
	private final Uri mUri;
	final DataMap mDataMap;

	DataItem(Uri uri, DataMap dataMap) {
		mUri = uri;
		mDataMap = dataMap;
	}

	public Uri getUri() {
		return mUri;
	}

	@Override
	public String toString() {
		return "DataItem[uri=" + mUri + ", data=" + mDataMap + "]";
	}
}
