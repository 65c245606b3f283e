// Stand-in for Google Play services (wearable): binary content carried in a DataMap. Nothing in the
// app puts assets; DataApi.getFdForAsset reads the bytes back as a stream.
package com.google.android.gms.wearable;

public final class Asset {
	final byte[] mData;

	Asset(byte[] data) {
		mData = data;
	}
}
