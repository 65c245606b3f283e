// Stand-in for the Google Play services data layer, a device service that is not here. This app
// carries both ends of its wearable link (the phone end and the watch end) in one process, so this
// class is both devices' data layer at once: two nodes, "phone" and "watch"; a class belongs to the
// watch node when it lives in one of WATCH_PACKAGES, otherwise to the phone node.
// - Messages (MessageApi.sendMessage) go to the target node only: its live MessageListeners and its
//   WearableListenerServices.
// - Data items (DataApi.putDataItem) are stored under wear://<source node><path>; a put that changes
//   the item's content is announced to the DataListeners and WearableListenerServices of every node.
// - A WearableListenerService declared in the manifest but not running is started, and gets the
//   event once it has registered (in its onCreate).
// - A node out of reach (setInReach, the host's part: a phone away from its watch) and the others
//   do not see each other among the connected nodes, and messages between them fail.
// Every callback (listeners, services, result callbacks, connection callbacks) runs on the main thread.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DataLayer {
	private static final String TAG = "DataLayer";

	static final DataLayer INSTANCE = new DataLayer();

	/** This app's watch end; every other class is on the phone end. */
	private static final String[] WATCH_PACKAGES = {
			"com.vmware.beacon.wear.ui",
			"com.vmware.beacon.wear.service" };

	private static final Node PHONE = new Node("phone", "Phone");
	private static final Node WATCH = new Node("watch", "Watch");
	private static final Node[] NODES = { PHONE, WATCH };

	// Any non-zero status code is a failure.
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_NOT_CONNECTED = 1;
	private static final int STATUS_UNKNOWN_NODE = 2;

	final DataApi dataApi = new DataApiImpl();
	final MessageApi messageApi = new MessageApiImpl();
	final NodeApi nodeApi = new NodeApiImpl();

	private Context mAppContext;
	private List<String> mDeclaredServices;
	private final Map<String, DataItem> mItems = new HashMap<String, DataItem>();
	private final List<Registration<DataApi.DataListener>> mDataListeners = new ArrayList<Registration<DataApi.DataListener>>();
	private final List<Registration<MessageApi.MessageListener>> mMessageListeners = new ArrayList<Registration<MessageApi.MessageListener>>();
	private final List<WearableListenerService> mServices = new ArrayList<WearableListenerService>();
	private final Map<String, List<ServiceCall>> mPending = new HashMap<String, List<ServiceCall>>();
	private final Set<Node> mAway = new HashSet<Node>();

	private DataLayer() {
	}

	/** A listener added through a client; it stops receiving once the client disconnects. */
	private static final class Registration<L> {
		final GoogleApiClient client;
		final Node node;
		final L listener;

		Registration(GoogleApiClient client, Node node, L listener) {
			this.client = client;
			this.node = node;
			this.listener = listener;
		}
	}

	private interface ServiceCall {
		void deliver(WearableListenerService service);
	}

	///////////////////////////////////////
	// Nodes
	///////////////////////////////////////

	private static Node nodeOfClass(String className) {
		for (String pkg : WATCH_PACKAGES) {
			if (className.startsWith(pkg + ".")) {
				return WATCH;
			}
		}
		return PHONE;
	}

	private synchronized Node nodeOf(GoogleApiClient client) {
		Context ctx = client.getContext();
		if (ctx == null) {
			return PHONE;
		}
		useApplication(ctx.getApplicationContext());
		return nodeOfClass(ctx.getClass().getName());
	}

	private static Node findNode(String nodeId) {
		for (Node node : NODES) {
			if (node.getId().equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	/** Stand-in plumbing for the host (not a caller's member): a node leaves the others' reach or comes back. */
	synchronized void setInReach(Context app, String nodeId, boolean inReach) {
		useApplication(app);
		if (inReach) {
			mAway.remove(findNode(nodeId));
		} else {
			mAway.add(findNode(nodeId));
		}
	}

	private synchronized boolean isInReach(Node node) {
		return !mAway.contains(node);
	}

	/**
	 * The state belongs to one running application. A process has only one, but a test runner that
	 * starts a new one per test starts the data layer afresh with it.
	 */
	private synchronized void useApplication(Context app) {
		if (app != null && app != mAppContext) {
			if (mAppContext != null) {
				mItems.clear();
				mDataListeners.clear();
				mMessageListeners.clear();
				mServices.clear();
				mPending.clear();
				mAway.clear();
				mDeclaredServices = null;
			}
			mAppContext = app;
		}
	}

	///////////////////////////////////////
	// Listener services
	///////////////////////////////////////

	synchronized void registerService(WearableListenerService service) {
		useApplication(service.getApplicationContext());
		mServices.add(service);
		List<ServiceCall> pending = mPending.remove(service.getClass().getName());
		if (pending != null) {
			for (ServiceCall call : pending) {
				postToService(service, call);
			}
		}
	}

	synchronized void unregisterService(WearableListenerService service) {
		mServices.remove(service);
	}

	/** The WearableListenerServices the manifest declares (read once). */
	private List<String> declaredServices() {
		if (mDeclaredServices == null && mAppContext != null) {
			List<String> names = new ArrayList<String>();
			try {
				PackageInfo info = mAppContext.getPackageManager().getPackageInfo(
						mAppContext.getPackageName(), PackageManager.GET_SERVICES);
				if (info.services != null) {
					for (ServiceInfo si : info.services) {
						try {
							Class<?> cls = Class.forName(si.name, false, getClass().getClassLoader());
							if (WearableListenerService.class.isAssignableFrom(cls)) {
								names.add(si.name);
							}
						} catch (ClassNotFoundException ex) {
							Log.w(TAG, "Declared service not found: " + si.name);
						}
					}
				}
			} catch (PackageManager.NameNotFoundException ex) {
				Log.w(TAG, "Unable to read the declared services", ex);
			}
			mDeclaredServices = names;
		}
		return mDeclaredServices != null ? mDeclaredServices : Collections.<String>emptyList();
	}

	/** Hands the call to every listener service of the node, starting the ones not running. */
	private synchronized void deliverToServices(Node node, ServiceCall call) {
		Set<String> names = new LinkedHashSet<String>();
		for (String name : declaredServices()) {
			if (nodeOfClass(name) == node) {
				names.add(name);
			}
		}
		for (WearableListenerService service : mServices) {
			if (nodeOfClass(service.getClass().getName()) == node) {
				names.add(service.getClass().getName());
			}
		}
		for (String name : names) {
			WearableListenerService running = null;
			for (WearableListenerService service : mServices) {
				if (service.getClass().getName().equals(name)) {
					running = service;
					break;
				}
			}
			if (running != null) {
				postToService(running, call);
			} else {
				List<ServiceCall> pending = mPending.get(name);
				boolean start = (pending == null);
				if (start) {
					pending = new ArrayList<ServiceCall>();
					mPending.put(name, pending);
				}
				pending.add(call);
				if (start) {
					// The service takes the pending calls when it registers in onCreate.
					mAppContext.startService(new Intent().setClassName(mAppContext, name));
				}
			}
		}
	}

	private void postToService(final WearableListenerService service, final ServiceCall call) {
		post(new Runnable() {
			@Override
			public void run() {
				boolean running;
				synchronized (DataLayer.this) {
					running = mServices.contains(service);
				}
				if (running) {
					call.deliver(service);
				}
			}
		});
	}

	///////////////////////////////////////
	// Listeners and results
	///////////////////////////////////////

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private synchronized <L> void addListener(List<Registration<L>> list, GoogleApiClient client, L listener) {
		removeListener(list, client, listener);
		list.add(new Registration<L>(client, nodeOf(client), listener));
	}

	private synchronized <L> void removeListener(List<Registration<L>> list, GoogleApiClient client, L listener) {
		for (int i = list.size() - 1; i >= 0; i--) {
			Registration<L> reg = list.get(i);
			if (reg.client == client && reg.listener == listener) {
				list.remove(i);
			}
		}
	}

	/** The registrations of connected clients (optionally on one node); those of disconnected clients are dropped. */
	private synchronized <L> List<Registration<L>> liveListeners(List<Registration<L>> list, Node node) {
		List<Registration<L>> result = new ArrayList<Registration<L>>();
		for (int i = list.size() - 1; i >= 0; i--) {
			Registration<L> reg = list.get(i);
			if (!reg.client.isConnected()) {
				list.remove(i);
			} else if (node == null || reg.node == node) {
				result.add(0, reg);
			}
		}
		return result;
	}

	private synchronized <L> boolean isRegistered(List<Registration<L>> list, Registration<L> reg) {
		return list.contains(reg) && reg.client.isConnected();
	}

	/** The call is done at once (the data layer is in this process); callbacks still run on the main thread. */
	private static final class DoneResult<R> implements PendingResult<R> {
		private final R mResult;

		DoneResult(R result) {
			mResult = result;
		}

		@Override
		public R await() {
			// This returns at once on any thread; the library's await throws IllegalStateException
			// when called on the main thread.
			return mResult;
		}

		@Override
		public void setResultCallback(final ResultCallback<R> callback) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(mResult);
				}
			});
		}
	}

	private static Status status(int code) {
		switch (code) {
			case STATUS_SUCCESS:
				return new Status(code, null);
			case STATUS_NOT_CONNECTED:
				return new Status(code, "GoogleApiClient is not connected");
			default:
				return new Status(code, "Target node is not connected");
		}
	}

	///////////////////////////////////////
	// DataApi
	///////////////////////////////////////

	private final class DataApiImpl implements DataApi {
		@Override
		public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
			final Status status;
			// An unconnected client gets a failed status here; the library instead throws
			// IllegalStateException when a call is made before the client connects.
			if (!client.isConnected()) {
				status = status(STATUS_NOT_CONNECTED);
			} else {
				Node source = nodeOf(client);
				// Node ids here are the fixed strings phone and watch; the library's node ids are
				// generated per device.
				Uri uri = new Uri.Builder().scheme("wear").authority(source.getId()).path(request.mPath).build();
				DataItem item = null;
				synchronized (DataLayer.this) {
					DataItem old = mItems.get(uri.toString());
					if (old == null || !old.mDataMap.equals(request.mDataMap)) {
						item = new DataItem(uri, new DataMap(request.mDataMap));
						mItems.put(uri.toString(), item);
					}
				}
				if (item != null) {
					announce(new DataEvent(DataEvent.TYPE_CHANGED, item));
				}
				status = status(STATUS_SUCCESS);
			}
			return new DoneResult<DataItemResult>(new DataItemResult() {
				@Override
				public Status getStatus() {
					return status;
				}
			});
		}

		private void announce(final DataEvent event) {
			for (final Registration<DataListener> reg : liveListeners(mDataListeners, null)) {
				post(new Runnable() {
					@Override
					public void run() {
						if (isRegistered(mDataListeners, reg)) {
							reg.listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
						}
					}
				});
			}
			for (Node node : NODES) {
				deliverToServices(node, new ServiceCall() {
					@Override
					public void deliver(WearableListenerService service) {
						// The buffer is never closed after onDataChanged returns, so its entries
						// stay readable; the library releases it once the call returns, so code
						// that keeps events must still freeze them.
						service.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
					}
				});
			}
		}

		@Override
		public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
			return new DoneResult<GetFdForAssetResult>(new GetFdForAssetResult() {
				@Override
				public InputStream getInputStream() {
					return (asset == null || asset.mData == null) ? null : new ByteArrayInputStream(asset.mData);
				}
			});
		}

		@Override
		public void addListener(GoogleApiClient client, DataListener listener) {
			DataLayer.this.addListener(mDataListeners, client, listener);
		}

		@Override
		public void removeListener(GoogleApiClient client, DataListener listener) {
			DataLayer.this.removeListener(mDataListeners, client, listener);
		}
	}

	///////////////////////////////////////
	// MessageApi
	///////////////////////////////////////

	private final class MessageApiImpl implements MessageApi {
		@Override
		public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
			final Status status;
			Node target = findNode(nodeId);
			if (!client.isConnected()) {
				status = status(STATUS_NOT_CONNECTED);
			} else if (target == null || !isInReach(target) || !isInReach(nodeOf(client))) {
				// A node that is unknown or out of reach fails with code 2 here; the library
				// reports WearableStatusCodes.TARGET_NODE_NOT_CONNECTED instead.
				status = status(STATUS_UNKNOWN_NODE);
			} else {
				final MessageEvent event = new MessageEvent(nodeOf(client).getId(), path, data);
				for (final Registration<MessageListener> reg : liveListeners(mMessageListeners, target)) {
					post(new Runnable() {
						@Override
						public void run() {
							if (isRegistered(mMessageListeners, reg)) {
								reg.listener.onMessageReceived(event);
							}
						}
					});
				}
				deliverToServices(target, new ServiceCall() {
					@Override
					public void deliver(WearableListenerService service) {
						service.onMessageReceived(event);
					}
				});
				status = status(STATUS_SUCCESS);
			}
			return new DoneResult<SendMessageResult>(new SendMessageResult() {
				@Override
				public Status getStatus() {
					return status;
				}
			});
		}

		@Override
		public void addListener(GoogleApiClient client, MessageListener listener) {
			DataLayer.this.addListener(mMessageListeners, client, listener);
		}

		@Override
		public void removeListener(GoogleApiClient client, MessageListener listener) {
			DataLayer.this.removeListener(mMessageListeners, client, listener);
		}
	}

	///////////////////////////////////////
	// NodeApi
	///////////////////////////////////////

	/** Both nodes live in this process and stay connected: no peer ever connects or leaves, so node listeners have nothing to hear. */
	private final class NodeApiImpl implements NodeApi {
		@Override
		public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
			final List<Node> nodes = new ArrayList<Node>();
			if (client.isConnected()) {
				Node self = nodeOf(client);
				for (Node node : NODES) {
					if (node != self && isInReach(node) && isInReach(self)) {
						nodes.add(node);
					}
				}
			}
			return new DoneResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
				@Override
				public List<Node> getNodes() {
					return nodes;
				}
			});
		}

		/**
		 * Node listeners are dropped and never called, even when setInReach takes a node out of
		 * reach; the library calls onPeerConnected and onPeerDisconnected as peers come and go.
		 */
		@Override
		public void addListener(GoogleApiClient client, NodeListener listener) {
		}

		@Override
		public void removeListener(GoogleApiClient client, NodeListener listener) {
		}
	}
}
