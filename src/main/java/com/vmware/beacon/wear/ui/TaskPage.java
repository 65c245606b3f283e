/*
 * Holds one task for a grid page, plus a flag that can be changed later and chooses whether the
 * page shows the task's info.
 */
package com.vmware.beacon.wear.ui;

public class TaskPage extends BasePage {
	
	private TaskItem _Task;
	private boolean _ShowInfo;
	
	public TaskPage(TaskItem task, boolean showInfo) {
		_Task = task;
		_ShowInfo = showInfo;
	}
	
	public TaskItem getTask() {
		return _Task;
	}
	
	public boolean isShowInfo() {
		return _ShowInfo;
	}

	public void setShowInfo(boolean show) {
		_ShowInfo = show;
	}
}
