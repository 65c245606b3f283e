/*
 * Shows a list of alerts read from the local cache, refreshes it in the background and reports
 * list events to a host through a Callback. The list is tied to a filter id passed in the
 * arguments under "_id", which newInstance fills with the VIP alert filter. onResume starts a
 * SMART refresh. backgroundRefresh reloads from RefreshManager only on a HARD refresh, then
 * queries the cache with the current text pattern. postRefresh binds the resulting cursor to an
 * adapter created on first use. On data changes, the filter's last auto-sync time is written to
 * the timeUpdated view, and the search text survives recreation through the saved-instance bundle.
 */
package com.vmware.beacon.ui.alert;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.ItemListFragment;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.ItemRule;
import com.vmware.mobile.share.Logger;

import java.util.Calendar;

public class ZAlertListFragment extends ItemListFragment{
	
    private static Logger _Logger = Logger.getLogger(ZAlertListFragment.class);	
    /**
     * Never null, because setCallback replaces a null argument with EmptyCallback, so calls such
     * as onLoadListFinished need no null check.
     */
    private Callback _Callback = EmptyCallback.INSTANCE;
    public interface Callback {
    	void onZAlertOpen(long id);
    	void onZEntityOpen(long entityId,long fromAlertId);
    	void onLoadListFinished();
    }
    /**
     * A Callback that does nothing, shared as one instance and used until a host registers its
     * own.
     */
    private static final class EmptyCallback implements Callback {
		public static final Callback INSTANCE = new EmptyCallback();
    	@Override
    	public void onZAlertOpen(long id) {}
    	@Override
    	public void onZEntityOpen(long entityId,long fromAlertId) {}
    	@Override
    	public void onLoadListFinished() {}
    }

	/**
	 * Search text handed to the ItemRule in backgroundRefresh, saved and restored under
	 * "ZAlertListFragment.textPattern".
	 */
	private String _TextPattern;
	/**
	 * Filter id read once from the arguments and then kept; it is null only until the first
	 * getFilterId call.
	 */
	private Long mImmutableFilterId;
	
    public ZAlertListFragment() {
		super();
	}
    
    public static ZAlertListFragment newInstance() {
		//the entry filter is VIP filter
		ZAlertListFragment f = new ZAlertCardListFragment();
        Bundle args = new Bundle();
        args.putLong("_id", CacheManager.getInstance().getVIPAlertFilterId());
        f.setArguments(args);
        return f;
    }
    
    
    /**
     * getArguments must be non-null, which newInstance ensures; a missing "_id" gives -1.
     */
    private void initializeArgCache(){
    	if(mImmutableFilterId == null){
    		mImmutableFilterId = this.getArguments().getLong("_id", -1);
    	}
    }
    
