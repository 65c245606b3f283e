// Stand-in for Google Play services (wearable): a service that receives data changes and messages for
// its node while it runs. It registers with the in-process DataLayer in onCreate; when an event
// arrives for a node whose listener service (declared in the manifest) is not running, the
// DataLayer starts it and hands over the event once it has registered.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		DataLayer.INSTANCE.registerService(this);
	}

	@Override
	public void onDestroy() {
		DataLayer.INSTANCE.unregisterService(this);
		super.onDestroy();
	}

	/** Not bound: the data layer reaches the service through its registration. */
	@Override
	public IBinder onBind(Intent intent) {
		// Null for every intent, unlike Play services, whose listener service returns its binder
		// to the bind-listener action.
		return null;
	}

	public void onDataChanged(DataEventBuffer dataEvents) {
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	public void onPeerConnected(Node peer) {
	}

	public void onPeerDisconnected(Node peer) {
	}
}
