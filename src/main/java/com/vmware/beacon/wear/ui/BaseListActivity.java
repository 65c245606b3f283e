/*
 * Shared base for watch list screens: it connects to the Wearable Data Layer, asks each connected
 * phone node for the subclass's data path, and hands the returned JSON string to updateView on the
 * UI thread. onResume connects the client and starts a countdown on the DelayedConfirmationView;
 * onConnected registers the data, message and node listeners and sends the requests; onPause
 * removes them and disconnects, so each resume repeats the request. Data items at "/image" instead
 * set the layout background from a "photo" asset, which is decoded on a worker thread. The first
 * non-empty data stops the countdown, and saveListPosition and restoreListPosition keep the
 * pager's row and column across a refresh.
 */
package com.vmware.beacon.wear.ui;

import static com.vmware.beacon.wear.service.DataLayerListenerService.LOGD;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.GridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.vmware.beacon.R;

import java.io.InputStream;
import java.util.List;

/**
 * Base Activity class to show a list and interact with the phone
 */
public abstract class BaseListActivity extends Activity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener,
		MessageApi.MessageListener, NodeApi.NodeListener, DelayedConfirmationView.DelayedConfirmationListener {
	private static final String TAG = "BaseListActivity";

	// Max wait time for data
	private static final int MAX_WAIT_SECONDS = 5;

	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the UI thread; it
	 * applies the decoded background and defers the list restore.
	 */
	private Handler mHandler;

	private GoogleApiClient mGoogleApiClient;

	// Timer to track UI show up time
	private DelayedConfirmationView mDelayedConfirmationView;
	private LayoutInflater mInflater;
	private ViewGroup mLayout;
	
	/**
	 * Point taken from the adapter's current item; x is used as the column and y as the row when
	 * scrolling back, and null means nothing is saved.
	 */
	private Point _SavedPosition;
	private GridViewPager mPager;

	/**
	 * Return the data path of current activity to retrieve data from phone and listen to the changes.
	 */
	public abstract String getDataPath();
	
	/**
	 * Update the UI with the data changes.
	 * 
	 * @param jsonstr JSON string returned from phone 
	 */
	public abstract void updateView(String jsonstr);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		LOGD(TAG, "onCreate");

		// Setup view
		setupView();
		
		// Build a new GoogleApiClient that includes the Wearable API
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Now you can use the Data Layer API
		if (!mGoogleApiClient.isConnected()) {
			// onConnected then registers the listeners and sends the requests.
			mGoogleApiClient.connect();
		}

		// Start timeout timer
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Listeners are removed before disconnecting; onConnected adds them again on the next
		// resume.
		Wearable.DataApi.removeListener(mGoogleApiClient, this);
		Wearable.MessageApi.removeListener(mGoogleApiClient, this);
		Wearable.NodeApi.removeListener(mGoogleApiClient, this);
		mGoogleApiClient.disconnect();
	}

	// Platform APIs
	private void generateEvent(final String title, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	// DataApi.DataListener
	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		LOGD(TAG, "onDataChanged(): " + dataEvents);

		// Freezing copies the events, so the buffer can be closed at once and the loop works on
		// the copies.
		final List<DataEvent> events = FreezableUtils
				.freezeIterable(dataEvents);
		dataEvents.close();
		for (DataEvent event : events) {
			if (event.getType() == DataEvent.TYPE_CHANGED) {
				String path = event.getDataItem().getUri().getPath();

				// Background images arrive as a DataMap holding a "photo" asset; the continue
				// keeps them from reaching the data-path check.
				if ("/image".equals(path)) {	
					DataMapItem dataMapItem = DataMapItem.fromDataItem(event
							.getDataItem());
					final Asset profileAsset = dataMapItem.getDataMap().getAsset(
							"photo");
					// loadBitmapFromAsset blocks on await, so it runs on a new thread, and the
					// bitmap is handed back through mHandler for the view change.
					new Thread(new Runnable() {
						@Override
						public void run() {
					final Bitmap bitmap = loadBitmapFromAsset(mGoogleApiClient,
							profileAsset);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "Setting background image..");
							mLayout.setBackground(new BitmapDrawable(
									getResources(), bitmap));
						}
					});
						}
					}).start();
					continue;
				}
				
				// Only the item whose path equals getDataPath is read, and its "data" string goes
				// to updateUI.
				if (getDataPath().equals(path)) {
					LOGD(TAG, "Data Changed for " + getDataPath());
					DataMapItem dataMapItem = DataMapItem.fromDataItem(event
							.getDataItem());
					String jsonstr = dataMapItem.getDataMap().getString("data");
					updateUI(jsonstr);
					continue;
				}
				
				LOGD(TAG, "Unrecognized path: " + path);
			} else if (event.getType() == DataEvent.TYPE_DELETED) {
				generateEvent("DataItem Deleted", event.getDataItem()
						.toString());
			} else {
				generateEvent("Unknown data event type", "Type = "
						+ event.getType());
			}
		}
	}
	
	private void updateUI(final String jsonstr) {
		// Null or empty strings are ignored, so the countdown keeps running until real data
		// arrives.
		if (!TextUtils.isEmpty(jsonstr)) {
			// Cancel timeout timer if showing data
			stopTimer();

			// updateView always runs on the UI thread, whichever thread delivered the event.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateView(jsonstr);
				}
			});
		}
	}

	// Convert Asset to bitmap
	private Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
		// A null asset, such as a "/image" item without "photo", throws here on the worker thread.
		if (asset == null) {
			throw new IllegalArgumentException("Asset must be non-null");
		}

		// convert asset into a file descriptor and block until it's ready
		final DataApi.GetFdForAssetResult getFdForAssetResult = Wearable.DataApi
				.getFdForAsset(apiClient, asset).await();
		// await has already waited for the file descriptor; a null stream means the asset is
		// unknown, and null is returned instead of a bitmap.
		final InputStream assetInputStream = getFdForAssetResult
				.getInputStream();

		if (assetInputStream == null) {
			Log.w(TAG, "Requested an unknown Asset.");
			return null;
		}

		return BitmapFactory.decodeStream(assetInputStream);
	}

	///////////////////////////////////////
	// Initialize view
	//////////////////////////////////////
	
	protected void setupView() {
		// The layout must contain R.id.layout and R.id.delayed_confirmation; an override that
		// skips this leaves mLayout and the timer view null.
		setContentView(R.layout.alert_main);

		mInflater = LayoutInflater.from(this);
		mLayout = (ViewGroup)findViewById(R.id.layout);

		mDelayedConfirmationView = (DelayedConfirmationView) findViewById(R.id.delayed_confirmation);
		// 5 seconds times 1000 gives 5000 ms of countdown before the timer finishes.
		mDelayedConfirmationView.setTotalTimeMs(MAX_WAIT_SECONDS * 1000);
	}
	
	///////////////////////////////////////
	// Data Layer Listener service APIs
	///////////////////////////////////////

	@Override
	public void onConnected(Bundle connectionHint) {
		LOGD(TAG, "onConnected(): Successfully connected to Google API client");

		Wearable.DataApi.addListener(mGoogleApiClient, this);

		// Register listeners
		Wearable.MessageApi.addListener(mGoogleApiClient, this);
		Wearable.NodeApi.addListener(mGoogleApiClient, this);
		// Requests go out only after the listeners are registered, so a reply that arrives right
		// after the request reaches onDataChanged.
		sendRequests();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LOGD(TAG, "onConnectionSuspended(): Connection to Google API client was suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "onConnectionFailed(): Failed to connect, with result: " + result);
	}
	
	/**
	 * Send request to phone and waits for data
	 */
	protected void sendRequests() {
		// Does nothing while disconnected; when connected, one request is sent to every node in
		// the result.
		if (mGoogleApiClient.isConnected()) {
			PendingResult<NodeApi.GetConnectedNodesResult> nodeResult = Wearable.NodeApi
					.getConnectedNodes(mGoogleApiClient);
			nodeResult
					.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
						@Override
						public void onResult(NodeApi.GetConnectedNodesResult result) {
							for (int i = 0; i < result.getNodes().size(); i++) {
								Node node = result.getNodes().get(i);
								String nName = node.getDisplayName();
								String nId = node.getId();
								Log.i(TAG, "Node name and ID: " + nName + " | "
										+ nId);

								sendOneRequest(node);
							}
						}
					});
		}
	}

	private void sendOneRequest(final Node node) {
		// The request is a message whose path is getDataPath() and whose payload is null, so the
		// path alone carries the request.
		PendingResult<MessageApi.SendMessageResult> messageResult = Wearable.MessageApi
				.sendMessage(mGoogleApiClient, node.getId(), getDataPath(),
						null);
		messageResult
				.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
					@Override
					public void onResult(MessageApi.SendMessageResult sendMessageResult) {
						Status status = sendMessageResult.getStatus();
						Log.i(TAG, "senRequest Status: " + status.toString());

						// Status code 0 is success; any other code is only logged and is not
						// retried here.
						if (status.getStatusCode() != 0) {
							Log.e(TAG, "Unable to send request, code="
									+ status.getStatusCode());
						}
					}
				});

	}

	// Message Listener
	@Override
	public void onMessageReceived(MessageEvent event) {
		LOGD(TAG, "onMessageReceived: " + event);
	}

	// Node Listener
	@Override
	public void onPeerConnected(Node peer) {
		LOGD(TAG, "Node connected, nodeId=" + peer.getId());
	}

	@Override
	public void onPeerDisconnected(Node peer) {
		generateEvent("Node Disconnected", peer.getId());
	}

	// Timer Listener
	private void startTimer() {
		// Does nothing once stopTimer has cleared the field, so a later resume does not restart
		// the countdown.
		if (mDelayedConfirmationView != null) {
			mDelayedConfirmationView.start();
			mDelayedConfirmationView.setListener(this);
		}
	}

	private void stopTimer() {
		if (mDelayedConfirmationView != null) {
			// Clearing the field, not just the listener, also makes onTimerSelected and
			// onTimerFinished ignore any later callbacks.
			mDelayedConfirmationView.setListener(null);
			mDelayedConfirmationView = null;
		}
	}

	@Override
	public void onTimerSelected(View view) {
		// The confirmation view will pass itself to the listener method.
		view.setPressed(true);

		// A tap while still waiting sets the two messages back, restarts the countdown and sends
		// the requests again.
		if (mDelayedConfirmationView != null) {
			ViewHelper.gone(mLayout, R.id.message, false);
			ViewHelper.gone(mLayout, R.id.failed_message, true);
			mDelayedConfirmationView.start();
			sendRequests();
			return;
		}
	}

	@Override
	public void onTimerFinished(View view) {
		// The confirmation view will pass itself to the listener method.

		if (mDelayedConfirmationView != null) {
			// The countdown ran out with no data, so message and failed_message are set to the
			// opposite states from those in onTimerSelected.
			ViewHelper.gone(mLayout, R.id.message, true);
			ViewHelper.gone(mLayout, R.id.failed_message, false);
		}
	}
	
	///////////////////////////////////////
	// List position related methods
	///////////////////////////////////////
	
	/**
	 * Save current page and item index
	 */
	protected void saveListPosition() {
		// Reset first, so a missing pager or another adapter type leaves nothing stale to restore.
		_SavedPosition = null;
		GridViewPager vPager = (GridViewPager) findViewById(R.id.pager);
		if (vPager != null) {
			GridPagerAdapter adapter = vPager.getAdapter();
			if (adapter != null) {
				if (adapter instanceof BaseGridPagerAdapter) {
					_SavedPosition = ((BaseGridPagerAdapter)adapter).getCurrentItem();
					if (_SavedPosition != null) {
						LOGD(TAG, ">>>>Saved Pos x=" + _SavedPosition.x + ", y=" + _SavedPosition.y);
					}
				}
			}
		}
	}

	protected void restoreListPosition() {
		// Posting defers the scroll until the messages already queued on the main thread have run.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				restoreListPositionTask();
			}
		});
	}

	/**
	 * Scroll to the saved position 
	 */
	private void restoreListPositionTask() {
		GridViewPager vPager = (GridViewPager) findViewById(R.id.pager);
		if ((vPager != null) && (_SavedPosition != null)) {
			// GridViewPager takes the row and then the column, so y is passed as the row and x as
			// the column, with no smooth scroll.
			vPager.setCurrentItem(_SavedPosition.y, _SavedPosition.x, false);
			LOGD(TAG, ">>>>Scroll to Pos x=" + _SavedPosition.x + ", y=" + _SavedPosition.y);
		} else {
			// When the pager is missing, the saved point is dropped.
			_SavedPosition = null;
		}
	}

	public ViewGroup getContentView() {
		return mLayout;
	}
	
	@Override
	public LayoutInflater getLayoutInflater() {
		// Returns the inflater created in setupView, which is null if this is called before
		// setupView.
		return mInflater;
	}
}
