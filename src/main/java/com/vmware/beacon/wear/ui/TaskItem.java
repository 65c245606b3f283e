/*
 * Read-only view of one task JSON object, where missing keys give an empty string, 0 or false. Its
 * derived state picks an icon and an info text, testing for an error first, then completion, then
 * scheduling, and otherwise treating the task as running.
 */
package com.vmware.beacon.wear.ui;

import android.content.Context;
import android.text.TextUtils;

import com.vmware.beacon.R;
import com.vmware.beacon.wear.helper.FormatHelper;

import org.json.JSONObject;

/**
 * Simple helper class to provide utilities to parse task element. 
 */
public class TaskItem {
	private JSONObject _Task;
	
	public TaskItem(JSONObject alert) {
		_Task = alert;
	}
	
	public String getTask() {
		return _Task.optString("task", new String());
	}
	
	public String getEntity() {
		return _Task.optString("entity", new String());
	}
	
	public String getError() {
		return _Task.optString("error", new String());
	}
	
	public String getUser() {
		return _Task.optString("user", new String());
	}
	
	public String getStartTimeString(Context ctx) {
		// A missing startTime is passed on as 0.
		long time = _Task.optLong("startTime", 0);
		return FormatHelper.formatFullTime(ctx, time, true);
	}
	
	public String getCompleteTimeString(Context ctx) {
		long time = getCompleteTime();
		return FormatHelper.formatFullTime(ctx, time, true);
	}
	
	public long getCompleteTime() {
		return _Task.optLong("completeTime", 0);
	}

	public int getProgress() {
		return _Task.optInt("progress", 0);
	}
	
	public boolean isScheduled() {
		return _Task.optBoolean("scheduled", false);
	}
	
	public boolean isComplete() {
		// Complete needs no error and a positive completeTime, so an error with a completeTime
		// still counts as an error.
		return TextUtils.isEmpty(getError()) && (getCompleteTime() > 0);
	}
	
	public boolean isError() {
		return !TextUtils.isEmpty(getError());
	}
	
    ///////////////////////////////////////////
    // Others
    //////////////////////////////////////////
	
	public int getIcon() {
		return isError() ? R.drawable.ic_task_error
				: isComplete() ? R.drawable.ic_task_success
						: isScheduled() ? R.drawable.ic_task_scheduled
								: R.drawable.ic_task_running;

	}
	
	public boolean isInProgress() {
		// True exactly when getIcon picks the running icon.
		return (!isError() && !isComplete() && !isScheduled());
	}

	public String getInfo(Context ctx) {
		// A running task shows its progress, for example 42 becomes "42%".
		return isError() ? getError()
				: isComplete() ? getCompleteTimeString(ctx)
						: isScheduled() ? getStartTimeString(ctx) : String.valueOf(getProgress()) + "%";
	}
}
