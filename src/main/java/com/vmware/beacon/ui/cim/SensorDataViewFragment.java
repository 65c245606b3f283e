/*
 * Shows one host's sensors as an indented tree. The first resume registers a content observer and
 * then starts a one-time background load of the sensor data through CacheManager.
 * backgroundRefresh rebuilds the tree from the cache by walking parent ids, postRefresh keeps the
 * result, and updateDetailsUI hands it to a single SensorDataTreeAdapter. Expander clicks,
 * horizontal drags and row taps are wired on the list when the adapter is first attached.
 */
package com.vmware.beacon.ui.cim;

import android.content.Context;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The hardware sensors of a host as a tree of groups. Groups open with their expander; a tap on a
 * row opens the sensor alone.
 */
public class SensorDataViewFragment extends ZEntityViewFragment {

	private static Logger _Logger = Logger.getLogger(SensorDataViewFragment.class);

	private SensorDataTreeAdapter _Adapter;
	/**
	 * Roots of the tree; each child is held by its parent node. Starts empty so updateDetailsUI
	 * always has a list, and is replaced only by non-null refresh results.
	 */
	private List<AnyItem> _Sensors = new ArrayList<AnyItem>();
	/**
	 * True until the sensors are asked from the server, once per screen.
	 */
	private boolean _NeedSync = true;

	/**
	 * The expander's tag holds its row's tree item. A click flips its expanded state and redraws,
	 * which shows or hides the children.
	 */
	private View.OnClickListener _OnExpandClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SensorDataTreeAdapter.TreeSensorDataItem item = (SensorDataTreeAdapter.TreeSensorDataItem)v.getTag();
			// Ignores views without a tag and clicks that arrive before an adapter exists.
			if (item != null && _Adapter != null) {
				item.setExpanded(!item.isExpanded());
				_Adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The service writes sensor rows in batches, announced once on the provider's root URI.
		// The base class unregisters the observer in onPause, which drops this registration too.
		getActivity().getContentResolver().registerContentObserver(VIMClientContract.CONTENT_URI, true,
				getThrottleContentObserver());
		// Asked only now, so the rows the server sends back are seen by the observer.
		if (_NeedSync) {
			// Cleared before the task starts, so a resume while the load is still running does not
			// start a second load.
			_NeedSync = false;
			// Captured on the UI thread, because getActivity can return null once the fragment is
			// detached while the task runs.
			final Context ctx = getActivity();
			final long itemId = getItemId();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Loads with -1 as account id. Failures are only logged, and the list
						// keeps whatever the cache already holds.
						CacheManager.getInstance().loadItem(ctx, -1L, itemId, LoadType.SensorData);
					} catch (Exception ex) {
						_Logger.error("Unable to load sensor data, item=" + itemId, ex);
					}
					return null;
				}
			}.execute();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.sensordata_list;
	}

	@Override
	protected int getMenuId() {
		return R.menu.sensordata_list_menu;
	}

	@Override
	public String getTitle() {
		return getString(R.string.hostSensorData);
	}

	@Override
	public void hardRefresh() throws Exception {
		// Explicit refreshes go through RefreshManager, independent of the one-time load started
		// in onResume.
		RefreshManager.getInstance(getActivity()).refreshZEntity(-1L, getItemId(), LoadType.SensorData);
	}

	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType refreshType) throws Exception {
		super.backgroundRefresh(refreshType);
		Context ctx = getActivity();
		// Without an activity, null is returned, and postRefresh then keeps the current tree.
		if (ctx == null)
			return null;

		List<AnyItem> roots = new ArrayList<AnyItem>();
		// Example: a top-level group A holding sensors B and C gives roots [A] at level 0, with B
		// and C as A's children at level 1.
		addSensors(ctx, null, roots, 0);
		return roots;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void postRefresh(Object data) {
		// A null result keeps the previous tree.
		if (data != null)
			_Sensors = (List<AnyItem>)data;
		super.postRefresh(data);
	}

	/**
	 * Adds the sensors under the given group (the top level for null, parent id -1), with their
	 * subtrees.
	 */
	private void addSensors(Context ctx, SensorDataTreeAdapter.TreeSensorDataItem parent, List<AnyItem> roots, int level)
			throws Exception {
		// -1 asks the cache for the top-level rows.
		long parentId = parent == null ? -1L : parent.getRowId();
		List<VIMClientContract.ZSensorData> list = CacheManager.getInstance().getSensorData(ctx, getItemId(), parentId);
		for (VIMClientContract.ZSensorData sensor : list) {
			SensorDataTreeAdapter.TreeSensorDataItem node = new SensorDataTreeAdapter.TreeSensorDataItem(sensor);
			node.setLevel(level);
			if (parent == null)
				roots.add(node);
			else
				parent.addChild(node);
			// Depth-first: every node's subtree is complete before its next sibling is read, and
			// each node costs one cache query.
			addSensors(ctx, node, roots, level + 1);
		}
	}

	/**
	 * In this view the details are the sensor tree.
	 */
	@Override
	public void updateDetailsUI(Context ctx, LayoutInflater inflater, View pview, ZEntityItem item, boolean infoOnly) {
		final ListView vlist = (ListView)UiUtilities.getView(pview, R.id.sensorDataList);
		// The adapter is created once; later refreshes swap in the new root list and redraw.
		if (_Adapter == null) {
			_Adapter = new SensorDataTreeAdapter(getThemeContext(), R.layout.sensordata_list_item, _Sensors,
					getHandler(), _OnExpandClick);
		} else {
			_Adapter.setItemList(_Sensors);
			_Adapter.notifyDataSetChanged();
		}
		// Wiring happens only when this adapter is not yet on the list view, so refreshes do not
		// rebuild the gesture detector.
		if (vlist.getAdapter() != _Adapter) {
			vlist.setAdapter(_Adapter);
			vlist.setEmptyView(UiUtilities.getView(pview, R.id.emptySensorData));
			vlist.setOnItemClickListener(this);
			setupFling(vlist);
		}
	}

	/**
	 * A sideways drag shifts the rows, so deep levels can be read on a narrow screen.
	 */
	private void setupFling(final ListView vlist) {
		final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Only scrolls that are mostly horizontal are taken. distanceX is the previous
				// position minus the current one, so it is negated: a drag to the right gives a
				// positive shift.
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					_Adapter.fling(vlist, (int)-distanceX);
					return true;
				}
				return false;
			}
		});
		vlist.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Always returns false, so the list keeps its own scrolling and click handling
				// while the detector watches.
				return false;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Clicks from any other list go to the base class.
		if (parent.getId() == R.id.sensorDataList) {
			SensorDataTreeAdapter.TreeSensorDataItem item = (SensorDataTreeAdapter.TreeSensorDataItem)_Adapter.getItem(pos);
			if (item != null)
				((Callback)getCallback()).onRelatedOpen(getItemId(), MOType.SENSOR, item.getRowId());
		} else
			super.onItemClick(parent, view, pos, id);
	}
}
