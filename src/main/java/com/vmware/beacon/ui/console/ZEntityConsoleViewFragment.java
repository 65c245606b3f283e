/*
 * Shows one ZEntityItem's screenshot in a zoomable view, on top of the item loading and refresh
 * cycle of ItemViewFragment. After the base class updates the UI, postUIUpdate sets up the zoom
 * container and updateScreenshotUI decodes the stored screenshot bytes into a bitmap, together
 * with its sync time. A content observer on ZItem.CONTENT_URI is registered in onResume and
 * removed in onPause. While the fragment is resumed, data changes reach the throttled observer.
 * Refresh checks and hard refreshes are keyed by the item id. setCallback keeps only callbacks
 * that implement the nested Callback, so a double tap can always call onDone.
 */
package com.vmware.beacon.ui.console;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract.ZItem;
import com.vmware.beacon.model.ItemInfo;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.ui.ItemViewFragment;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.entity.KeyMetricContainer;
import com.vmware.beacon.ui.viewer.RotateBitmap;
import com.vmware.beacon.ui.viewer.ZoomImageContainer;
import com.vmware.beacon.ui.viewer.ZoomImageView;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

import java.util.Calendar;

public class ZEntityConsoleViewFragment extends ItemViewFragment
{
	/**
	 * One logger is shared by all instances and used for missing-item warnings, screenshot updates
	 * and decode failures.
	 */
	static private Logger _Logger = Logger.getLogger(ZEntityConsoleViewFragment.class);

    /**
     * Set in onCreateView from the activity, not from the inflater argument; it is exposed through
     * getInflator and setInflator.
     */
    private LayoutInflater _Inflator;
    
    /**
     * Delegates with start and end of 0. The argument keys "_id", "start_" and "end_" are written
     * here, and nothing in this class reads start or end back.
     */
    public static ZEntityConsoleViewFragment newInstance(long id) 
    {
    	return newInstance(id, 0, 0);
    }

    private static ZEntityConsoleViewFragment newInstance(long id, long start, long end) 
    {
    	ZEntityConsoleViewFragment f = new ZEntityConsoleViewFragment();
        Bundle args = new Bundle();
        args.putLong("_id", id);
        args.putLong("start_", start);
        args.putLong("end_", end);
        f.setArguments(args);
        
        return f;
    }

