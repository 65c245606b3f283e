// Stand-in for Google Play services (common.api): a client of the in-process data layer stand-in
// (com.google.android.gms.wearable.DataLayer). The data layer lives in this process, so connect()
// succeeds at once; the connection callbacks still arrive on the main thread, as with the real
// service. The Context given to the Builder tells the data layer which end (node) the client is on.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private final List<Api> mApis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context mContext;
	private final List<Api> mApis;
	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mContext = builder.mContext;
		mApis = new ArrayList<Api>(builder.mApis);
		mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
		mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
	}

	/**
	 * Stand-in plumbing (not a caller's member): the context the client was built with, which the
	 * data layer uses to place the client on the phone or the watch end.
	 */
	public Context getContext() {
		return mContext;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void connect() {
		final ConnectionResult result = doConnect();
		if (result == null) {
			return; // already connected
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (result.isSuccess()) {
					for (ConnectionCallbacks callbacks : mCallbacks) {
						callbacks.onConnected(null);
					}
				} else {
					for (OnConnectionFailedListener listener : mFailedListeners) {
						listener.onConnectionFailed(result);
					}
				}
			}
		});
	}

	/**
	 * Connects and returns the outcome without waiting for the main thread; the timeout is never
	 * reached since the data layer is in this process.
	 */
	public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
		// This runs on any thread; the library throws IllegalStateException when blockingConnect
		// is called on the main thread.
		ConnectionResult result = doConnect();
		return result != null ? result : new ConnectionResult(ConnectionResult.SUCCESS);
	}

	/**
	 * Also drops the listeners registered through this client (the data layer skips listeners of
	 * disconnected clients).
	 */
	public void disconnect() {
		mConnected = false;
	}

	private synchronized ConnectionResult doConnect() {
		if (mConnected) {
			return null;
		}
		if (mApis.isEmpty()) {
			// With no API added, connecting fails with code 1 here; the library's Builder.build
			// already throws in that case, so no client is made.
			return new ConnectionResult(1);
		}
		mConnected = true;
		return new ConnectionResult(ConnectionResult.SUCCESS);
	}
}
