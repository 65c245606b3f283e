/*
 * Binds one adapter to the list view (either a BaseAdapter over an item list or a CursorAdapter
 * over a database cursor) and keeps the scroll position and the selected row across pauses and
 * restarts. onActivityCreated finds the list view, reads any saved position from the bundle, and
 * then asks checkRefresh whether startRefresh must run. Each onOk attaches the adapter on the
 * first call or notifies it on later ones, then restores the scroll position. onPause records the
 * position, and onSaveInstanceState copies it into the bundle. Subclasses override the empty hooks
 * for clicks, context menus, handler messages and data changes, and CursorHandler requeries the
 * cursor adapter when it receives message 10.
 */
package com.vmware.beacon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vmware.beacon.R;
import com.vmware.beacon.ui.control.ActionBarController;
import com.vmware.beacon.ui.control.Utility;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.ItemListAdapter;

import java.util.List;

public class ItemListFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	private static Logger _Logger = Logger.getLogger(ItemListFragment.class);
	
	/**
	 * Bundle keys for the saved list position, that row's pixel offset from the top, and the id of
	 * the row to scroll back into view.
	 */
	private static final String _KEY_SAVED_ITEM_ID = "savedItemId";
	private static final String _KEY_SAVED_ITEM_POS = "savedItemPos";
	private static final String _KEY_SAVED_ITEM_TOP = "savedItemTop";

	//List uses two different adapaters
	//BaseAdapter operates over POJO ArrayList
	//CursorAdapter operates over database
	private Object _Adapter;
	/**
	 * Looked up by R.id.itemList in the content view, so it is null when the layout has no such
	 * view; every use checks for null.
	 */
	private AbsListView _ListView;
	/**
	 * -1 means no selection, and highlightSelectedItem then clears the list's checked rows.
	 */
	private long _SelectedId = -1;
	/**
	 * Pixel top of the saved row, passed to ListView.setSelectionFromTop together with
	 * _SavedItemPosition.
	 */
	private int _SavedItemTop = 0;
	private int _SavedItemPosition = -1;//Saved list postion
	/**
	 * Row id to scroll into view once data is loaded; -1 means none. It is set from the bundle or
	 * by setSavedSelectedItemId.
	 */
	private long _SavedSelectedItemId = -1;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The list view must exist before onOk can attach the adapter to it, and the content view
		// is only available after onCreateView.
		initListView();
		
		if(savedInstanceState != null)
			restoreInstanceState(savedInstanceState);

		DBHelper.RefreshType refreshType = checkRefresh();
		if(refreshType != DBHelper.RefreshType.NONE)
			startRefresh(refreshType);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v  = super.onCreateView(inflater, container, savedInstanceState);
		
		return v;
	}	

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		// Unless a loader owns the cursor (useLoader), changeCursor(null) lets the adapter release
		// the cursor when the fragment goes away.
		CursorAdapter cursorAdapter = getCursorAdapter();
    	if(cursorAdapter != null)
    	{
    		if(cursorAdapter instanceof BaseCursorAdapter)
    			((BaseCursorAdapter)cursorAdapter).clearHandler();
    		//Loaders manage cursor by themselves
    		//use this to decide if we need to manage cursor
    		if(!useLoader())
    			cursorAdapter.changeCursor(null);
    	}
		super.onDestroy();
		
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	
		// Only BaseAdapter instances are notified here; a CursorAdapter updates through its cursor
		// and CursorHandler instead.
		refreshAdapter();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Captured on every pause, so onSaveInstanceState and the next restoreListPosition see the
		// latest scroll state.
		saveListPosition();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(_KEY_SAVED_ITEM_POS, _SavedItemPosition);
		outState.putInt(_KEY_SAVED_ITEM_TOP, _SavedItemTop);
		outState.putLong(_KEY_SAVED_ITEM_ID, _SavedSelectedItemId);
	}
	
	void restoreInstanceState(Bundle savedInstanceState)
	{
		_Logger.infoCat("---Restore Item pos from bundle");
		// The defaults equal the fields' initial values, so a bundle without these keys leaves
		// nothing to restore.
		_SavedItemPosition = savedInstanceState.getInt(_KEY_SAVED_ITEM_POS, -1);
		_SavedItemTop = savedInstanceState.getInt(_KEY_SAVED_ITEM_TOP, 0);
		_SavedSelectedItemId = savedInstanceState.getLong(_KEY_SAVED_ITEM_ID, -1);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The default getContextMenuId returns 0, so no menu is inflated unless a subclass
		// supplies a positive resource id.
		int menuId = getContextMenuId(menuInfo);
    	if(menuId > 0)
    	{
    		View target = null;
    		MenuInflater inflater = getActivity().getMenuInflater();
    		inflater.inflate(menuId, menu);
    		if(menuInfo instanceof AdapterView.AdapterContextMenuInfo)
    		{
    			target = ((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;
    			// A plain list passes its flat position, while an expandable list passes its
    			// packed group/child position below, so prepareContextMenu must know which kind of
    			// list it serves.
    			prepareContextMenu(menu, target, ((AdapterView.AdapterContextMenuInfo)menuInfo).position);
    		}
    		else if(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)
    		{
    			target = ((ExpandableListView.ExpandableListContextMenuInfo)menuInfo).targetView;
    			prepareContextMenu(menu, target, ((ExpandableListView.ExpandableListContextMenuInfo)menuInfo).packedPosition);
    		}
    		
    	}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Long pos = null;
		View view = null;
		_Logger.infoCat("####onContextItemSelected, item=" + item.getTitle() + ", info=" + item.getMenuInfo().getClass().getName() + ", frag=" + getClass().getName());
    	ContextMenu.ContextMenuInfo info = item.getMenuInfo();
    	
    	if(info instanceof AdapterView.AdapterContextMenuInfo)
    	{
    		AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    		// pos stays null for any other menu info type, and such items fall through to the
    		// superclass.
    		pos = new Long(minfo.position);
    		view = minfo.targetView;
    	}
    	else if(info instanceof ExpandableListView.ExpandableListContextMenuInfo)
    	{
    		ExpandableListView.ExpandableListContextMenuInfo minfo = (ExpandableListView.ExpandableListContextMenuInfo)info;
    		pos = new Long(minfo.packedPosition);
    		view = minfo.targetView;
    	}
    	
    	if(pos != null)
    		return handleItemLongClick(item, view, pos.longValue());
    	
    	return super.onContextItemSelected(item);
	}	

	/*
	 From Interface OnItemClickListener
		    parent The AdapterView where the click happened.
	    	view The view within the AdapterView that was clicked (this will be a view provided by the adapter)
	    	position The position of the view in the adapter.
	    	id The row id of the item that was clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long doNotUse)
	{
		// The row id argument is ignored; subclasses receive only the position and can resolve it
		// with getItem.
		handleItemClick(view, position);
	}
	
	/**
	 * Returning false makes onDestroy close the cursor itself through changeCursor(null).
	 */
	protected boolean useLoader()
	{
		return false;
	}
	
	@Override
	public void startSearch(String textPattern)
	{
	}
	
	public void refreshActionBar()
	{
		Activity act = getActivity();
		if(act instanceof ActionBarInterface)
		{
			ActionBarController actionBarController = ((ActionBarInterface)act).getActionBarController();
			if(actionBarController != null)
				actionBarController.refresh();
		}
	}
	
	protected void refreshAdapter()
	{
		if(_Adapter != null && _Adapter instanceof BaseAdapter)
			((BaseAdapter)_Adapter).notifyDataSetChanged();
	}
	
	protected void setupEmptyView()
	{
		try{
			// Any exception is swallowed, so a missing content view just leaves the list without
			// an empty view.
			View vEmpty = getContentView().findViewById(R.id.emptyList);
			AbsListView vList = getListView();
			
			if(vEmpty != null && vList != null)
				vList.setEmptyView(vEmpty);
		}catch(Exception ex){}		
	}
	
	protected void prepareContextMenu(ContextMenu menu, View v, long pos)
	{
	}

	public void handleItemClick(View view, int pos)
	{
	}

	//Override
	protected boolean handleItemLongClick(MenuItem menuItem, View v, long pos)
	{
		return false;
	}

	public AnyItem getItem(int pos)
	{
		List<AnyItem> list = getItemList();
		
		// Returns null when the adapter is not an ItemListAdapter; an out-of-range pos still
		// throws from List.get.
		return list != null ? list.get(pos) : null;
	}
	
	//Override
	protected List<AnyItem> getItemList()
	{
		if(_Adapter != null && _Adapter instanceof ItemListAdapter)
			return ((ItemListAdapter)_Adapter).getList();
		
		return null;
	}
	
	protected int getContextMenuId(ContextMenu.ContextMenuInfo menuInfo)
	{
		return 0;
	}
	
	protected Handler createCursorHandler()
	{
		// CursorHandler is an inner class, so each handler is tied to this fragment's adapter and
		// hooks.
		return new CursorHandler();
	}
	
	public void initListView()
	{
		_ListView = (AbsListView)getContentView().findViewById(R.id.itemList);

		if(_ListView != null)
		{
			_ListView.setOnItemClickListener(this);
			_ListView.scrollTo(0, 0);
			// Called with null menu info, so overrides of getContextMenuId must accept null;
			// registration happens only when it returns a positive id.
			if(getContextMenuId(null) > 0)
				registerForContextMenu(_ListView);
		}
	}
	
	@Override
	public void onOk()
	{
		AbsListView listView = getListView();
		if(listView != null)
		{
			ListAdapter adapter = listView.getAdapter();

			//Initial call
			if(adapter == null)
			{
				// An ExpandableListView needs the ExpandableListAdapter overload of setAdapter, so
				// _Adapter is cast by list kind.
				if(listView instanceof ExpandableListView)
					((ExpandableListView)listView).setAdapter((ExpandableListAdapter)_Adapter);
				else
					listView.setAdapter((ListAdapter)_Adapter);
			}
			else if(adapter instanceof ItemListAdapter)
				((ItemListAdapter)adapter).notifyDataSetChanged();
			
			// Runs on every onOk, after the adapter is in place.
			setupEmptyView();
		}

		//Schedule UI updates
		postUIUpdate();

		// Runs immediately rather than deferred, so it sees the row count the adapter reports
		// right now.
		scheduleRestoreListPosition();
		super.onOk();
	}
	
	//Override
	protected void postUIUpdate()
	{
	}

	protected void resetAdapter()
	{
		// Order matters: the list view lets go of the adapter first, setAdapter(null) then closes
		// a CursorAdapter's cursor, and refresh reloads the data.
		_Logger.warn("Reseting adapter...");
		AbsListView listView = getListView();
		if(listView != null)
			listView.setAdapter(null);
		//Drop the old adapter, a CursorAdapter releases its cursor
		setAdapter(null);
		//Force new data load and update because we lost old one
		refresh();
	}
	
	//Override
	//Process database handler message if possible
	//Return false if message is not handled and must be processed by super class
	protected boolean onHandlerMessage(Message msg)
	{
		return false;
	}
	
	protected void onDataChanged()
	{	
	}
	
	protected void doRequery(BaseCursorAdapter adapter)
	{
		adapter.doRequery();
	}
	
	//Override
	@Override
	public String getTitle()
	{
		return null;
	}
	
	//Override
	protected String getDeleteZEntityMessage()
	{
		return getString(R.string.deleteZEntityMessage);
	}
	
	public void setSelectedItem(long id)
	{
		_Logger.infoCat(getClass().getName() + " Set selected item=" + id + ", old item=" + _SelectedId);
		// Repeating the current id does nothing, so it neither re-checks nor re-scrolls.
		if(_SelectedId != id)
		{
			_SelectedId = id;
			if(isOnTop())
				highlightSelectedItem(true, false);
			else
			{
				_Logger.warn("Unable to highlight, Fragment is not visible, post it");
				postHighlight(false);
			}
		}
	}

	/**
	 * noPost limits retries when the list is still empty. Example: if the fragment is not on top,
	 * postHighlight(false) retries after 1 s; an empty list then posts once more with noPost true,
	 * and a second empty result gives up, so there are at most two delayed attempts.
	 */
	private void highlightSelectedItem(boolean ensureSelectionVisible, boolean noPost)
	{
		if(!isViewCreated())
		{
			_Logger.warn("Unable to highlight, View is not created yet");
			return;
		}
			
		AbsListView lv = getListView();
		if(lv != null)
			if(_SelectedId == -1)
				lv.clearChoices();
			else
			{
				// A linear scan matches row ids to positions; if the id is absent, no row is
				// checked and the earlier choices remain.
				int count = lv.getCount();
				if(count == 0)
				{
					_Logger.warn("Unable to highlight, ListView has 0 item");
					if(!noPost)
						postHighlight(true);
				}
				else
					for(int i = 0; i < count; i++)
						if(lv.getItemIdAtPosition(i) == _SelectedId)
						{
							lv.setItemChecked(i, true);
							if(ensureSelectionVisible)
								Utility.listViewSmoothScrollToPosition(getActivity(), lv, i);
							break;
						}
			}
	}

	private void postHighlight(final boolean noPost)
	{
		// One-second delay, giving the fragment time to come on top or the data time to load.
		postDelay(new Runnable()
		{
			@Override
			public void run()
			{
				highlightSelectedItem(true, noPost);						
			}
		}, 1000);
	}
	
	public long getSelectedItemId()
	{
		return _SelectedId;
	}
	
	protected void saveListPosition()
	{
		try{
			AbsListView vlist = getListView();
			if(vlist != null)
			{
				// Uses the selected row when the list reports one; otherwise it falls back to the
				// first visible row.
				_SavedItemPosition = vlist.getSelectedItemPosition();
				if(_SavedItemPosition >= 0 && getListView().isSelected())
				{
					_SavedItemTop = vlist.getSelectedView().getTop();
				}
				else
				{
					// Example: with row 12 scrolled 30 px above the top edge, this stores position
					// 12 and top -30, later replayed as setSelectionFromTop(12, -30).
					_SavedItemPosition = vlist.getFirstVisiblePosition(); 
					if(_SavedItemPosition >= 0)
					{
						_SavedItemTop = 0;
						View topChild = vlist.getChildAt(0);
						if(topChild != null)
							_SavedItemTop = topChild.getTop();
					}
				}
			}
		}catch(Exception ex)
		{
			_Logger.error("Unable to save List state", ex);
		}
	}
	
	protected void restoreListPosition()
	{
		try{
			AbsListView vlist = getListView();
			if(vlist != null)
			{
				// A position beyond the current count is kept, not cleared, so a later onOk can
				// apply it once enough rows have loaded.
				if(_SavedItemPosition >= 0 && _SavedItemPosition < vlist.getCount())
				{
					if(vlist instanceof ListView)
						((ListView)vlist).setSelectionFromTop(_SavedItemPosition, _SavedItemTop);
					else
						((GridView)vlist).setSelection(_SavedItemPosition);
					_SavedItemPosition = -1;
					_SavedItemTop = 0;
				}
				
				//Scroll to the saved selected item, it can be out of current screen
				if(_SavedSelectedItemId != -1)
				{
					_Logger.infoCat("----Ensure selected item is visible, id=" + _SavedSelectedItemId);
					int vcount = vlist.getCount();
					for(int pos = 0; pos < vcount; pos ++)
						if(vlist.getItemIdAtPosition(pos) == _SavedSelectedItemId)
						{
							Utility.listViewSmoothScrollToPosition(getActivity(), vlist, pos);
							break;
						}
					// Cleared even when no row matched, so the scroll is attempted only once.
					_SavedSelectedItemId = -1;
				}
			}
		}catch(Exception ex)
		{
			_Logger.error("Unable to restore List state", ex);
		}
	}

	private void scheduleRestoreListPosition()
	{
		restoreListPosition();
	}
	
	public Object getAdapter()
	{
		return _Adapter;
	}
	
	public ItemListAdapter getItemListAdapter()
	{
		// Each typed getter returns null when the adapter is a different kind, so callers must
		// null-check.
		return _Adapter != null && _Adapter instanceof ItemListAdapter ? (ItemListAdapter) _Adapter : null;
	}
	
	public BaseAdapter getBaseAdapter()
	{
		return _Adapter != null && _Adapter instanceof BaseAdapter ? (BaseAdapter) _Adapter : null;
	}
	
	public CursorAdapter getCursorAdapter()
	{
		return _Adapter != null && _Adapter instanceof CursorAdapter ? (CursorAdapter) _Adapter : null;
	}
	
	public CursorTreeAdapter getCursorTreeAdapter()
	{
		return _Adapter != null && _Adapter instanceof CursorTreeAdapter ? (CursorTreeAdapter) _Adapter : null;
	}
	
	public void setAdapter(Object adapter)
	{
		//Cursor of the old CursorAdapter must be closed
		if(adapter != _Adapter && _Adapter != null && _Adapter instanceof CursorAdapter)
			((CursorAdapter)_Adapter).changeCursor(null);

		_Adapter = adapter;
	}
	
	public AbsListView getListView()
	{
		return _ListView;
	}

	public void setSavedSelectedItemId(long _SavedItemId)
	{
		this._SavedSelectedItemId = _SavedItemId;
	}

	class CursorHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// Message 10 requeries the cursor adapter if one is set, then calls onDataChanged only
			// while the view exists.
			case 10: //data changed
				BaseCursorAdapter adapter = (BaseCursorAdapter)getCursorAdapter();
				//adapter can be NULL
				if(adapter != null)
					doRequery(adapter);
				
				if(isViewCreated())
					onDataChanged();
				break;

			default:
				// Any other message goes to the onHandlerMessage hook first, and to Handler's
				// default handling only if the hook returns false.
				if(!onHandlerMessage(msg))
					super.handleMessage(msg);
			}
		}//handleMessage
	}//CursorHandler
}
