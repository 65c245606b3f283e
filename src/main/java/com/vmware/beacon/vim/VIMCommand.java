/*
 * Names of operations on virtual machines, hosts, snapshots, alarms and tasks, plus names of
 * configuration parameters. Interface fields are implicitly public, static and final, so callers
 * read them directly.
 */
package com.vmware.beacon.vim;

public interface VIMCommand {
	//VM
	static final String _POWER_ON = "PowerOnVM_Task";
	static final String _POWER_OFF = "PowerOffVM_Task";
	static final String _SUSPEND = "SuspendVM_Task";
	static final String _RESET = "ResetVM_Task";
	static final String _SHUTDOWN_GUEST = "ShutdownGuest";
	static final String _RESTART_GUEST = "RebootGuest";
	//Host
	static final String _HOST_CONNECT = "ReconnectHost_Task";
	static final String _HOST_DISCONNECT = "DisconnectHost_Task";
	static final String _HOST_REBOOT = "RebootHost_Task";
	static final String _HOST_POWER_ON = "";
	static final String _HOST_SHUTDOWN = "ShutdownHost_Task";
	static final String _HOST_ENTER_MAINTENANCE = "EnterMaintenanceMode_Task";
	static final String _HOST_EXIT_MAINTENANCE = "ExitMaintenanceMode_Task";

	//Snapshot
	static final String _SNAPSHOT_TAKE = "CreateSnapshot_Task";
	static final String _SNAPSHOT_REVERT = "RevertToSnapshot_Task";
	static final String _SNAPSHOT_DELETE = "RemoveSnapshot_Task";
	
	//Alarm
	static final String _ACK_ALARM = "AcknowledgeAlarm";
	/**
	 * Together with _ACK_ALARM, names the two alarm operations: acknowledging an alarm and setting
	 * its status.
	 */
	static final String _GREEN_ALARM = "SetAlarmStatus";
	
	//Tasks
	static final String _TASK_CANCEL = "CancelTask";
	
	//MO config
	static final String _CONFIG_CPU_PARAM = "numCPUs";
	/**
	 * Together with _CONFIG_CPU_PARAM, names the CPU count and memory size settings.
	 */
	static final String _CONFIG_MEMORY_PARAM = "memoryMB";
	static final int _VM_MEMORY_MB_DELTA = 4;
}
