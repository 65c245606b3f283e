// Stand-in for Google Play services (wearable): one-shot messages to one node (implemented by
// DataLayer in this process).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface MessageApi {

	interface MessageListener {
		void onMessageReceived(MessageEvent messageEvent);
	}

	interface SendMessageResult {
		Status getStatus();
	}

	PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

	void addListener(GoogleApiClient client, MessageListener listener);

	void removeListener(GoogleApiClient client, MessageListener listener);
}
