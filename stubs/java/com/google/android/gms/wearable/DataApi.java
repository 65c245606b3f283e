// Stand-in for Google Play services (wearable): data items shared by all nodes (implemented by
// DataLayer in this process).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;

public interface DataApi {

	interface DataListener {
		void onDataChanged(DataEventBuffer dataEvents);
	}

	interface DataItemResult {
		Status getStatus();
	}

	interface GetFdForAssetResult {
		/** Null when the asset is unknown. */
		InputStream getInputStream();
	}

	/** Stores the item and tells the data listeners of every node when its content changed. */
	PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

	PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset);

	void addListener(GoogleApiClient client, DataListener listener);

	void removeListener(GoogleApiClient client, DataListener listener);
}
