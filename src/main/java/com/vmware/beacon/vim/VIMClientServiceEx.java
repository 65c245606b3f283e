/*
 * Extends VIMClientService with handlers that build SOAP requests from asset templates by text
 * substitution, send them through sendQuery with a parser suited to each response, and store the
 * parsed results through the content provider. processRequest sends ConsoleRequest to
 * launchConsole and hands every other request to the superclass. Most database writes follow one
 * pattern. Each handler looks up an existing row by server id, queues an update or an insert in a
 * ZOperations batch, executes the batch, and then deletes rows whose timeSync is missing or older
 * than the current sync time. Configuration and snapshot changes end with syncRunningTasks.
 * Console launches share one static WebSocket proxy.
 */
package com.vmware.beacon.vim;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract.ZAccount;
import com.vmware.beacon.contracts.VIMClientContract.ZFilter;
import com.vmware.beacon.contracts.VIMClientContract.ZHistData;
import com.vmware.beacon.contracts.VIMClientContract.ZItem;
import com.vmware.beacon.contracts.VIMClientContract.ZItemDetail;
import com.vmware.beacon.contracts.VIMClientContract.ZMetricSummary;
import com.vmware.beacon.contracts.VIMClientContract.ZSnapshot;
import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.SnapshotParam;
import com.vmware.beacon.model.perf.PerfMetricType;
import com.vmware.beacon.ngc.NGCClient;
import com.vmware.beacon.ngc.NGCClient55;
import com.vmware.beacon.vim.config.LoginConfig;
import com.vmware.beacon.vim.exception.AppException;
import com.vmware.beacon.vim.exception.HttpServerException;
import com.vmware.beacon.vim.exception.RemoteConsoleException;
import com.vmware.beacon.vim.exception.SoapException;
import com.vmware.beacon.vim.parser.BaseParser;
import com.vmware.beacon.vim.parser.CommandParser;
import com.vmware.beacon.vim.parser.ConfigParser;
import com.vmware.beacon.vim.parser.DownloadParser;
import com.vmware.beacon.vim.parser.MksParser;
import com.vmware.beacon.vim.parser.MksParser.MksTicket;
import com.vmware.beacon.vim.parser.PropertyParser.PropObject;
import com.vmware.beacon.vim.parser.SnapshotParser;
import com.vmware.beacon.vim.parser.SnapshotParser.SnapshotWrapper;
import com.vmware.beacon.vim.parser.SnapshotSizeParser;
import com.vmware.beacon.vim.parser.TaskEventParser;
import com.vmware.beacon.vim.parser.TaskEventParser.TaskEventWrapper;
import com.vmware.beacon.vim.parser.TaskOldParser;
import com.vmware.beacon.vim.parser.cim.CIMParser;
import com.vmware.beacon.vim.parser.cim.CIMParser.SensorObject;
import com.vmware.beacon.vim.parser.cim.CIMParser.SensorWrapper;
import com.vmware.beacon.vim.parser.cim.CIMSoapParser;
import com.vmware.beacon.vim.parser.cim.CIMXmlParser;
import com.vmware.beacon.vim.parser.perf.PerfCounterParser;
import com.vmware.beacon.vim.parser.perf.PerfCounterParser.PerfCounter;
import com.vmware.beacon.vim.parser.perf.PerfDataParser;
import com.vmware.beacon.vim.parser.perf.PerfMetricParser;
import com.vmware.beacon.vim.parser.perf.PerfMetricParser.PerfMetric;
import com.vmware.beacon.websocket.WMKSProxyServer;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.TimeUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VIMClientServiceEx extends VIMClientService {

	private static Logger               _Logger       = Logger.getLogger(VIMClientServiceEx.class);
	/**
	 * Half-width of the task and event collector window. The window runs from one week before the
	 * sync time to one week after it.
	 */
	private static final long			_TASKEVENT_HISTORY = DateUtils.WEEK_IN_MILLIS;
	/**
	 * Page size set on each task or event collector before its latest page is read.
	 */
	private static final int			_PAGE_SIZE = 200;
	/**
	 * One proxy shared by every instance of this class. It is created by initWMKSProxy on first
	 * need and is not cleared anywhere in this class, so after one successful creation later calls
	 * reuse it.
	 */
	private static WMKSProxyServer		_WMKSProxy = null;

	//--------------------
	public VIMClientServiceEx(Context ctx, long acctId) {
		super(ctx, acctId);
	}

	//--------------------
	protected void processRequest(VIMClientService.SyncRequest req) throws Exception {
		// A console launch is handled here. All other request kinds keep the superclass handling.
		if (req instanceof ConsoleRequest) {
			launchConsole((ConsoleRequest)req);
		}
		else {
			super.processRequest(req);
		}
	}

	//--------------------
	protected void configMO(ConfigRequest req) throws Exception {

		// Builds one typed XML element per entry in the request's parameter map and splices the
		// elements into a template named after the lower-cased MO type plus "-config.xml". For
		// example, the map {numCPU=2} yields an element named numCPU with xsd type int and value
		// 2.
		Context ctx = getContext();
		ZItem mo = ZItem.restoreZItemWithId(ctx, req._ObjSpec.getInternalId());
		_Logger.infoCat("=======================Config a MO...mo="+mo.getSyncId());

		Map<String,Object> paramMap = req.getParamMap();
		MOType moType = mo.getMOType();
		String moName = moType.name().toLowerCase();

		// Elements come out in the key order of the supplied map, one per line. Each value is
		// written with toString.
		StringBuffer paramBuff = new StringBuffer();
		String paramTempl = "<vim25:$name xsi:type=\"xsd:$type\">$value</vim25:$name>";
		for(Iterator<String> keys = paramMap.keySet().iterator(); keys.hasNext(); ) {
			String name = keys.next();
			Object value = paramMap.get(name);
			String param = paramTempl
					.replace("$name", name)
					.replace("$type", getXSDType(value))
					.replace("$value", value.toString());
			paramBuff.append(param);
			paramBuff.append('\n');
		}

		// The template must carry $moType, $moId and $param placeholders. Any placeholder that is
		// missing is simply left untouched by replace.
		String cmdReq = AssetsHelper.getTextFromAssets(moName+"-config.xml");
		cmdReq = cmdReq
			.replace("$moType", moType.getSystemName())
			.replace("$moId", mo.getSyncId())
			.replace("$param", paramBuff.toString())
			;

		CommandParser parser = new CommandParser();
		sendQuery(cmdReq, parser);

		// Runs only after the command succeeds. It refreshes the account's task list through the
		// task filter so the task the command started can be seen.
		syncRunningTasks(req);
	}

	//--------------------
	protected void syncItemTasks(long acctId, ZItem item) throws Exception {

		// Syncs the tasks of one item. The item's tasks are fetched through a server-side task
		// collector limited to the item and to the two-week window around now.
		_Logger.infoCat("=======================Sync MO tasks...moId="+item.getSyncId());
		long timeSync = System.currentTimeMillis();

		// The task manager reference is read from the service values and substituted into the
		// collector request.
		String taskManager = getServiceValue("TaskManager", "TaskManager");
		// When isServiceESX() is true, no per-item collector is built. Instead, all of the
		// account's tasks are synced through syncTasks with no filter and LoadType.Silence.
		if (isServiceESX()) {
			_Logger.warn("Tasks collector not supported, TaskManager="+taskManager);
			ZAccount acct = ZAccount.restoreZAccountWithId(getContext(), acctId);
			syncTasks(acct, null, timeSync, LoadType.Silence);
		}
		else {
			MOType moType = item.getMOType();
			// Example: at sync time T, the collector covers T minus one week to T plus one week,
			// both formatted by TimeUtil.toDateTime.
			long timeBeg = timeSync - _TASKEVENT_HISTORY;
			long timeEnd = timeSync + _TASKEVENT_HISTORY;
			String viewReq = AssetsHelper.getTextFromAssets("mo-task-collector-req.xml");
			viewReq = viewReq
					.replace("$moType", moType.getSystemName())
					.replace("$moId", item.getSyncId())
					.replace("$taskManager", taskManager)
					.replace("$beginTime", TimeUtil.toDateTime(timeBeg, true))
					.replace("$endTime", TimeUtil.toDateTime(timeEnd, true))
					;
			CommandParser parser = new CommandParser();
			sendQuery(viewReq, parser);
			// The new collector's reference comes back as the command's task id. Without it
			// nothing can be paged, so the sync stops with HttpServerException.
			String collectorId = parser.getTaskId();
			if (StringUtil.isNull(collectorId))
				throw new HttpServerException("Unable to create Task Collector");
			// Must run before the page read so the page holds up to _PAGE_SIZE entries.
			setPageSize(collectorId, _PAGE_SIZE);
			String objReq = AssetsHelper.getTextFromAssets("mo-task-list-req.xml");
			// $pathSet is set to latestPage, so only the collector's current page is requested.
			objReq = objReq.replace("$collectorId", collectorId).replace("$pathSet", "latestPage");
			boolean dumpData = false;
			if (dumpData) {
				sendQuery(objReq, new BaseParser.DumpParser());
				destroyCollector(collectorId);
			}
			else {
				TaskEventParser parser1 = new TaskEventParser();
				sendQuery(objReq, parser1);
				// The collector is destroyed as soon as its page is read, before any database
				// work.
				destroyCollector(collectorId);
				List<PropObject> tasks =  parser1.getObjects();
				_Logger.infoCat("----Retrieved tasks, count="+tasks.size());
				// Stored as MOType.TASK rows. Task rows of this item that were not refreshed in
				// this sync are then removed.
				updateTaskEventDB(item, tasks, MOType.TASK, timeSync);
			}
		}
	}
	//--------------------
	protected void syncItemEvents(long acctId, ZItem item) throws Exception {

		// Mirrors syncItemTasks, but uses the event manager and an event collector. There is no
		// special case for isServiceESX().
		_Logger.infoCat("=======================Sync MO events...moId="+item.getSyncId());

		String eventManager = getServiceValue("EventManager", "EventManager");
		MOType moType = item.getMOType();
		long timeSync = System.currentTimeMillis();
		long timeBeg = timeSync - _TASKEVENT_HISTORY;
		long timeEnd = timeSync + _TASKEVENT_HISTORY;	// Add extra time
		String viewReq = AssetsHelper.getTextFromAssets("mo-event-collector-req.xml");
		viewReq = viewReq
				.replace("$moType", moType.getSystemName())
				.replace("$moId", item.getSyncId())
				.replace("$eventManager", eventManager)
				.replace("$beginTime", TimeUtil.toDateTime(timeBeg, true))
				.replace("$endTime", TimeUtil.toDateTime(timeEnd, true))
				;
		CommandParser parser = new CommandParser();
		sendQuery(viewReq, parser);
		// The collector reference is taken from the command's task id. Without it the event sync
		// cannot continue.
		String collectorId = parser.getTaskId();
		if (StringUtil.isNull(collectorId))
			throw new HttpServerException("Unable to create Event Collector");
		setPageSize(collectorId, _PAGE_SIZE);
		// The list request is bound to the collector just created and asks for its latest page.
		String objReq = AssetsHelper.getTextFromAssets("mo-event-list-req.xml")
				.replace("$collectorId", collectorId)
				.replace("$pathSet", "latestPage");
		boolean dumpData = false;
		if (dumpData) {
			sendQuery(objReq, new BaseParser.DumpParser());
			destroyCollector(collectorId);
		}
		else {
			TaskEventParser parser1 = new TaskEventParser();
			sendQuery(objReq, parser1);
			destroyCollector(collectorId);
			List<PropObject> events =  parser1.getObjects();
			_Logger.infoCat("----Retrieved events, count="+events.size());
			// Stored as MOType.EVENT rows. Older event rows of this item are then deleted.
			updateTaskEventDB(item, events, MOType.EVENT, timeSync);
		}
	}
	//--------------------
	private void setPageSize(String collectorId, int pageSize) throws Exception {

		// Sends SetCollectorPageSize through the shared collector command template. For example,
		// pageSize 200 gives <maxCount>200</maxCount> as the parameters. The response content is
		// not used here.
		String cmdReq = AssetsHelper.getTextFromAssets("mo-collector-cmd-req.xml");
		cmdReq = cmdReq
				.replace("$command", "SetCollectorPageSize")
				.replace("$collectorId", collectorId)
				.replace("$params", String.format("<maxCount>%d</maxCount>", pageSize))
				;
		DownloadParser parser = new DownloadParser(null, null);
		sendQuery(cmdReq, parser);
	}
	private void destroyCollector(String collectorId) throws Exception {

		// Same template as setPageSize, with the DestroyCollector command and an empty parameter
		// block.
		String cmdReq = AssetsHelper.getTextFromAssets("mo-collector-cmd-req.xml");
		cmdReq = cmdReq
				.replace("$command", "DestroyCollector")
				.replace("$collectorId", collectorId)
				.replace("$params", new String())
				;
		DownloadParser parser = new DownloadParser(null, null);
		sendQuery(cmdReq, parser);
	}

	//--------------------
	private void updateTaskEventDB(ZItem item, List<PropObject> objects, MOType objType, long timeSync) throws Exception {

		// Upserts each parsed task or event by server id into ZTASKEVENT_URI. An existing row is
		// updated, otherwise a new row is inserted. Both paths get their values from
		// TaskEventWrapper.createCV with the item row id, the sync time and the type. All lookups
		// happen before the batch runs, so two objects with the same new server id each get an
		// insert.
		ContentResolver cr = getContext().getContentResolver();
		ZOperations ops = new ZOperations();
		for (Iterator<PropObject> iter = objects.iterator(); iter.hasNext();) {
			PropObject obj = iter.next();
			String serverId = obj.getServerId();
			TaskEventWrapper wrapper = new TaskEventWrapper(obj);
			// -1 means "not stored yet". Any row id of 0 or more selects the update path.
			long id = -1;
			Cursor cur = getTaskEventServerIdCursor(cr, serverId);
			try {
				if (cur.moveToFirst())
					id = cur.getLong(0);
			}
			finally {cur.close();}
			if (id >= 0) {
				ContentValues ucv = wrapper.createCV(item.getRowId(), timeSync, objType, true);
				ops.add(ContentProviderOperation
						.newUpdate(ContentUris.withAppendedId(ZTASKEVENT_URI, id))
						.withValues(ucv)
						.build());
			}
			else {
				_Logger.infoCat("Insert new TaskEvent, serverId="+serverId);
				ContentValues cv = wrapper.createCV(item.getRowId(), timeSync, objType, false);
				ops.add(ContentProviderOperation
						.newInsert(ZTASKEVENT_URI)
						.withValues(cv)
						.build());
			}
		}
		// The batch must run before the cleanup. Only then do refreshed and new rows already carry
		// the new timeSync and survive the delete.
		ops.execute();
		this.cleanupStaleTaskEvents(cr, item.getRowId(), timeSync, objType);
	}

	//--------------------
	protected void syncScheduledTasks(ZAccount acct, ZFilter filter, long timeSync, LoadType loadType) throws Exception {

		// Syncs scheduled tasks, which belong to the account rather than to one item.
		_Logger.infoCat("=======================Sync scheduled Tasks, time="+timeSync);
		String objReq = AssetsHelper.getTextFromAssets("task-scheduled-list-req.xml");
		// With no ScheduledTaskManager in the service values, nothing is fetched or deleted, and
		// existing rows stay as they are.
		String mgr = getServiceValue("ScheduledTaskManager", null);
		if (StringUtil.isNull(mgr)) {
			_Logger.warn("No ScheduledTaskManager, skip");
		}
		else {
			objReq = objReq.replace("$scheduledTaskManager", mgr);
			boolean dumpData = false;
			if (dumpData)
				sendQuery(objReq, new BaseParser.DumpParser());
			else {
				TaskOldParser parser = new TaskOldParser();
				sendQuery(objReq, parser);
				List<PropObject> items =  parser.getObjects();
				_Logger.infoCat("----Retrieved scheduled tasks, count="+items.size());
				// updateTaskDB writes the rows as MOType.STASK.
				this.updateTaskDB(items, timeSync, MOType.STASK);
				// Passes itemId -1, so the cleanup matches on type STASK only, across all items.
				this.cleanupStaleTaskEvents(getContext().getContentResolver(), -1, timeSync, MOType.STASK);
			}
		}
	}

	//--------------------
	protected void syncItemSnapshots(ZItem item) throws Exception {

		// Syncs the snapshots of one VM. It uses the same upsert pattern as updateTaskEventDB, but
		// keyed through getMOServerIdCursor into the item detail table.
		_Logger.infoCat("=======================Sync VM snapshots...moId="+item.getSyncId());
		long timeSync = System.currentTimeMillis();

		String objReq = AssetsHelper.getTextFromAssets("vm-snapshot-list-req.xml");
		objReq = objReq.replace("$moId", item.getSyncId());

		boolean dumpData = false;
		if (dumpData)
			sendQuery(objReq, new BaseParser.DumpParser());
		else {
			SnapshotParser parser = new SnapshotParser();
			sendQuery(objReq, parser);
			List<PropObject> objects = parser.getObjects();
			_Logger.infoCat("----Retrieved snapshots, count="+objects.size());
			ContentResolver cr = getContext().getContentResolver();
			ZOperations ops = new ZOperations();
			for (Iterator<PropObject> iter = objects.iterator(); iter.hasNext();) {
				PropObject obj = iter.next();
				String serverId = obj.getServerId();
				SnapshotWrapper snapshot = new SnapshotWrapper(obj);
				long id = -1;
				// Each snapshot is matched only by its server id. The id of the first matching row
				// is used.
				Cursor cur = getMOServerIdCursor(cr, serverId);
				try {
					if (cur.moveToFirst())
						id = cur.getLong(0);
				}
				finally {cur.close();}
				if (id >= 0) {
					ContentValues ucv = snapshot.createCV(item.getRowId(), timeSync, true);
					ops.add(ContentProviderOperation
							.newUpdate(ContentUris.withAppendedId(ZITEMDETAIL_URI, id))
							.withValues(ucv)
							.build());
				}
				else {
					_Logger.infoCat("Insert new Snapshot, serverId="+serverId);
					ContentValues cv = snapshot.createCV(item.getRowId(), timeSync, false);
					ops.add(ContentProviderOperation
							.newInsert(ZITEMDETAIL_URI)
							.withValues(cv)
							.build());
				}
			}
			ops.execute();
			// Removes detail rows of this item with the snapshot detail type code that this sync
			// did not stamp.
			this.cleanupStaleItemDetails(cr, item.getRowId(), timeSync, 1002);

			// Must follow the batch, because getSnapshotsSize finds the snapshot rows by reading
			// them back from the database.
			getSnapshotsSize(item);
		}
	}

	private void getSnapshotsSize(ZItem item) throws Exception {

		// Queries per-snapshot sizes and stores a diskUsage value on each snapshot detail row.
		String objReq = AssetsHelper.getTextFromAssets("vm-snapshot-size-req.xml");
		objReq = objReq.replace("$moId", item.getSyncId());

		boolean dumpData = false;
		if (dumpData)
			sendQuery(objReq, new BaseParser.DumpParser());
		else {
			SnapshotSizeParser parser = new SnapshotSizeParser();
			sendQuery(objReq, parser);
    		Context ctx = getContext();
			ZOperations ops = new ZOperations();
			for(Iterator<String> snapshots = parser.getSnapshots(); snapshots.hasNext(); ) {
				String snapshotId = snapshots.next();
				// Snapshot rows are looked up by server id under the VM's row id. A snapshot
				// reported by the size query but absent from the table is logged and skipped.
				ZItemDetail snapshot = ZItemDetail.restoreZItemDetailWithServerId(ctx, item.getRowId(), snapshotId);
				if (snapshot == null)
    				_Logger.error("Snapshot not found, serverId="+snapshotId);
				else {
					// When the snapshot has a parent, the parent's disk size is subtracted.
					// Example: data 100, disk 500 and parent disk 300 store 100 + (500 - 300) =
					// 300 as diskUsage.
					String parentId = ZSnapshot.getParent(snapshot);
					long dataSize = parser.getDataSize(snapshotId);
					long diskSize = parser.getDiskSize(snapshotId);
					if (!StringUtil.isNull(parentId))
						diskSize -= parser.getDiskSize(parentId);
					long totalSize = dataSize + diskSize;
					ContentValues ucv = new ContentValues();
					ucv.put("diskUsage", totalSize);
					ops.add(ContentProviderOperation
							.newUpdate(ContentUris.withAppendedId(ZITEMDETAIL_URI, snapshot.getRowId()))
							.withValues(ucv)
							.build());
				}
			}
			// All diskUsage updates are applied in one batch.
			ops.execute();
		}
	}

	//--------------------
	protected void changeSnapshot(SnapshotRequest req) throws Exception {
		// Takes or changes a snapshot, then refreshes the task list. Any other SnapshotRequest
		// subclass falls through with no action.
		if (req instanceof TakeSnapshotRequest) {
			this.takeSnapshot((TakeSnapshotRequest)req);
			syncRunningTasks(req);
		}
		else if (req instanceof ChangeSnapshotRequest) {
			ChangeSnapshotRequest creq = (ChangeSnapshotRequest)req;
			this.changeSnapshot(creq.getSnapshotId(), creq.getCommand());
			syncRunningTasks(req);
		}
	}

	//--------------------
	private void takeSnapshot(TakeSnapshotRequest req) throws Exception {

		// Builds a CreateSnapshot_Task call on the VM named by the request's internal id. The
		// parameters are name, description, memory and quiesce, in that order.
		long itemId = req._ObjSpec.getInternalId();
		String command = "CreateSnapshot_Task";

		Context ctx = getContext();
		ZItem item = ZItem.restoreZItemWithId(ctx, itemId);

		try {
			MOType moType = item.getMOType();
			String params = "<vim25:name xsi:type=\"xsd:string\">$name</vim25:name>"
				+"<vim25:description xsi:type=\"xsd:string\">$info</vim25:description>"
				+"<vim25:memory xsi:type=\"xsd:boolean\">$memory</vim25:memory>"
				+"<vim25:quiesce xsi:type=\"xsd:boolean\">$quiesce</vim25:quiesce>"
				;
			// String.valueOf turns a null name or description into the text "null" before
			// encoding. The two flags become "true" or "false".
			SnapshotParam sparam = req.getParam();
			// Escape user text so it cannot break the SOAP request
			params = params.replace("$name", TextUtils.htmlEncode(String.valueOf(sparam.getName())))
				.replace("$info", TextUtils.htmlEncode(String.valueOf(sparam.getInfo())))
				.replace("$memory", String.valueOf(sparam.isSaveMemory()))
				.replace("$quiesce", String.valueOf(sparam.isQuiesce()))
				;
			// cmd-req.xml is the generic command template. It carries $command, $moType, $moId and
			// $params.
			String cmdReq = AssetsHelper.getTextFromAssets("cmd-req.xml");
			cmdReq = cmdReq
				.replace("$command", command)
				.replace("$moType", moType.getSystemName())
				.replace("$moId", item.getSyncId())
				.replace("$params", params)
				;
			CommandParser parser = new CommandParser();
			try {
				sendQuery(cmdReq, parser);
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		catch(SoapException ex) {
			throw ex;
		}
	}

	//--------------------
	private void changeSnapshot(long snapshotId, String command) throws Exception {

		// The command string becomes the SOAP operation on a VirtualMachineSnapshot, unchanged.
		// snapshotId is the local row id, from which the server id is restored.
		Context ctx = getContext();
		ZSnapshot snapshot = ZSnapshot.restoreZSnapshotWithId(ctx, snapshotId);
		_Logger.infoCat("=======================Change a snapshot..."+"snapshot="+snapshot.getSyncId()+", command="+command);

		String params = new String();
		// Only RemoveSnapshot_Task gets a parameter. removeChildren is sent as false, so the
		// removal is not asked to include child snapshots. Other commands are sent with an empty
		// parameter block.
		if (command.equals("RemoveSnapshot_Task")) {
			params = "<vim25:removeChildren xsi:type=\"xsd:boolean\">false</vim25:removeChildren>";
		}
		String cmdReq = AssetsHelper.getTextFromAssets("cmd-req.xml");
		cmdReq = cmdReq
			.replace("$command", command)
			.replace("$moType", "VirtualMachineSnapshot")
			.replace("$moId", snapshot.getSyncId())
			.replace("$params", params)
			;
		CommandParser parser = new CommandParser();
		sendQuery(cmdReq, parser);
	}

	//--------------------
	private void syncRunningTasks(ChangeRequest req) throws Exception {
		// Resyncs tasks for the request's account, using the task filter id held by CacheManager
		// and LoadType.Tasks.
		ZAccount acct = ZAccount.restoreZAccountWithId(getContext(), req._ObjSpec.getAccountId());
		ZFilter filter = ZFilter.restoreZFilterWithId(getContext(), CacheManager.getInstance().getTaskFilterId());
		syncTasks(acct, filter, System.currentTimeMillis(), LoadType.Tasks);
	}

	//--------------------
	private void cleanupStaleTaskEvents(ContentResolver cr, long itemId, long timeSync, MOType type) {
		// Deletes ZTASKEVENT rows of one type whose timeSync is null or earlier than timeSync. An
		// itemId of -1 widens the delete to every item. Rows are matched on the MOType ordinal, so
		// the stored type values depend on the enum's declaration order.
		try {
			ZOperations ops = new ZOperations();
			String where;
			String[] args;
			if (itemId != -1) {
				where = "( timeSync IS NULL OR timeSync<? ) AND itemId=? AND type=? ";
				args = new String[] {
					String.valueOf(timeSync),
					String.valueOf(itemId),
					String.valueOf(type.ordinal())
				};
			}
			else {
				where = "( timeSync IS NULL OR timeSync<? ) AND type=? ";
				args = new String[] {
					String.valueOf(timeSync),
					String.valueOf(type.ordinal())
				};
			}
			ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ZTASKEVENT_URI);
			b.withSelection(where, args);
			ops.add(b.build());
			ops.execute();
		}
		catch(Exception ex) {
			_Logger.error("Unexpected error", ex);
		}
	}

	//--------------------
	protected void syncConfig(ZItem item) throws Exception {

		// Loads an item's configuration. It gets the item's usage detail through
		// ServiceManager.getMO, and that detail's environment browser reference becomes the target
		// of the config-target query.
		_Logger.infoCat("=======================Load Config.. id="+item.getSyncId());
		Context ctx = getContext();
		ZItemDetail res = ServiceManager.getMO(ctx, item.getRowId(), ZItemDetail.createUsageSyncId(item.getSyncId()), false);
		String envBrowser = res.getEnvironmentBrowser();
		// Without an environment browser reference nothing is queried, and the stored config is
		// left unchanged.
		if (StringUtil.isNull(envBrowser))
			_Logger.warn("EnvironmentBrowser not found");
		else {
			MOType moType = item.getMOType();
			String moName = moType.name().toLowerCase();
			boolean doOption = false;
			if (doOption) {
				String cmdReq = AssetsHelper.getTextFromAssets(moName+"-config-option-req.xml")
						.replace("$moId", envBrowser);
				boolean dumpData = true;
				if (dumpData)
					sendQuery(cmdReq, new BaseParser.DumpParser());
			}
			{
				String cmdReq = AssetsHelper.getTextFromAssets(moName+"-config-target-req.xml")
						.replace("$moId", envBrowser);
				boolean dumpData = false;
				if (dumpData)
					sendQuery(cmdReq, new BaseParser.DumpParser());
				else {
					// The parser gets the item's sync id and the current time, and collects the
					// result into one ContentValues returned by getConfig.
					ConfigParser parser = new ConfigParser(item.getSyncId(), System.currentTimeMillis());
					sendQuery(cmdReq, parser);
					ZOperations ops = new ZOperations();
					// Only queues the write. The batch executes on the next line.
					this.updateConfig(ctx.getContentResolver(), item.getRowId(), ops, parser.getConfig());
					ops.execute();
				}
			}
		}
	}
	//--------------------
	protected void updateConfig(ContentResolver cr, long itemId, ZOperations ops, ContentValues config) {

		// An empty config queues nothing. Otherwise the row is matched on the syncId the parser
		// placed in config. An update sets only itemId in addition to the parsed values. An insert
		// also sets the config detail type code and the typeName "config". Note that the passed
		// ContentValues is modified in place.
		if (config.size() != 0) {
			String serverId = config.getAsString("syncId");
			Cursor cur = this.getDetailServerIdCursor(cr, serverId);
			long id = -1;
			try {
				if (cur.moveToFirst())
					id = cur.getLong(0);
			}
			finally {cur.close();}
			if (id >= 0) {
				config.put("itemId", itemId);
				ops.add(ContentProviderOperation
					.newUpdate(ContentUris.withAppendedId(ZITEMDETAIL_URI, id))
					.withValues(config)
					.build());
			}
			else {
				config.put("type", 1003);
				config.put("typeName", "config");
				config.put("itemId", itemId);
				ops.add(ContentProviderOperation
					.newInsert(ZITEMDETAIL_URI)
					.withValues(config)
					.build());
			}
		}
	}

	//--------------------
	protected void launchConsole(ConsoleRequest req) throws Exception {
		// Launches a remote console for a VM. It reports progress 0, picks a console URL template,
		// fetches an MKS ticket, fills in the template and broadcasts the URL to the app.
		Context ctx = getContext();
		long accountId = req._ObjSpec.getAccountId();
		long filterId = req._ObjSpec.getFilterId();
		long itemId = req._ObjSpec.getInternalId();
		try {
			// Progress 0 with no error marks the start. Progress 100 is reported only after the
			// broadcast.
			req._Callback.reportDownload(accountId, filterId, itemId, 0, 0, null);
			ZAccount acct = ServiceManager.getAccount();
			ZItem item = ZItem.restoreZItemWithId(ctx, itemId);
			_Logger.infoCat("=======================Launch Console.. id="+item.getSyncId());
			boolean isESX = isServiceESX();
			Double version = getServiceVersion();
			String urlTempl = null;
			// Template choice by version. When isServiceESX() is true, 5.0 or later uses the local
			// proxy template. Otherwise, 6.0 or later and the range from 5.0 to below 5.5 use the
			// local proxy, while 5.5 to below 6.0 uses a URL on the server host. Example: version
			// 5.5 on a non-ESX service selects the server-host template. Anything older leaves
			// urlTempl null and fails.
			if (isESX) {
				if (version >= 5.0)
					urlTempl = "http://localhost:9029/console/?vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port&devId=$devId";
			}
			else {
				if (version >= 6.0)
					urlTempl = "http://localhost:9029/console/?vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port&devId=$devId";
				else if (version >= 5.5)
					urlTempl = "http://$vcenter:7331/console/?vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port";
				else if (version >= 5.0)
					urlTempl = "http://localhost:9029/console/?vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port&devId=$devId";
			}
			if (urlTempl == null)
				throw new Exception("Remote console not supported");

			// The proxy is needed only when the template points at the local host. It is started
			// before the ticket request.
			boolean useProxy = urlTempl.startsWith("http://localhost");
			if (useProxy)
				initWMKSProxy();

			String cmdReq = AssetsHelper.getTextFromAssets("vm-mks-ticket-req.xml");
			// The ticket request is keyed by the VM's server id.
			cmdReq = cmdReq.replace("$vmId", item.getSyncId());

			boolean dumpData = false;
			if (dumpData) {
				sendQuery(cmdReq, new BaseParser.DumpParser());
				throw new Exception("testing");
			}
			else {
				MksParser parser = new MksParser();
				sendQuery(cmdReq, parser);
				MksTicket ticket = parser.getMksTicket();
				_Logger.infoCat("****MksTicket obtained, host="+ticket.getHost());

				// When isServiceESX() is true, the host in the ticket is replaced by the account's
				// server address.
				if (isESX)
					ticket.setHost(acct.getServerAddress());
				boolean failOver = false;
				boolean useNGCSession;
				// Runs at most two passes. Every continue first sets failOver, and failOver skips
				// the session block, so the second pass always reaches the broadcast and break.
				do {
					// Placeholders absent from the current template are left alone by replace.
					// $vcenter appears only in server-host templates and $devId only in local
					// ones. vmName, cfgFile and devId are URI-encoded; the other values are
					// inserted as they are.
					String wmksUrl = urlTempl
							.replace("$vcenter", acct.getServerAddress())
							.replace("$host", ticket.getHost())
							.replace("$port", String.valueOf(ticket.getPort()))
							.replace("$vmId", item.getSyncId())
							.replace("$vmName", Uri.encode(item.getName()))
							.replace("$ticket", ticket.getTicket())
							.replace("$thumbprint", ticket.getThumbprint())
							.replace("$cfg", Uri.encode(ticket.getCfgFile()))
							.replace("$devId", Uri.encode(GlobalHelper.getSalt()))
							;
					// A web client session is needed only when the console is not served through
					// the local proxy.
					useNGCSession = !useProxy;
					if (useNGCSession && !failOver) {
						try {
							LoginConfig auth = new LoginConfig(acct);
							// On 6.0 or later a session is obtained with NGCClient. Below 6.0,
							// NGCClient55 checks whether the plain URL redirects. If it does, the
							// https template is used and the URL is rebuilt on the next pass.
							if (version >= 6.0) {
								NGCClient ngcClient = new NGCClient(auth, null);
								ngcClient.obtainSession(ctx);
							}
							else {
								NGCClient55 ngcClient = new NGCClient55(auth, null);
								if (ngcClient.isRedirected(wmksUrl)) {
									_Logger.warn("VC55 wmks url redirected, will use secure url");
									urlTempl = "https://$vcenter:7343/console/?vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port";
									failOver = true;
									continue;
								}
							}
						}
						catch(Exception ex) {
							// On 6.0 or later a session failure switches to the local proxy
							// template, starts the proxy and retries. Below 6.0 the error is only
							// logged, and the URL built on this pass is still broadcast.
							_Logger.error("Unable to obtain session", ex);
							if (version >= 6.0) {
								_Logger.warn("Fail over to proxy");
								urlTempl = "http://localhost:9029/console/?vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port&devId=$devId";
								failOver = true;
								initWMKSProxy();
								continue;
							}
						}
					}
					//Launch remote console by broadcasting the URL
					Intent intent = new Intent("com.vmware.beacon.RM_CONSOLE");
					// The URL is passed in the "_uri" extra. The ordered broadcast is limited to
					// this app's own package.
					intent.putExtra("_uri", wmksUrl);
					intent.setPackage(GlobalHelper.getContext().getPackageName());
					GlobalHelper.getContext().sendOrderedBroadcast(intent, null);
					break;
				}while(true);
			}
			req._Callback.reportDownload(accountId, filterId, itemId, 0, 100, null);
		}
		catch(Exception ex) {
			// Any failure, including an unsupported version, is wrapped in RemoteConsoleException
			// carrying only the message. It is reported to the callback with progress 0 and then
			// rethrown.
			_Logger.error("Unable to launch remote console", ex);
			Exception exx = new RemoteConsoleException(ex.getMessage());
			req._Callback.reportDownload(accountId, filterId, itemId, 0, 0, exx);
			throw exx;
		}
	}
	private synchronized void initWMKSProxy() {
		// Creates the proxy on the listed port on first use. A creation failure is logged and
		// leaves the field null, so a later call tries again.
		if (_WMKSProxy == null) {
			try {
				_Logger.infoCat(">>>>>Starting websocket server...");
				_WMKSProxy = WMKSProxyServer.create(new String[] {"9029"});
			}
			catch (Exception ex) {
				_Logger.error("Unable to create wmks proxy", ex);
			}
		}
	}

	//--------------------
	protected void syncItemPerf(LoadPerfRequest req, ZItem item) throws Exception {
		// Fetches performance samples for an item, stores them per counter and sample time, and
		// records when each metric was last synced.
		_Logger.infoCat("=======================Sync VM Perf...moId="+item.getSyncId());
		boolean dumpData = false;
		long timeSync = System.currentTimeMillis();
		List<PerfMetric> metrics = new ArrayList<PerfMetric>();
		// Unless the load type is PerfClean, metric definitions are rebuilt from cached
		// ZMetricSummary rows. PerfClean starts from an empty list, so the server is always
		// queried.
		if (req.getLoadType() != LoadType.PerfClean)
			metrics = findMetrics(item, req.getMetricTypes());
		// The counter and metric queries run only when some requested type has no cached summary.
		// Example: 3 requested types with 2 cached gives 2 < 3, so the queries run.
		if (metrics.size() < req.getMetricTypes().size()) {
			String objReq = AssetsHelper.getTextFromAssets("perf-counter-list-req.xml");
			objReq = objReq.replace("$perfMgr", getServiceValue("PerformanceManager", "PerfMgr"));
			PerfCounterParser parser = new PerfCounterParser(req.getMetricTypes());
			sendQuery(objReq, parser);
			List<PerfCounter> counters = parser.getCounters();
			if (dumpData) {
				for (PerfCounter counter : counters)
					_Logger.infoCat(">>>>>Counter="+counter.toString());
			}
			// PerfCounterParser is given the requested types. If no counter matches, nothing
			// further can be queried.
			if (counters.size() == 0)
				throw new AppException("Unable to find performance counters");
			objReq = AssetsHelper.getTextFromAssets("perf-metric-list-req.xml");
			objReq = objReq.replace("$perfMgr", getServiceValue("PerformanceManager", "PerfMgr"))
					.replace("$moId", item.getSyncId());
			PerfMetricParser parser1 = new PerfMetricParser(counters);
			sendQuery(objReq, parser1);
			List<PerfMetric> allMetrics = parser1.getMetrics();
			//filter out instance metrics
			for (PerfMetric metric : allMetrics) {
				if (StringUtil.isNull(metric._Instance))
					metrics.add(metric);
			}
			if (dumpData) {
				for (PerfMetric metric : metrics)
					_Logger.infoCat(">>>>>Metric="+metric.toString());
			}
			// Fails when only per-instance metrics, or none, are available for the item.
			if (metrics.size() == 0)
				throw new AppException("Unable to find performance metrics");
		}
		// One metricId is built per metric, with an empty instance, which asks for the aggregate
		// value.
		String metricTempl = "<metricId><counterId>$id</counterId><instance></instance></metricId>";
		StringBuffer metricList = new StringBuffer();
		for (PerfMetric metric : metrics) {
			String metricStr = metricTempl.replace("$id", metric._Key);
			metricList.append(metricStr);
		}
		String objReq = AssetsHelper.getTextFromAssets("perf-data-req.xml");
		// The sample count limits how far back the server returns data.
		int sampleCount = calcMaxSamples(req, item, metrics, timeSync);
		objReq = objReq.replace("$perfMgr", getServiceValue("PerformanceManager", "PerfMgr"))
				.replace("$moId", item.getSyncId())
				.replace("$maxSamples", String.valueOf(sampleCount))
				.replace("$metrics", metricList.toString());
		boolean testData = false;
		if (testData)
			sendQuery(objReq, new BaseParser.DumpParser());
		else {
			// The parser groups the returned rows by counter id. Each ContentValues carries at
			// least sampleTime and value.
			PerfDataParser parser = new PerfDataParser(item.getRowId(), metrics, timeSync);
			sendQuery(objReq, parser);
			Map<Integer, List<ContentValues>> valuesMap = parser.getValuesMap();
			if (dumpData) {
				for (Iterator<Integer> iter = valuesMap.keySet().iterator(); iter.hasNext();) {
					Integer counterId = iter.next();
					List<ContentValues> values = valuesMap.get(counterId);
					for (int i=0; i<values.size(); i++)
						_Logger.infoCat(">>>>>value"+i+"="+values.get(i).toString());
				}
			}
			ContentResolver cr = getContext().getContentResolver();
			long itemId = item.getRowId();
			ZOperations ops = new ZOperations();
			for (Iterator<Integer> iter = valuesMap.keySet().iterator(); iter.hasNext();) {
				int counterId = iter.next();
				List<ContentValues> values = valuesMap.get(counterId);
				_Logger.infoCat("----Sync perf Data, Item="+item.getSyncId()+", CounterId="+counterId+", #values="+values.size());
				for (ContentValues cv : values) {
					long sampleTime = cv.getAsLong("sampleTime");
					long id = -1;
					// Samples are matched on item, counter and sample time. A match only has its
					// timeSync and value refreshed.
					Cursor cur = getHistDataServerIdCursor(cr, itemId, counterId, sampleTime);
					try {
						if (cur.moveToFirst())
							id = cur.getLong(0);
					}
					finally {cur.close();}
					if (id >= 0) {
						ContentValues ucv = new ContentValues();
						ucv.put("timeSync", timeSync);
						ucv.put("value", cv.getAsLong("value"));
						ops.add(ContentProviderOperation
								.newUpdate(ContentUris.withAppendedId(ZHISTDATA_URI, id))
								.withValues(ucv)
								.build());
					}
					else {
						ops.add(ContentProviderOperation
								.newInsert(ZHISTDATA_URI)
								.withValues(cv)
								.build());
					}
				}
				// Queues a delete of this counter's samples whose timeSync is missing or older
				// than now minus two hours. It is queued after the upserts, so rows updated in
				// this batch carry the new timeSync and are kept.
				cleanupStaleHistData(ops, itemId, counterId, timeSync-2*DateUtils.HOUR_IN_MILLIS);
			}
			ops.execute();
			// Runs after the batch so that the next calcMaxSamples measures from this sync time.
			updateMetricTimeSync(item, metrics, timeSync);
		}
	}

	//--------------------
	private List<PerfMetric> findMetrics(ZItem item, List<PerfMetricType> types) {

		// Rebuilds PerfMetric definitions from summaries keyed by each type's name. Types without
		// a summary are skipped, so the result can be shorter than the request.
		List<PerfMetric> metrics = new ArrayList<PerfMetric>();
		for (PerfMetricType type : types) {
			String serverId = ZMetricSummary.getMetricSummaryServerId(item, type.name());
			ZMetricSummary summary = ZMetricSummary.restoreZMetricSummaryWithServerId(getContext(), item.getRowId(), serverId);
			if (summary != null) {
				PerfMetric metric = new PerfMetric();
				metric._Key = summary.getCounterKey();
				metric._Category = summary.getCounterCategory();
				metric._Type = summary.getCounterType();
				metric._Unit = summary.getCounterUnit();
				metrics.add(metric);
			}
		}
		return metrics;
	}
	//--------------------
	private int calcMaxSamples(LoadPerfRequest req, ZItem item, List<PerfMetric> metrics, long timeNow) {
		// For PerfClean the request's maximum is used. Otherwise each metric needs 3 plus one
		// sample per 20 seconds since its last sync; for example, a sync 10 minutes ago gives 3 +
		// 600000/20000 = 33. A metric with no time record asks for the full maximum. The largest
		// need wins, capped at getMaxSamples. An empty metric list yields 0.
		int maxSamples;
		if (req.getLoadType() == LoadType.PerfClean)
			maxSamples = req.getMaxSamples();
		else {
			maxSamples = 0;
			for (PerfMetric metric : metrics) {
				String serverId = getMetricTimeServerId(item, metric);
				ZMetricSummary metricTime = ZMetricSummary.restoreZMetricSummaryWithServerId(getContext(), item.getRowId(), serverId);
				if (metricTime != null) {
					long samplesNeed = 3 + (timeNow-metricTime.getTimeSync())/(20*DateUtils.SECOND_IN_MILLIS); //20 sec sample interval
					maxSamples = (int)Math.max(samplesNeed, maxSamples);
				}
				else {
					maxSamples = req.getMaxSamples();
				}
			}
			//enforce maximum
			maxSamples = Math.min(maxSamples, req.getMaxSamples());
		}
		return maxSamples;
	}
	//--------------------
	private void updateMetricTimeSync(ZItem item, List<PerfMetric> metrics, long timeSync) {
		// Stamps each metric's time record, keyed by the metric's full name. A missing record is
		// created together with the counter key, category, type and unit.
		for (PerfMetric metric : metrics) {
			String serverId = getMetricTimeServerId(item, metric);
			ZMetricSummary metricTime = ZMetricSummary.restoreZMetricSummaryWithServerId(getContext(), item.getRowId(), serverId);
			if (metricTime != null) {
				ContentValues ucv = new ContentValues();
				ucv.put("timeSync", timeSync);
				metricTime.update(getContext(), ucv);
			}
			else {
				metricTime = new ZMetricSummary();
				metricTime.setSyncId(serverId);
				metricTime.setItemId(item.getRowId());
				metricTime.setTimeSync(timeSync);
				metricTime.setCounterKey(metric._Key);
				metricTime.setCounterCategory(metric._Category);
				metricTime.setCounterType(metric._Type);
				metricTime.setCounterUnit(metric._Unit);
				metricTime.save(getContext());
			}
		}
	}
	//--------------------
	private String getMetricTimeServerId(ZItem item, PerfMetric metric) {
		// Uses the full metric name, so these time records are separate from the type-name
		// summaries read by findMetrics.
		String name = metric.getFullName();
		return ZMetricSummary.getMetricSummaryServerId(item, name);
	}

	//--------------------
	protected Cursor getHistDataServerIdCursor(ContentResolver cr, long itemId, int counterId, long time) {
		// Returns the ids of rows for one sample of one counter on one item. The caller must close
		// the cursor.
		return cr.query(
			ZHistData.CONTENT_URI,
			new String[] {"_id"},
			"itemId=? AND counterId=? AND sampleTime=?"
			, new String[] {
				String.valueOf(itemId),
				String.valueOf(counterId),
				String.valueOf(time)
			}, null);
	}
	//--------------------
	protected void cleanupStaleHistData(ZOperations ops, long itemId, int counterId, long time) {
		// Only queues the delete into the caller's batch. Nothing happens until the caller
		// executes it.
		try {
			String where = "( timeSync IS NULL OR timeSync<? ) AND itemId=? AND counterId=? ";
			String[] args = new String[] {
				String.valueOf(time),
				String.valueOf(itemId),
				String.valueOf(counterId)
			};
			ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ZHISTDATA_URI);
			b.withSelection(where, args);
			ops.add(b.build());
		}
		catch(Exception ex) {
			_Logger.error("Unexpected error", ex);
		}
	}

	//--------------------
	protected void syncItemSensorData(ZItem item) throws Exception {

		// Refreshes and reads host sensor data, then stores sensors and sensor groups as item
		// detail rows linked by parentId.
		_Logger.infoCat("=======================Sync Host sensor data...moId="+item.getSyncId());
		long timeSync = System.currentTimeMillis();

		CIMParser parser;
		//Sample test data to verify CIM parser
		boolean testData = false;
		if (testData) {
			parser = new CIMXmlParser(item.getSyncId());
			String xmlData = AssetsHelper.getTextFromAssets("cim-data.xml");
			ByteArrayInputStream is = new ByteArrayInputStream(xmlData.getBytes());
			parser.parse(is);
		}
		else {
			// A refresh is requested only when the item names a health system. A refresh failure
			// is logged and the sensor list is still read.
			String healthSystem = item.getHealthSystem();
			if (!StringUtil.isNull(healthSystem)) {
				_Logger.infoCat("=========Refresh health system="+healthSystem);
				try {
					String objReq = AssetsHelper.getTextFromAssets("hs-sensor-refresh.xml");
					objReq = objReq.replace("$healthStatusSystem", healthSystem);
					BaseParser nullParser = new BaseParser.NullParser();
					sendQuery(objReq, nullParser);
				}
				catch(Exception ex) {
					_Logger.error("Unable to refresh sensor data", ex);
				}
			}

			String objReq = AssetsHelper.getTextFromAssets("hs-sensor-list-req.xml");
			objReq = objReq.replace("$moId", item.getSyncId());

			boolean dumpData = false;
			if (dumpData) {
				sendQuery(objReq, new BaseParser.DumpParser());
				return;
			}
			else {
				parser = new CIMSoapParser(item.getSyncId());
				sendQuery(objReq, (CIMSoapParser)parser);
			}
		}
		// Both parser variants expose the same sensor list.
		List<SensorObject> objects = parser.getSensorObjects();
		_Logger.infoCat("----Retrieved sensor data, count="+objects.size());
		ContentResolver cr = getContext().getContentResolver();
		// Maps a group's server id to its parent reference. For a stored group this is its row id.
		// For a group whose insert is still pending it is -(1 + batch index).
		Map<String, Long> _ParentRowIdMap = new HashMap<String, Long>();
		ZOperations ops = new ZOperations();
		for (Iterator<SensorObject> iter = objects.iterator(); iter.hasNext();) {
			SensorObject obj = iter.next();
			String serverId = obj.getServerId();
			SensorWrapper sensor = new SensorWrapper(obj);
			boolean aGroup = sensor.isGroup();
			long id = -1;
			Cursor cur = getMOServerIdCursor(cr, serverId);
			try {
				if (cur.moveToFirst())
					id = cur.getLong(0);
			}
			finally {cur.close();}
			if (id >= 0) {
				ContentValues ucv = sensor.createCV(item.getRowId(), timeSync, true);
				ops.add(ContentProviderOperation
						.newUpdate(ContentUris.withAppendedId(ZITEMDETAIL_URI, id))
						.withValues(ucv)
						.build());
				if (aGroup)
					_ParentRowIdMap.put(serverId, id);
			}
			else {
				if (aGroup) {
					//Negative value to represent group back reference index
					long backIndex = ops.size();
					_ParentRowIdMap.put(serverId, -(1+backIndex));
				}
				ContentValues cv = sensor.createCV(item.getRowId(), timeSync, false);
				Long parentRowId = _ParentRowIdMap.get(sensor.getParentServerId());
				// A pending parent is decoded back to its batch index; for example, -5 gives 4.
				// parentId is then filled from the id returned by that earlier insert when the
				// batch runs. A parent must appear earlier in the list to be found at all.
				if (parentRowId != null && parentRowId < 0) {
					// Back reference
					ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ZITEMDETAIL_URI)
						.withValues(cv);
					ContentValues backValues = new ContentValues();
					backValues.put("parentId", (int) (-parentRowId-1));
					ops.add(builder.withValueBackReferences(backValues).build());
				}
				else {
					// Uses the stored parent row id, or -1 when the parent server id was not seen
					// before this sensor.
					cv.put("parentId", parentRowId == null? -1: parentRowId);
					ops.add(ContentProviderOperation
						.newInsert(ZITEMDETAIL_URI)
						.withValues(cv)
						.build());
				}
			}
		}
		// Deletes sensor-type detail rows not stamped by this sync. The delete is queued in the
		// same batch, after the upserts.
		cleanupStaleItemDetails(cr, item.getRowId(), timeSync, 1004, ops);
		ops.execute();
	}

	//--------------------
	private String getXSDType(Object value) {
		// Chooses the xsd type from the value's upper-cased simple class name, with STRING passed
		// as the default. Example: java.lang.Integer gives INTEGER, which gives int; Double has no
		// constant, so it gives string. A null value throws inside the try and also gives string.
		String typeName;
		try {
			Class<XSDType> c = XSDType.class;
			String klassName = value.getClass().getName();
			int index = klassName.lastIndexOf('.');
			String jname = klassName.substring(index+1).toUpperCase();
			XSDType xtype = EnumHelper.valueOf(c, jname, XSDType.STRING);
			typeName = xtype.getTypeName();
		}
		catch(Exception ex) {
			_Logger.error("Unable to convert type", ex);
			typeName = XSDType.STRING.getTypeName();
		}
		return typeName;
	}

	//--------------------
	private enum XSDType {
		/**
		 * Constant names must equal upper-cased simple class names, or the value falls back to
		 * string.
		 */
		INTEGER("int"),
		LONG("long"),
		BOOLEAN("boolean"),
		STRING("string"),
		;
		private String _TypeName;
		private XSDType(String xtype) {
			_TypeName = xtype;
		}
		public String getTypeName() {
			return _TypeName;
		}
	}

	//--------------------
	public static class ConfigRequest extends ChangeRequest {

		/**
		 * Parameter name to value. The runtime class of each value selects the xsd type written by
		 * configMO.
		 */
		private Map<String,Object> _ParamMap;

		public ConfigRequest(ObjSpec spec, ZServiceCallback callback) {
			super(spec, callback);
		}
		public Map<String,Object> getParamMap() {
			return _ParamMap;
		}
		public void setParamMap(Map<String,Object> _Params) {
			this._ParamMap = _Params;
		}
	}
	//----------------------
	public static class LoadPerfRequest extends LoadRequest {
		/**
		 * Metric types to load. Their count is compared with the cached metrics to decide whether
		 * the server is queried.
		 */
		private List<PerfMetricType> _Metrics;
		private int _MaxSamples = 180; //1 hour of 20 sec samples
		public LoadPerfRequest(ObjSpec spec, ZServiceCallback callback) {
			super(spec, callback);
		}
		public List<PerfMetricType> getMetricTypes() {
			return _Metrics;
		}
		public void setMetricTypes(List<PerfMetricType> _Metrics) {
			this._Metrics = _Metrics;
		}
		public int getMaxSamples() {
			return _MaxSamples;
		}
		public void setMaxSamples(int _MaxSamples) {
			this._MaxSamples = _MaxSamples;
		}
	}
	//----------------------
	public static class SnapshotRequest extends ChangeRequest {
		public SnapshotRequest(ObjSpec spec, ZServiceCallback callback) {
			super(spec, callback);
		}
	}
	//----------------------
	public static class TakeSnapshotRequest extends SnapshotRequest {
		/**
		 * Name, description, memory and quiesce options for CreateSnapshot_Task.
		 */
		private SnapshotParam _Param;
		public TakeSnapshotRequest(ObjSpec spec, ZServiceCallback callback) {
			super(spec, callback);
		}
		public SnapshotParam getParam() {
			return _Param;
		}
		public void setParam(SnapshotParam _Param) {
			this._Param = _Param;
		}
	}
	//----------------------
	public static class ChangeSnapshotRequest extends SnapshotRequest {
		/**
		 * Local row id of the snapshot. The server id is restored from it.
		 */
		private long _SnapshotId;
		private String _Command;
		public ChangeSnapshotRequest(ObjSpec spec, ZServiceCallback callback) {
			super(spec, callback);
		}
		public long getSnapshotId() {
			return _SnapshotId;
		}
		public void setSnapshotId(long _SnapshotId) {
			this._SnapshotId = _SnapshotId;
		}
		/**
		 * Name of the SOAP operation sent to the snapshot, for example RemoveSnapshot_Task.
		 */
		@Override
		public String getCommand() {
			return _Command;
		}
		@Override
		public void setCommand(String _Command) {
			this._Command = _Command;
		}
	}
	//----------------------
	public static class ConsoleRequest extends SyncRequest {
		/**
		 * Carries only the spec and callback. The VM's internal id selects the target.
		 */
		public ConsoleRequest(ObjSpec spec, ZServiceCallback callback) {
			super(spec, callback);
		}
	}
}
