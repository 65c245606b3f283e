/*
 * Pairs the entity header with a viewer for one related object. getViewer builds that viewer
 * lazily from the related type, and the viewer then supplies the layout, the menu and the title.
 * The refresh runs in two steps. backgroundRefresh loads the entity through the base class and
 * then lets the viewer load its own data, marking _DataLoaded. postUIUpdate draws the header and,
 * only once _DataLoaded is set, the viewer. Clicks on linked objects inside the viewer come back
 * through _ViewerCallback and open a further related view for the same entity.
 */
package com.vmware.beacon.ui.entity;

import android.content.Context;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.ui.TaskEvent.TaskEventViewer;
import com.vmware.beacon.ui.cim.SensorDataViewer;
import com.vmware.beacon.ui.snapshot.SnapshotViewer;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.ui.UiUtilities;

/**
 * Shows one object related to an entity (a task or event, a snapshot, a sensor): the entity
 * header on top and the object itself, drawn by the MOViewer chosen for the related type. The
 * related type and id come from the ARG_RO_TYPE and ARG_RO_ID arguments (see newInstance).
 */
public class ZEntityViewRelatedOneFragment extends ZEntityViewFragment
{
	/**
	 * Draws one related object into the layout it names. loadData runs off the UI thread, before
	 * getTitle and updateUI can show the object.
	 */
	public interface MOViewer
	{
		public int getMenuId();
		public int getLayoutId();
		public void updateUI(View vparent);
		public void loadData();
		public String getTitle();
		public void setCallback(MOViewerCallback callback);
	}

	/**
	 * A viewer reports a click on a linked object (e.g. the task that raised an event).
	 */
	public interface MOViewerCallback
	{
		public void onClick(MOType moType, long id);
	}

	/**
	 * Made once and reused for the life of the fragment.
	 */
	private MOViewer _Viewer;
	/**
	 * Set only after loadData has finished on the background thread. It keeps updateUI from
	 * drawing a viewer that has no data.
	 */
	private boolean _DataLoaded;

	/**
	 * Forwards a click inside the viewer to the activity, always with this fragment's entity id as
	 * the owner.
	 */
	private final MOViewerCallback _ViewerCallback = new MOViewerCallback()
	{
		@Override
		public void onClick(MOType moType, long id)
		{
			((Callback)getCallback()).onRelatedOpen(getItemId(), moType, id);
		}
	};

	/**
	 * The viewer is made on first use, once an activity is there to give it a context.
	 */
	protected MOViewer getViewer()
	{
		// Returns null while there is no activity, and every caller falls back to a default in
		// that case. Any related type other than SNAPSHOT or SENSOR gets a TaskEventViewer.
		if (_Viewer == null)
		{
			Context ctx = getActivity();
			if (ctx != null)
			{
				MOType roType = getROType();
				long itemId = getItemId();
				long roId = getROId();
				if (roType == MOType.SNAPSHOT)
					_Viewer = new SnapshotViewer(ctx, itemId, roId);
				else if (roType == MOType.SENSOR)
					_Viewer = new SensorDataViewer(ctx, itemId, roId);
				else _Viewer = new TaskEventViewer(ctx, itemId, roId); // TASK, STASK, EVENT
				// The callback is set once, right after the viewer is created.
				_Viewer.setCallback(_ViewerCallback);
			}
		}
		return _Viewer;
	}

	@Override
	protected int getLayoutId()
	{
		MOViewer viewer = getViewer();
		// The plain info layout is used until a viewer can be made.
		return viewer != null ? viewer.getLayoutId() : R.layout.entity_info_view;
	}

	@Override
	protected int getMenuId()
	{
		MOViewer viewer = getViewer();
		return viewer != null ? viewer.getMenuId() : 0;
	}

	@Override
	public String getTitle()
	{
		MOViewer viewer = getViewer();
		return viewer != null ? viewer.getTitle() : super.getTitle();
	}

	@Override
	protected Item getFullItem(long itemId)
			throws Exception
	{
		// Only the entity row is needed for the header
		return CacheManager.getInstance().getEntityItem(getActivity(), itemId, getROType());
	}

	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType refreshType)
			throws Exception
	{
		// The base refresh loads the entity first, and its result is what gets returned. The
		// viewer's data loads in the same background pass, and only while the fragment is
		// attached.
		Object data = super.backgroundRefresh(refreshType);
		MOViewer viewer = getViewer();
		if (viewer != null && isAttached())
		{
			viewer.loadData();
			_DataLoaded = true;
		}
		return data;
	}

	@Override
	protected void postUIUpdate()
	{
		View view = getContentView();
		if (view != null)
		{
			ZEntityItem item = getEntityItem();
			// The header is drawn only if the viewer's layout contains a name view.
			if (item != null && UiUtilities.getViewSafe(view, R.id.name) != null)
				updateHeaderUI(getActivity(), view, item);

			MOViewer viewer = getViewer();
			if (viewer != null && _DataLoaded)
				viewer.updateUI(view);
		}
	}
}
