// Stand-in for Google Play services (wearable): one change of a data item.
package com.google.android.gms.wearable;

public class DataEvent {
	public static final int TYPE_CHANGED = 1;
	public static final int TYPE_DELETED = 2;

	private final int mType;
	private final DataItem mItem;

	DataEvent(int type, DataItem item) {
		mType = type;
		mItem = item;
	}

	public int getType() {
		return mType;
	}

	public DataItem getDataItem() {
		return mItem;
	}

	@Override
	public String toString() {
		return "DataEvent[type=" + (mType == TYPE_CHANGED ? "changed" : "deleted") + ", item=" + mItem + "]";
	}
}
