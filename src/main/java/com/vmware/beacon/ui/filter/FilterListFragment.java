/*
 * Shows the stored filters in a list, and lets the user open, create, edit, delete and highlight
 * them. The fragment's arguments are set by newInstance and read into fields on first use.
 * backgroundRefresh fetches a cursor from CacheManager. postRefresh puts it into a
 * FilterCursorAdapter, and onOk then applies any highlight request left by setHighlightedFilter.
 * Clicks and deletions go to a Callback, which falls back to a no-op object so it is never null.
 */
package com.vmware.beacon.ui.filter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.FilterItem;
import com.vmware.beacon.ui.ItemListFragment;
import com.vmware.beacon.ui.control.Utility;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.common.DocumentChooserController;
import com.vmware.mobile.ui.common.ListItemView;




public class FilterListFragment extends ItemListFragment
	implements DocumentChooserController.DocumentChooserListener
{
	/**
	 * Argument keys written by newInstance and read back by initializeArgCache; both sides must
	 * use these same constants.
	 */
	private static final String ARG_ACCOUNT_ID = "accountId";
	private static final String ARG_INITIAL_CURRENT_FILTER_ID = "initialFilterId";
	private static final String ARG_ENABLE_HIGHLIGHT = "enablehighlight";

	
	private static Logger _Logger = Logger.getLogger(FilterListFragment.class);
	
	/*
	 * Save and restore constants
	 */
	protected static final String BUNDLE_KEY_RESTORE_TIME = "key_restore_time";
	
	/**
	 * No-op Callback used as the default, so handleItemClick and deleteFilter can call _Callback
	 * without null checks.
	 */
	private static class EmptyCallback implements Callback
	{
		public static final Callback INSTANCE = new EmptyCallback();
		
		@Override
		public void onFilterSelected(long accountId, long filterId, boolean enableFind)
		{
		}

		@Override
		public void onAccountSelected(long accountId)
		{
		}

		@Override
		public void onDeleted(long accountId)
		{
		}
		
	}

	/**
	 * Cached copies of the fragment arguments; a null _ImmutableAccountId marks the cache as not
	 * yet filled, which is why it is a boxed Long.
	 */
	private Long _ImmutableAccountId;
	private long _ImmutableInitialCurrentFilterId;
	private boolean _ImmutableEnableHighlight;
	
	private Callback _Callback = EmptyCallback.INSTANCE;
	private DocumentChooserController _DocumentChooserController;
	
	private String _TextPattern;
	
	private BroadcastReceiver _IntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!action.equals(Intent.ACTION_TIME_CHANGED) && !action.equals(Intent.ACTION_DATE_CHANGED)
					&& action.equals(Intent.ACTION_TIMEZONE_CHANGED))
			{
			}
		}
	};
	
	
	/**
	 * Stores the values in the arguments Bundle rather than in fields, so the system can restore
	 * them when it recreates the fragment.
	 */
	public static FilterListFragment newInstance(long accountId, long initialCurrentFilterId,
			boolean enableHighlight)
	{
		FilterListFragment instance = new FilterListFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_ACCOUNT_ID, accountId);
		args.putLong(ARG_INITIAL_CURRENT_FILTER_ID, initialCurrentFilterId);
		args.putBoolean(ARG_ENABLE_HIGHLIGHT, enableHighlight);
		instance.setArguments(args);
		
		return instance;
	}
	
	/**
	 * Fills the cache only on the first call and reuses it afterwards; it needs arguments set
	 * through newInstance, since args is read without a null check.
	 */
	private void initializeArgCache()
	{
		if(_ImmutableAccountId == null)
		{
			final Bundle args = getArguments();
			
			// Bundle.getLong returns 0 for a missing key, so an absent account id becomes 0; after
			// this the Long is non-null and later calls skip the reads.
			_ImmutableAccountId = args.getLong(ARG_ACCOUNT_ID);
			_ImmutableInitialCurrentFilterId = args.getLong(ARG_INITIAL_CURRENT_FILTER_ID);
			
			_ImmutableEnableHighlight = args.getBoolean(ARG_ENABLE_HIGHLIGHT);

		}
	}
	
	public boolean getEnableHighlight()
	{
		initializeArgCache();
		return _ImmutableEnableHighlight;
	}
	
	public long getAccountId()
	{
		initializeArgCache();
		return _ImmutableAccountId;
	}
	
	public long getInitialCurrentFilterId()
	{
		initializeArgCache();
		return _ImmutableInitialCurrentFilterId;
	}

	   