    public ZEntityConsoleViewFragment() 
    {
    }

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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View view = super.onCreateView(inflater, container, savedInstanceState);
    	// Builds the inflater from the activity context, so it carries the activity's theme.
    	_Inflator = LayoutInflater.from(getActivity());
        // The screenshot frame starts out marked gone. updateScreenshotUI later shows or hides the
        // screenshot container, a different view id.
        ViewHelper.gone(view, R.id.screenshotFrame, true);
        return view;
    }

    @Override
    public void onDestroyView() 
    {
        super.onDestroyView();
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
        Context ctx = getActivity();
        // Passing true also notifies for descendant URIs of ZItem.CONTENT_URI. onPause can only
        // remove this registration if getThrottleContentObserver returns the same observer
        // instance both times.
        ctx.getContentResolver().registerContentObserver(ZItem.CONTENT_URI, true, this.getThrottleContentObserver());
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        Context ctx = getActivity();
        // Unregistering here keeps the observer from firing while the fragment is paused,
        // mirroring the registration in onResume.
        ctx.getContentResolver().unregisterContentObserver(this.getThrottleContentObserver());
    }

    @Override
    public void onStart() 
    {
        super.onStart();
    }
    
    @Override
    public void onStop() 
    {
        super.onStop();
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
    	super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
	public void onPrepareOptionsMenu(Menu menu) 
    {
    	isItemComplete();
    	super.onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();
		return false;
	}

    public void handleError(Exception ex)
    {
    }

	private void startShare()
	{
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.entity_console_view_zoom;
	}
	
	@Override
	protected int getMenuId()
	{
		return R.menu.entity_console_view_menu;
	}
	
	/**
	 * Only the id is filled in; every other ItemInfo field keeps its default.
	 */
	public ItemInfo getItemInfo()
	{
		ItemInfo ei = new ItemInfo();
		ei.setId(getItemId());
		return ei;
	}
	
	@Override
    public String getTitle()
    {
    	ZItem item = getEntityItem();
    	// Before the item has loaded, the generic VM title string is used.
    	return (item != null ? item.getDisplayName() : getString(R.string.vmTitle));
    }
		
    public ZEntityItem getEntityItem()
    {
    	// Unchecked cast: if the base class holds an item of another type, this throws
    	// ClassCastException.
    	return (ZEntityItem) getItem();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void postUIUpdate()
    {
    	super.postUIUpdate();

	    ZEntityItem item = getEntityItem();
	    if (item == null)
		{
	    	_Logger.warn("No item to display");
		}
	    else
	    {
	    	View container = getContentView();
	    	// The variable is reassigned, so the screenshot container and later the zoomImage view
	    	// are looked up inside the metric container, not the whole content view.
	    	container = (KeyMetricContainer) UiUtilities.getView(container, R.id.metricContainer);
		    final ZoomImageContainer zoomImageContainer = (ZoomImageContainer) UiUtilities.getView(container, R.id.screenshotContainer);
		    zoomImageContainer.init(getActivity(), new ZoomImageContainer.OnTapListener()
		    {
				@Override 		public boolean onSingleTap()	{ return false; }
				// A double tap finishes via onDone. The cast relies on setCallback storing only
				// Callback instances or EmptyCallback.
				@Override 		public boolean onDoubleTap()	{ ((Callback) getCallback()).onDone(); return true;}
		    });
		    // Passes false, so panning is not disabled on the zoom container.
		    zoomImageContainer.setNoPanning(false);
		    
			updateScreenshotUI(container);
	    }
    }
    
	/**
	 * Hides the screenshot container when the zoom view is missing or the item has no screenshot
	 * bytes. Any exception, including a decode or cast failure, is logged and leaves the views as
	 * they were.
	 */
	private void updateScreenshotUI(View container) 
	{
		try {
			ZItem item = getEntityItem();
			final byte[] screenshot;
			if (item != null)
			{
				screenshot = item.getScreenshot();
				final ZoomImageView zoomImageView = (ZoomImageView)UiUtilities.getViewSafe(container, R.id.zoomImage);
								
				if (zoomImageView == null || screenshot == null)
				{
					ViewHelper.gone(container, R.id.screenshotContainer, true);
				}
				else
				{	
					_Logger.infoCat("----Updating image");
					
					// Decodes the whole byte array with default options.
					Bitmap bitmap = BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length, null);
					// Wraps the bitmap with rotation 0 and passes true when resetting the view's
					// base.
					zoomImageView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap,0), true);
					
					// The sync time is taken as epoch milliseconds and shown through the
					// timeLastSyncFormat string.
					String timeStr = formatSyncTime(item.getScreenshotTimeSync());
					ViewHelper.setTextToView(container, R.id.screenshotTime, getString(R.string.timeLastSyncFormat, timeStr));

					ViewHelper.gone(container, R.id.screenshotContainer, false);
				}	
			}
		}
		catch(Exception ex)
		{
			_Logger.error("Unable to  show screenshot", ex);
		}
	}
	
	/**
	 * Converts epoch milliseconds into a default-time-zone Calendar. Example: 0 becomes the epoch
	 * instant in local time before FormatHelper formats it with the false flag.
	 */
	private String formatSyncTime(long millis)
	{
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		String syncTime = FormatHelper.formatTime(getActivity(), time, false);
		return syncTime;
	}

	public void hardRefresh() throws Exception
	{
		// Passes -1L as the first argument and the item id as the second.
		RefreshManager.getInstance(getActivity()).refreshZEntity(-1L, getItemId());
	}	
	
	@Override
	protected DBHelper.RefreshType checkRefresh()
	{
		// The two -1L arguments come before the item id, which matches the argument order of
		// hardRefresh.
		DBHelper.RefreshType refreshType = CacheManager.getInstance().needRefresh(getActivity(), -1L,
				-1L, getItemId());	
		return refreshType;
	}
	
	@Override
	protected void postRefresh(Object dataSet)
	{
		super.postRefresh(dataSet);
	}
	
	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType refreshType)	throws Exception
	{
		super.backgroundRefresh(refreshType);
		return null;
	}

	
	public boolean isItemComplete()
	{
		ZEntityItem item = (ZEntityItem) getItem();
		// Returns false when no item has loaded, so callers treat a missing item as incomplete.
		return (item != null && item.isComplete());
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////// State
	
	public LayoutInflater getInflator() 
	{
		return _Inflator;
	}

	public void setInflator(LayoutInflater mInflator) 
	{
		_Inflator = mInflator;
	}

	// Falls back to a no-op callback when the given one can't handle onDone
	@Override
	public void setCallback(ItemViewFragment.Callback callback)
	{
		// A callback that is null, or that implements only ItemViewFragment.Callback, is replaced
		// by EmptyCallback.INSTANCE. A double tap then calls a no-op onDone instead of failing the
		// cast.
		super.setCallback(
				callback == null ||  !(callback instanceof Callback)
					? EmptyCallback.INSTANCE
					: callback);
	}

	/// Callback
	public interface Callback extends ItemViewFragment.Callback 
	{
		void onDone();
	}
	
	/**
	 * Stateless implementation whose methods all do nothing; the single shared INSTANCE is what
	 * setCallback substitutes.
	 */
	public static class EmptyCallback implements Callback
	{
        public final static Callback INSTANCE = new EmptyCallback();
        
		@Override public	 void onItemClicked(long id)											{}
		@Override public	 void onItemNotExists()  												{}
		@Override public	 void onLoadItemStarted()											{}
		@Override public	 void onLoadItemFinished()											{}
		@Override public	 void onLoadItemError(String msg)									{}
		@Override public	 void onSetCurrentItem(Item item)									{}
		@Override public	void onEditItem(long id, Class activityClass)	{}
		@Override public	void onDone()														{}
	}

}