    /**
     * After the first call this returns the cached value, so later changes to the arguments are
     * not seen.
     */
    public long getFilterId(){
    	initializeArgCache();
    	return mImmutableFilterId;
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        _Logger.infoCat("======Creating ZAlertListFragment");
        if (icicle != null) {
            _TextPattern = icicle.getString("ZAlertListFragment.textPattern");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ZAlertListFragment.textPattern", _TextPattern);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater,container,savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips a new refresh while one is still running, so coming back to the screen does not
        // start a duplicate.
        if(!isRefreshing()) { 
	        startRefresh(DBHelper.RefreshType.SMART);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
	@Override
    public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	default:
        }
   
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void startSearch(String textPattern) {
        // The pattern is stored before refresh so the following backgroundRefresh queries with it.
        _TextPattern = textPattern;
        refresh();
    }

    @Override
    public void handleItemClick(View page, int position) {
    	// Maps the list position to an alert id through the adapter, which is cast to
    	// ZAlertCursorAdapter, the type that postRefresh creates.
    	long id = ((ZAlertCursorAdapter)getCursorAdapter()).getId(position);
    	handleAlertClick(page,id);
    }
    
    public void handleAlertClick(View page,long id) {
		_Logger.infoCat("ZAlert clicked, id="+id);
		_Callback.onZAlertOpen(id);
    }
    
    @Override
    protected void postUIUpdate() {
    	// Reloads the filter row each time to read its current auto-sync time.
    	VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(this.getActivity(), getFilterId());
    	String timeStr = formatSyncTime(filter.getTimeAutoSync());
    	ViewHelper.setTextToView(this.getContentView(),R.id.timeUpdated,getString(R.string.timeLastSyncFormat,timeStr));
	}
    
    /**
     * Gives the time formatted for the activity, or empty text when the value is zero or negative,
     * so a filter with time 0 shows the label with no time.
     */
    private String formatSyncTime(long timeInMillis) {
    	String timeStr;
    	if(timeInMillis > 0) {
    		Calendar time = Calendar.getInstance();
    		time.setTimeInMillis(timeInMillis);
    		timeStr = FormatHelper.formatTime(this.getActivity(), time, false);
    	}else {
    		timeStr = new String();
    	}
    	return timeStr;
    }
    
    @Override
    protected void onDataChanged(){
    	postUIUpdate();
    }
    
    @Override
    protected DBHelper.RefreshType checkRefresh() {
        return CacheManager.getInstance().needRefresh(this.getActivity(), -1, getFilterId());
    }

	@Override
    protected void postRefresh(Object dataSet) {
        android.database.Cursor cur = (android.database.Cursor)dataSet;
        // If the list view is gone the cursor is not bound, but the callback and the base class
        // still run.
        if(getListView() != null) {
        	if(cur != null){
        		_Logger.infoCat("Alert count="+cur.getCount());
        		android.widget.CursorAdapter adapter = getCursorAdapter();
        		if(adapter == null){
        			// Created on the first non-null result; later refreshes reuse it and only swap
        			// the cursor.
        			adapter = (CursorAdapter)new ZAlertCursorAdapter(this.getThemeContext(),R.layout.alert_list_simple_item,createCursorHandler());
        			setAdapter(adapter);
        		}
        		// changeCursor closes the cursor the adapter held before, so each result replaces
        		// the last without leaving it open.
        		adapter.changeCursor(cur);
			}
			else {
				// A null result clears both the list view and the stored adapter, so the next
				// non-null result builds a new adapter.
				getListView().setAdapter(null);
				setAdapter(null);
			}
		}		
		_Callback.onLoadListFinished();
	    super.postRefresh(dataSet);
    }
	    
    @Override
    protected Object backgroundRefresh(DBHelper.RefreshType refreshType) throws Exception {
		_Logger.infoCat("Refreshing alerts, type="+refreshType);
		Activity ctx = this.getActivity();
		
		// Only a HARD refresh asks RefreshManager to reload this filter's alerts before the local
		// query; other types read the cache as it stands.
		if(DBHelper.RefreshType.HARD == refreshType) {
			RefreshManager.getInstance(this.getActivity()).refreshZAlertList(-1, getFilterId(), false);
		}
		ItemRule itemRule = new ItemRule();
		itemRule.setTextPattern(_TextPattern);
		// The cursor returned here is cast back to a Cursor in postRefresh.
		Cursor cur = CacheManager.getInstance().queryAlerts(ctx,itemRule);
    	return cur;
    }
    
    @Override
    public String getTitle() {
    	return getString(R.string.alertsTitle);
    }
    
	@Override
	protected int getLayoutId() {
		return R.layout.alert_list;
	}
	
	@Override
	protected int getMenuId() {
		return R.menu.alert_list_menu;
	}

	/**
	 * Needs an adapter, so it works only after a non-null refresh result has been bound.
	 */
	public void setCurrentItemId(long alertArticleId) {
		ZAlertCursorAdapter adapter = (ZAlertCursorAdapter)getCursorAdapter();
		adapter.setCurrentItemId(alertArticleId);
	}

	public void setCallback(Callback callback) {
		_Callback = callback == null ? EmptyCallback.INSTANCE : callback;
	}

	public String getTextPattern() {
		return _TextPattern;
	}

	public void setTextPattern(String _TextPattern) {
		this._TextPattern = _TextPattern;
	}

	public Callback getCallback() {
		return _Callback;
	}
	
}
