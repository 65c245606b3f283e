/*
 * Runs one alert command at a time against the cache on an AsyncTask and reports the working state
 * and any failure to its fragment. start accepts a command only when no task exists or the
 * previous one has finished. It then stores the alert id in shared state and launches
 * AsyncChangeTask, whose background step calls sendCommand with that id.
 */
package com.vmware.beacon.ui.alert;

import android.app.Activity;
import android.os.AsyncTask;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.AlertCommand;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.ui.BaseFragment;

public class ZAlertCommandManager {
	private long _ItemId;
	private BaseFragment _Fragment;
	private AsyncChangeTask _ChangeTask;

	public ZAlertCommandManager(BaseFragment fragment) {
		_Fragment = fragment;
	}
	
	public void start(AlertCommand cmd, long itemId) {
		// A request made while a change is still running is ignored, not queued.
		if (_ChangeTask == null || _ChangeTask.getStatus() == AsyncTask.Status.FINISHED) {
			_ItemId = itemId;
			// Any task here is null or finished, so this call only drops the old reference.
			cancelChange();
			_ChangeTask = new AsyncChangeTask();

			_ChangeTask.execute(cmd.getCommand());
		}
	}
	
	protected void cancelChange() {
		if (_ChangeTask != null && _ChangeTask.getStatus() != AsyncTask.Status.FINISHED) {
			_ChangeTask.cancel(true);
		}
		_ChangeTask = null;
	}

	/**
	 * Reads the id that start sets, so start must assign it before the task executes.
	 */
	private void sendCommand(String command) throws Exception {
		CacheManager.getInstance().changeAlarm(getActivity(), -1, getItemId(), command);
	}

    public Activity getActivity() {
        return _Fragment.getActivity();
    }

    public long getItemId() {
		return _ItemId;
	}

	public BaseFragment getFragment() {
		return _Fragment;
	}
	
	private class AsyncChangeTask  extends AsyncTask<String, Void, Boolean> {
		private Exception _LastException;

		public AsyncChangeTask() {
		}

		@Override
	    protected void onPreExecute() {
	    	getFragment().startWorking();
	    }

		@Override
	    protected void onPostExecute(Boolean success) {
    		// Only a failure is reported here; on success nothing more is done.
    		if (_LastException != null) {
				getFragment().setLastErrorMessage(GlobalHelper.constructErrorMessage(
                        getActivity(), "Unable to change alarm", _LastException));
				getFragment().onFailed(_LastException);
	    	}
	    }

		@Override
	    protected Boolean doInBackground(String... commands) {
	    	try {
	    		sendCommand(commands[0]);
	    		return true;
	    	} catch (Exception ex) {
	    		_LastException = ex;
	    		return false;
	    	} finally {
	    		// Runs on the background thread for both outcomes and ends the working state that
	    		// onPreExecute began.
	    		getFragment().setWorking(false);
	    	}
	    }
	}
}
