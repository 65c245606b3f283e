// Stand-in for Google Play services (wearable): the nodes a client can reach (implemented by
// DataLayer in this process).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

public interface NodeApi {

	interface NodeListener {
		void onPeerConnected(Node peer);

		void onPeerDisconnected(Node peer);
	}

	interface GetConnectedNodesResult {
		List<Node> getNodes();
	}

	/** The other nodes (not the client's own). */
	PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

	void addListener(GoogleApiClient client, NodeListener listener);

	void removeListener(GoogleApiClient client, NodeListener listener);
}