//	===========================================================
//		Fragment methods
//	===========================================================
	
	@Override
	public void onAttach(Activity a)
	{
		super.onAttach(a);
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
	}

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container,savedInstanceState);
        
        return view;
    }

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	private void cleanupDetachedViews()
	{
	}
    
	@Override
	public void onDestroy()
	{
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
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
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
	
	/**
	 * New-filter opens FilterEditActivity with no extra, unlike startEdit, which passes the item
	 * under "_item"; any other id is left to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId()) 
		{

		case R.id.menuNewFilter:
			Activity act = getActivity();
			act.startActivity(new Intent(act, FilterEditActivity.class));
			handled = true;
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}
	
	/**
	 * Looks up the FilterItem for a row id through CacheManager and shows the same confirmation as
	 * the context-menu delete; used by the per-row delete button.
	 */
	private void startDelete(long id)
	{
		FilterItem item = CacheManager.getInstance().getFilterItem(getActivity(), id);
		startDelete(item);
	}
	
	@Override
	protected void throttleRefresh()
	{
		super.throttleRefresh();
		
		postTask(new Runnable(){
			
			@Override
			public void run()
			{
			}
		});

	}
	
	@Override
	public void refreshView()
	{
	}

	
	/**
	 * Creates the chooser on first use and reuses it; onActivityResult forwards results to it, and
	 * it reports the picked file through onDocument.
	 */
	private void startImport()
	{
		if(_DocumentChooserController == null)
		{
			_DocumentChooserController = new DocumentChooserController(getActivity(), this);
		}
		_DocumentChooserController.show();
	}
	
	/**
	 * -1 means none. _HighlightedFilterId is the row currently checked, and
	 * _NextHighlightedFilterId is a request waiting for the next refresh to finish.
	 */
	private long _HighlightedFilterId = -1;
	private long _NextHighlightedFilterId = -1;
	
	/**
	 * Only records the request and starts a refresh; onOk checks the row after the data reloads,
	 * so the id is searched in the new cursor. Asking for id 7 while 7 is already highlighted, or
	 * with highlighting off, does nothing.
	 */
	public void setHighlightedFilter(long filterId)
	{
		_Logger.infoCat("---setHighlight filter, id=" + filterId);
		
		if(getEnableHighlight() && _HighlightedFilterId != filterId)
		{
			_NextHighlightedFilterId = filterId;
			refresh();
		}
	}
	
	/**
	 * Returns false only when the id is not among the adapter rows, and then resets the highlight
	 * to -1. With highlighting off or no view yet, it just stores the id and returns true.
	 */
	private boolean updateHighlightedFilter(long filterId, boolean ensureSelectionVisible)
	{
		_HighlightedFilterId = filterId;
		_Logger.infoCat("---updateHighlight filter, id=" + _HighlightedFilterId);
		
		boolean success = true;
		if(getEnableHighlight())
		{
			if(isViewCreated())
			{
				final AbsListView lv = getListView();
				
				success = false;
				// An id of -1 clears every checked row instead of searching.
				if(_HighlightedFilterId != -1)
				{
					final int count = lv.getCount();
					final FilterCursorAdapter adapter = (FilterCursorAdapter) getCursorAdapter();
					// ichild is an adapter position, so rows scrolled out of view are searched too.
					for (int ichild = 0; ichild < count; ichild++)
					{
						// Stops at the first row with a matching id.
						if(adapter.getId(ichild) == _HighlightedFilterId)
						{
								success = true;
								_Logger.infoCat("---Found Highlight filter, id=" + _HighlightedFilterId);
	
								lv.setItemChecked(ichild, true);
								
								if(ensureSelectionVisible)
								{
									// Scrolls only when asked; onOk always asks.
									Utility.listViewSmoothScrollToPosition(getActivity(), lv, ichild);
								}
								
								break;
						}
					}
				}
				else
				{
					lv.clearChoices();
					success = true;
				}
				
				if(!success)
				{
					//
					//Reset
					//
					_HighlightedFilterId = -1;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Returns -1 when nothing is highlighted or the last search failed.
	 */
	public long getSelectedFilterId()
	{
		return _HighlightedFilterId;
	}


	@Override
	protected void postRefresh(Object dataSet)
	{
		// A null result is ignored, so the adapter keeps its old cursor and the base class is not
		// told.
		if(dataSet != null)
		{
			Cursor cur = (Cursor) dataSet;
			_Logger.infoCat("Filter count=" + cur.getCount());
			
			CursorAdapter adapter = getCursorAdapter();
			// The adapter is built on the first non-null result, with the row delete listener;
			// later refreshes only swap the cursor, and changeCursor closes the old one.
			if(adapter == null)
			{
				adapter = new FilterCursorAdapter(getActivity(), R.layout.filter_list_item,
						createCursorHandler(), this._OnDeleteClick);
				setAdapter(adapter);
			}
			adapter = getCursorAdapter();
			adapter.changeCursor(cur);
			
			super.postRefresh(dataSet);
			
		}
		
	}

	/**
	 * Runs the base handling first, then applies a pending highlight with scrolling and clears it,
	 * so each request is applied once.
	 */
	@Override
	public void onOk()
	{
		super.onOk();

		if(_NextHighlightedFilterId != -1)
		{
			updateHighlightedFilter(_NextHighlightedFilterId, true);
			_NextHighlightedFilterId = -1;
		}
	}

	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType refreshType) throws Exception
	{
		_Logger.infoCat("Refreshing filters...");
		return CacheManager.getInstance().queryFilters(getActivity(), -1);
	}


	@Override
	protected DBHelper.RefreshType checkRefresh()
	{
		// Always asks for a SMART refresh.
		return DBHelper.RefreshType.SMART;
	}


	@Override
	protected int getLayoutId()
	{
		return R.layout.filter_list;
	}


	@Override
	protected int getMenuId()
	{
		return R.menu.filter_list_menu;
	}


	public void setCallback(Callback callback)
	{
		// Passing null restores the no-op callback.
		this._Callback = (callback == null) ? EmptyCallback.INSTANCE : callback;
	}

	
	
	public void setAccountId(long id)
	{
	}

	
	@SuppressWarnings("unused")
	public boolean hasDataLoaded()
	{
		return true;
	}

	@SuppressWarnings("unused")
	public long getAccountId(int pos)
	{
		return 0;
	}

	/**
	 * Checks the row directly instead of calling updateHighlightedFilter, so _HighlightedFilterId
	 * is not changed by a click. It reports the filter with enableFind false and the account id
	 * from the arguments.
	 */
	@Override
	public void handleItemClick(View view, int pos)
	{
		FilterCursorAdapter adapter = (FilterCursorAdapter) getCursorAdapter();
		long filterId = adapter.getId(pos);
		_Logger.infoCat("Filter clicked, id=" + filterId);

		final AbsListView list = getListView();
		list.setItemChecked(pos, true);

		_Callback.onFilterSelected(getAccountId(), filterId, false);
	}
	
	/**
	 * pos is narrowed to int for the adapter lookup. An exception from the lookup, edit or delete
	 * is logged and gives false, the same result as a menu id not handled here.
	 */
	@Override
	protected boolean handleItemLongClick(MenuItem mitem, View view, long pos)
	{
		_Logger.infoCat("---Long clicked, name=" + mitem.getTitle());

		int menuItemId = mitem.getItemId();
		try
		{
			FilterCursorAdapter adapter = (FilterCursorAdapter) getCursorAdapter();
			long id = adapter.getId((int) pos);
			FilterItem item = CacheManager.getInstance().getFilterItem(getActivity(), id);
			
			switch(menuItemId)
			{			
				case R.id.menuEdit:
					startEdit(item);
					return true;
					
				case R.id.menuDelete:
					startDelete(item);
					return true;
			}
		}
		catch(Exception ex)
		{
			_Logger.error("Unexpected error", ex);
		}
		
		return false;
	}
	
	private void startEdit(FilterItem item)
	{
		Intent intent = new Intent(getActivity(), FilterEditActivity.class);
		intent.putExtra("_item", item);
		getActivity().startActivity(intent);
	}
	
	private void startDelete(FilterItem item)
	{
		ViewHelper.showAlertDialog(getActivity(), getDeleteAlertMessage(item), new DeleteAlertListener(item));
	}

	/**
	 * Holds the item until the user answers; only the positive button deletes, and any other
	 * button just closes the dialog.
	 */
	private class DeleteAlertListener implements DialogInterface.OnClickListener
	{
		FilterItem _Item;
		
		public DeleteAlertListener(FilterItem item)
		{
			_Item = item;
		}
		
		@Override
		public void onClick(DialogInterface dlg, int buttonId)
		{
			if (buttonId == DialogInterface.BUTTON_POSITIVE)
			{
				deleteFilter(_Item);
			}
		}
	};
	
	/**
	 * If deleteItem throws, the error is logged and onDeleted is not called; on success the item's
	 * row id is passed to onDeleted.
	 */
	private void deleteFilter(FilterItem item)
	{
		try
		{
			CacheManager.getInstance().deleteItem(this.getActivity(), item);
			this._Callback.onDeleted(item.getRowId());
		}
		catch (Exception ex)
		{
			_Logger.error("Unsupported", ex);
		}
	}
	
	protected String getDeleteAlertMessage(FilterItem item)
	{
		return getString(R.string.deleteFilterAlertMessageFmt, item.getName());
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.filterListTitle);
	}
	
	/**
	 * Rows whose adapter type is 1 get 0 instead of a menu id. A null menuInfo or any other type
	 * gets the filter context menu.
	 */
	@Override
	public int getContextMenuId(ContextMenu.ContextMenuInfo menuInfo)
	{
		if(menuInfo != null)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			FilterCursorAdapter adapter = (FilterCursorAdapter) getCursorAdapter();
			if(adapter.getType(info.position) == 1)
			{
				return 0;
			}
		}
		
		return R.menu.filter_list_context_menu;
	}
	
	/**
	 * The clicked view's tag must hold its row's ListItemView; that item id is looked up and
	 * deleted after confirmation.
	 */
	private View.OnClickListener _OnDeleteClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final ListItemView vItem = (ListItemView) v.getTag();
			startDelete(vItem.getItemId());
		}
	};
	

	/**
	 * Only successful results with request code 2 go to the chooser, which must already exist from
	 * startImport.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		if(resultCode == Activity.RESULT_OK && requestCode == 2)
		{
			_DocumentChooserController.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Passes the chosen path and MIME type to importFilter with the current activity as context.
	 */
	@Override
	public void onDocument(String path, String mimeType)
	{
		importFilter(getActivity(), path, mimeType);
	}

	public static void importFilter(Context ctx, String path, String type)
	{
		_Logger.infoCat("======Importing filter, file=" + path + ", type=" + type);
	}
	
	public void setTextPattern(String _TextSearch)
	{
		this._TextPattern = _TextSearch;
		
	}
	
	

	/**
	 * Receives events from this list: onFilterSelected from item clicks and onDeleted from
	 * confirmed deletions.
	 */
	public interface Callback
	{
		void onFilterSelected(long accountId, long filterId, boolean enableFind);

		void onAccountSelected(long accountId);
		
		void onDeleted(long accountId);

	}

}
