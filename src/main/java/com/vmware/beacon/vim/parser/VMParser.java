/*
 * Turns managed-object property XML into plain Java values and then into database rows. The parser
 * walks each propSet element, pairs its name with its val, and stores the result in a PropObject.
 * A few compound properties (alarms, disk devices, tags, datastore usage, guest disks, network
 * references) become lists of ContentValues, string lists or comma-joined strings; any other
 * property is kept as its text. ItemWrapper reads one filled PropObject and builds ContentValues
 * for VM or host rows. It resolves names of related objects through ContentResolver queries and
 * caches them in a map that the caller supplies and that the lookups fill.
 */
package com.vmware.beacon.vim.parser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZAlertLevel;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Overrides parseProperties from PropertyParser. One instance carries a single sync timestamp,
 * which it stamps on every alarm it parses.
 */
public class VMParser extends PropertyParser {
	private static final String _TAG_ENTITY = "entity";
	private static final String _TAG_STATUS = "overallStatus";
	public static final String _PROP_ALARMS = "triggeredAlarmState";
	private static final String _TAG_KEY = "key";
	private static final String _TAG_ACKED = "acknowledged";
	private static final String _TAG_ACKED_USER = "acknowledgedByUser";
	private static final String _TAG_ACKED_TIME = "acknowledgedTime";
	private static final String _TAG_ALARM_ID = "alarm";
	private static final String _TAG_TIME = "time";
	private static final String _TAG_ALARM = "AlarmState";
	private static final String _PROP_DEVICES = "config.hardware.device";
	private static final String _TAG_DEVICE = "VirtualDevice";
	private static final String _TAG_CAPACITY_KB = "capacityInKB";
	private static final String _TAG_CAPACITY_THIN = "thinProvisioned";
	private static final String _TYPE_DISK = "VirtualDisk";
	private static final String _PROP_TAGS = "tag";
	private static final String _TAG_STRING = "string";
	private static final String _PROP_STORAGES = "storage.perDatastoreUsage";
	private static final String _TAG_STORAGE = "VirtualMachineUsageOnDatastore";
	private static final String _TAG_DATASTORE = "datastore";
	private static final String _TAG_DATASTORE_COMMITTED = "committed";
	private static final String _TAG_DATASTORE_UNCOMMITTED = "uncommitted";
	private static final String _PROP_GUEST_STORAGES = "guest.disk";
	private static final String _TAG_GUES_STORAGE = "GuestDiskInfo";
	private static final String _TAG_GUEST_DATASTORE = "diskPath";
	private static final String _TAG_GUEST_DATASTORE_CAPACITY = "capacity";
	private static final String _TAG_GUEST_DATASTORE_FREE = "freeSpace";
	private static final String _PROP_NETWORKS = "network";
	private static final String _TAG_MO_REF = "ManagedObjectReference";
	
	
	/**
	 * Copied into each parsed alarm's timeSync, so all alarm rows from one pass share the same
	 * value.
	 */
	private long _TimeSync;
	
	private static Logger _Logger = Logger.getLogger(VMParser.class);

	public VMParser (long timeSync) {
		super();
		_TimeSync = timeSync;
	}
	
	
    @Override
	public void parseProperties(XmlPullParser xpp, PropObject obj) throws XmlPullParserException, IOException {
		String name = null;
        Object o = null;
        
        // Reads events up to the closing propSet. The name element must come before val, because
        // parseValue dispatches on that name and dereferences it.
        for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("propSet")); eventType = xpp.next()) {
            if (eventType == XmlPullParser.START_TAG) {
            	String tag = xpp.getName();
                if (tag.equalsIgnoreCase("name")) {
                	name = xpp.nextText();
                } else if (tag.equalsIgnoreCase("val")) {
                    o = parseValue(xpp, name);
                }
            }
            
        }

        // If no name element was seen, nothing is stored. An empty val stores null under its name.
        if (name != null)
            obj.put(name, o);
	}
	
	
	
	/**
	 * Each compound reader consumes events up to the closing val. The caller's loop then goes on
	 * from there to the closing propSet.
	 */
	protected Object parseValue(XmlPullParser xpp, String name) throws XmlPullParserException, IOException {
		Object value = null;
        if (name.equalsIgnoreCase(_PROP_ALARMS)) {
            value = parseAlarms(xpp);
        } else if (name.equalsIgnoreCase(_PROP_TAGS)) {
        	value = parseTags(xpp);
        } else if (name.equalsIgnoreCase(_PROP_DEVICES)) {
        	value = parseDevices(xpp);
        } else if (name.equalsIgnoreCase(_PROP_STORAGES)) {
        	value = parseStorages(xpp);
        } else if (name.equalsIgnoreCase(_PROP_GUEST_STORAGES)) {
        	value = parseGuestStorages(xpp);
        } else if (name.equalsIgnoreCase(_PROP_NETWORKS)) {
        	value = parseMORefs(xpp);
		} else {
	        // For a simple property the next event decides the case. TEXT gives the value. END_TAG
	        // means an empty val and leaves null. A start tag means an unrecognized nested
	        // structure; it is logged and skipped to the end of val so parsing can resume.
	        int eventType = xpp.next();
	        if (eventType == XmlPullParser.TEXT)
	        	value = xpp.getText();
	    	else if (eventType == XmlPullParser.END_TAG)
	    		; // could be empty
	    	else {
	    		_Logger.warn("Unknown compound Property, name=" + name);
	    		skipTag(xpp, "val");
	    	}			
		}
		return value;
	}
	
	
	/**
	 * Joins the text of every ManagedObjectReference with commas, so refs a and b give "a,b". The
	 * result is an empty string when there are none, and getNetworks later reads it back as a
	 * string.
	 */
	public Object parseMORefs(XmlPullParser xpp) throws XmlPullParserException, IOException {
		StringBuffer strbuf = new StringBuffer();
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("val")); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase(_TAG_MO_REF)) {
				String value = xpp.nextText();
				if (strbuf.length() > 0)
					strbuf.append(",");
				strbuf.append(value);
			}
		}
		return strbuf.toString();
	}
	
	/**
	 * Returns null rather than an empty list when val holds no AlarmState. getAlarmCount and
	 * getAlarmTimeStart treat null as no alarms.
	 */
	public Object parseAlarms(XmlPullParser xpp) throws XmlPullParserException, IOException {
		List<ContentValues> alarms = null;
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("val")); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_ALARM)) {
				if (alarms == null)
					alarms = new ArrayList<ContentValues>();
				parseAlarm(xpp, alarms);
			}
		}
		return alarms;
	}
	
	
	/**
	 * Every child element is read with nextText, so each child must hold only text. Only the
	 * listed tags are kept; others are read and dropped.
	 */
	public void parseAlarm(XmlPullParser xpp, List<ContentValues> alarms) throws XmlPullParserException, IOException {
		ContentValues alarm = new ContentValues();
		boolean hasKey = false;
		
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_ALARM)); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				String value = xpp.nextText();
				if (tag.equalsIgnoreCase(_TAG_KEY)) {
					// timeSync is written only together with the key. An alarm without a key is
					// never added (see below).
					alarm.put("timeSync", _TimeSync);
					alarm.put("syncId", value);
					hasKey = true;
				} else if (tag.equalsIgnoreCase(_TAG_ALARM_ID)) {
					alarm.put("alertDefSyncId", value);
				} else if (tag.equalsIgnoreCase(_TAG_STATUS)) {
					alarm.put("alertStatusName", value);
					// Keeps both the raw status text and the ordinal of the matching ZAlertLevel.
					alarm.put("alertLevel", EnumHelper.valueOfIgnoreCase(ZAlertLevel.class, value).ordinal());
				} else if (tag.equalsIgnoreCase(_TAG_ENTITY)) {
					alarm.put("moSyncId", value);
				} else if (tag.equalsIgnoreCase(_TAG_ACKED)) {
					alarm.put("acked", StringUtil.toBoolean(value, false));
				} else if (tag.equalsIgnoreCase(_TAG_ACKED_USER)) {
					alarm.put("ackedUser", value);
				} else if (tag.equalsIgnoreCase(_TAG_ACKED_TIME)) {
					// Both timestamps go through the inherited parseDateTimeToMillis. startTimeUTC
					// is what getAlarmTimeStart later takes the maximum of.
					long time = parseDateTimeToMillis(value);
					alarm.put("ackedTime", new Long(time));
				} else if (tag.equalsIgnoreCase(_TAG_TIME)) {
					long time = parseDateTimeToMillis(value);
					alarm.put("startTimeUTC", time);
				}
			}
		}
		
		if (hasKey)
			alarms.add(alarm);
		else
			_Logger.warn("Alarm key not found, will skip");
	}
	
	
	/**
	 * Only VirtualDevice elements whose xsi:type is VirtualDisk are parsed; other device types are
	 * skipped whole. Each VirtualDevice is expected to carry xsi:type, since the type string is
	 * dereferenced.
	 */
	public Object parseDevices(XmlPullParser xpp) throws XmlPullParserException, IOException {
		List<ContentValues> devices = new ArrayList<ContentValues>();
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("val")); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_DEVICE)) {
				Map<String, String> attrs = getAttributes(xpp);
				String type = attrs.get("xsi:type");
				if (type.equalsIgnoreCase(_TYPE_DISK))
					parseDevice(xpp, devices);
				else
					skipTag(xpp, _TAG_DEVICE);
			}
		}
		return devices;
	}
	
	
	/**
	 * Builds one row per disk, holding its size in MB and the raw thinProvisioned text.
	 */
	public void parseDevice(XmlPullParser xpp, List<ContentValues> devices) throws XmlPullParserException, IOException {
		ContentValues device = new ContentValues();
		long size = 0;
		
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_DEVICE)); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equalsIgnoreCase(_TAG_CAPACITY_KB)) {
					// Converts KB to MB, so 20971520 KB gives 20480.
					size = StringUtil.toLong(xpp.nextText(), 0) / 1024;
				} else if (xpp.getName().equals(_TAG_CAPACITY_THIN)) {
					String value = xpp.nextText();
					// Stored as the raw string under the key thinProvisioned. getThinProvisioned
					// reads it back through getAsBoolean.
					device.put(_TAG_CAPACITY_THIN, value);
				}
			}
		}
		
		// diskSize is always written and stays 0 when no capacityInKB element appeared.
		device.put("diskSize", size);
		devices.add(device);
	}
	
	
	/**
	 * Collects the text of each key element inside val. An empty result becomes null in
	 * listToString.
	 */
	public Object parseTags(XmlPullParser xpp) throws XmlPullParserException, IOException {
		List<String> array = new ArrayList<String>();
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("val")); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key"))
				array.add(xpp.nextText());
		}
		return array;
	}
	
	
	/**
	 * Builds one row per VirtualMachineUsageOnDatastore. The committed and uncommitted values stay
	 * strings, and a missing child simply leaves its key absent.
	 */
	public Object parseStorages(XmlPullParser xpp) throws XmlPullParserException, IOException {
		List<ContentValues> stores = new ArrayList<ContentValues>();
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("val")); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_STORAGE))
				parseStorage(xpp, stores);
		}
		return stores;
	}
	
	
	/**
	 * A row is added even when none of the three children appear.
	 */
	public void parseStorage(XmlPullParser xpp, List<ContentValues> stores) throws XmlPullParserException, IOException {
		ContentValues store = new ContentValues();
		
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_STORAGE)); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_DATASTORE)) {
				store.put("datastore", xpp.nextText());
			} else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_DATASTORE_COMMITTED)) {
				store.put("committed", xpp.nextText());
			} else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_DATASTORE_UNCOMMITTED)) {
				store.put("uncommitted", xpp.nextText());
			}
		}
		
		stores.add(store);
	}

	
	/**
	 * Same pattern as parseStorages, for guest disks keyed by diskPath, capacity and freeSpace.
	 */
	public Object parseGuestStorages(XmlPullParser xpp) throws XmlPullParserException, IOException {
		List<ContentValues> stores = new ArrayList<ContentValues>();
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("val")); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_GUES_STORAGE))
				parseGuestStorage(xpp, stores);
		}
		return stores;
	}
	
	
	public void parseGuestStorage(XmlPullParser xpp, List<ContentValues> stores) throws XmlPullParserException, IOException {
		ContentValues store = new ContentValues();
		
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_GUES_STORAGE)); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_GUEST_DATASTORE)) {
				store.put("diskPath", xpp.nextText());
			} else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_GUEST_DATASTORE_CAPACITY)) {
				store.put("capacity", xpp.nextText());
			} else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_GUEST_DATASTORE_FREE)) {
				store.put("freeSpace", xpp.nextText());
			}
		}
		
		stores.add(store);
	}
	

	/**
	 * Joins the text of each string element with commas and returns an empty string when there are
	 * none.
	 */
	public Object parseStringArray(XmlPullParser xpp) throws XmlPullParserException, IOException {
		StringBuffer strbuf = new StringBuffer();
		for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("val")); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase(_TAG_STRING)) {
				String value = xpp.nextText();
				if (strbuf.length() > 0)
					strbuf.append(",");
				strbuf.append(value);
			}
		}
		return strbuf.toString();
	}
	
	
	private long getTimeSync() {
		return _TimeSync;
	}
	
	
	/**
	 * Wraps one parsed PropObject. _MOMap is owned by the caller and may be shared across
	 * wrappers. findMOName, findCluster and findResPoolMOName add entries to it, so later wrappers
	 * skip the same queries.
	 */
	public static class ItemWrapper {
		private PropObject _Obj;
		private ContentResolver _CR;
		private Map<String, String> _MOMap;
		/**
		 * Lazily computed by getThinProvisioned; null means it has not been computed yet.
		 */
		Boolean _ThinProvisioned;
		
		/**
		 * Sort keys that createHostCV writes into nickName. The digits follow the order of the
		 * states in the comments.
		 */
		private static interface SortCode {
			public static final String _SORT1 = "1"; // powered on
			public static final String _SORT2 = "2"; // maintenance
			public static final String _SORT3 = "3"; // disconnected
			public static final String _SORT4 = "4"; // powered off and unreached
		}
		
		public ItemWrapper(PropObject obj, ContentResolver cr, Map<String, String> map) {
			_Obj = obj;
			_MOMap = map;
			_CR = cr;
		}
		
		
		/**
		 * The identity column syncId is written only for inserts, so an update leaves the stored
		 * key unchanged.
		 */
		public ContentValues createNameCV(MOType moType, long timeSync, boolean forUpdate) {					
			ContentValues cv = new ContentValues();
			if (!forUpdate)
				cv.put("syncId", _Obj.getServerId());
			cv.put("timeSync", timeSync);
			String itemName = getName();
			cv.put("name", itemName);
			cv.put("displayName", itemName);
			return cv;
		}
		
		
		/**
		 * Hosts are delegated to createHostCV; every other type gets the VM-style columns.
		 * forUpdate leaves out the identity columns. fullLoad adds storages, networks, uuid,
		 * provision and computed alarm columns.
		 */
		public ContentValues createCV(MOType moType, long timeSync, boolean forUpdate, boolean fullLoad) {
			ContentValues cv;
			
			if (moType == MOType.HS) {
				cv = createHostCV(timeSync, forUpdate, fullLoad);
			} else {
				cv = new ContentValues();
				
				if (!forUpdate) {
					cv.put("syncId", _Obj.getServerId());
					cv.put("flags", 0);
					cv.put("itemType", moType.ordinal());
				}
				cv.put("timeSync", timeSync);
				String itemName = getName();
				cv.put("name", itemName);
				cv.put("displayName", itemName);
				// checkPut leaves the column out when the value is null, so an update does not
				// overwrite a stored DNS name or OS type.
				checkPut(cv, "dnsName", getDNSName());
				checkPut(cv, "ostype", getOSType());
				String powerState = getPowerState();
				cv.put("powerState", powerState);
				// For a powered-off item, explicit nulls clear any stored screenshot and
				// thumbnail.
				if (VIMClientContract.ZItem.isPowerOffState(powerState)) {
					cv.put("screenshot", (String)null);
					cv.put("thumbnail", (String)null);
				}
				cv.put("ipAddress", getIPAddress());
				cv.put("overallStatus", getOverallStatus());
				cv.put("toolStatus", getToolStatus());
				cv.put("managedBy", getConnectionState());
				cv.put("tags", getTags());
				cv.put("info", getInfo());
				cv.put("version", getVersion());
				
				if (fullLoad) {
					cv.put("storages", getStorageIds());
					cv.put("networks", getNetworks());
					cv.put("uuid", getString("config.uuid")); 
				}
				
				
				String resPoolId = getResourcePool();
				String hostId = getHost();
				String folderId = getFolder();
				cv.put("resPool", resPoolId);
				cv.put("host", hostId);
				cv.put("folder", folderId);
				// The resource pool name may come from its parent ComputeResource row (see
				// findResPoolMOName).
				cv.put("resPoolName", findResPoolMOName(resPoolId));
				String hostName = findMOName(_CR, hostId, _MOMap);
				cv.put("hostName", hostName);
				cv.put("folderName", findMOName(_CR, folderId, _MOMap));
				
				// findCluster reads the host row's data4. When that is empty, the host id and host
				// name are written as cluster and clusterName.
				String clusterId = findCluster(hostId, _MOMap);
				if (StringUtil.isNull(clusterId)) {
					cv.put("cluster", hostId);
					cv.put("clusterName", hostName);
				} else {
					cv.put("cluster", clusterId);
					cv.put("clusterName", findMOName(_CR, clusterId, _MOMap));
				}
				
				if (fullLoad)
					cv.put("provision", getThinProvisioned() ? 1L : 0L);
			}
			
			// With fullLoad, the alarm columns are computed. An insert without fullLoad writes
			// zero alarms and Green. An update without fullLoad leaves the stored alarm columns
			// untouched.
			if (fullLoad) {
				int alarmCount = getAlarmCount();
				int alarmLevel = getAlarmLevel(moType, getConnectionState(), alarmCount);
				long alarmTime = 0;	
				// The start time is looked up only when the level's ordinal is below Green's
				// ordinal; otherwise it stays 0.
				if (alarmLevel < ZAlertLevel.Green.ordinal()) {
					alarmTime = getAlarmTimeStart();
				}
				
				cv.put("alarmCount", alarmCount);
				cv.put("alarmTimeStart", alarmTime);
				cv.put("alarmLevel", alarmLevel);
			} else if (!forUpdate) {
				cv.put("alarmCount", 0);
				cv.put("alarmTimeStart", 0);
				cv.put("alarmLevel", ZAlertLevel.Green.ordinal());
			}
			
			return cv;
		}
		
		/**
		 * Builds the usage detail row keyed by createUsageSyncId. The column set depends on type:
		 * VM and HS fill CPU, memory and disk, and any other type gets only timeSync, syncId and
		 * itemId.
		 */
		public ContentValues getResourceUsages(MOType moType, long timeSync, long itemId) {
			ContentValues cv = new ContentValues();
			cv.put("timeSync", timeSync);
			cv.put("syncId", VIMClientContract.ZItemDetail.createUsageSyncId(_Obj.getServerId()));
			cv.put("itemId", itemId);
			
			if (moType == MOType.VM) {
				cv.put("cpuUsage", getLong("summary.quickStats.overallCpuUsage", 0));
				long total = getLong("summary.runtime.maxCpuUsage", 0);
				long cpuCount = getLong("config.hardware.numCPU", 0);
	    		String powerState = getPowerState();

	    		// A negative cpuSize carries the CPU count when no maximum is known or the VM is
	    		// off. For example, 4 vCPUs on a powered-off VM give -4.
	    		if (total == 0 || VIMClientContract.ZItem.isPowerOffState(powerState))
					total = -cpuCount;
			    
				cv.put("cpuSize", total);
				cv.put("data6", String.valueOf(cpuCount));
			    
				long memUsage = getLong("summary.quickStats.guestMemoryUsage", 0);
				cv.put("memoryUsage", memUsage);
				// When memoryMB is absent, the size defaults to the usage, which keeps size at
				// least equal to usage.
				cv.put("memorySize", getLong("config.hardware.memoryMB", memUsage));
				
				// Bytes become MB by integer division, each part on its own. Committed 10737418240
				// and uncommitted 5368709120 give usage 10240 and size 15360.
				long storeUsage = getLong("summary.storage.committed", 0) / (1024*1024);
				long storeSize = storeUsage + getLong("summary.storage.uncommitted", 0) / (1024*1024);
				cv.put("data1", getThinProvisioned() ? "thinProvisioned" : null);
				cv.put("diskUsage", storeUsage);
				cv.put("diskSize", storeSize);
				cv.put("data2", getString("environmentBrowser"));
				cv.put("data3", getString("summary.config.guestId"));
			} else if (moType == MOType.HS) {
			    cv.put("cpuUsage", getLong("summary.quickStats.overallCpuUsage", 0));
			    // Total host CPU is per-core MHz times cores, so 2400 × 8 gives 19200.
			    long total = getLong("summary.hardware.cpuMhz", 0) * getLong("summary.hardware.numCpuCores", 0);
			    cv.put("cpuSize", total);
			    
			    long memUsage = getLong("summary.quickStats.overallMemoryUsage", 0);
			    cv.put("memoryUsage", memUsage);
			    // Bytes to MB. The size is raised to the usage if it reports smaller.
			    long memSize = getLong("summary.hardware.memorySize", 0) / (1024*1024);
			    if (memSize < memUsage)
			    	memSize = memUsage;
			    cv.put("memorySize", memSize);
			    
			    // Disk figures are summed from the stored rows of this host's datastores. They are
			    // skipped when the host lists none.
			    String datastores = getString("datastore");
			    if (!StringUtil.isNull(datastores)) {
			    	ResourceUsage resUsage = getDatastoreUsage(_CR, datastores);
			    	cv.put("diskUsage", resUsage._Usage);
			    	cv.put("diskSize", resUsage._Size);
			    }
			} 
			
			return cv;
		}
		
		
		/**
		 * Builds a parameterized IN clause with one ? per datastore id and passes the ids as
		 * arguments. It then sums data2 into _Size and data3 into _Free over the matching rows.
		 * Any exception while querying or parsing is logged, and the sums gathered so far are
		 * kept.
		 */
		private ResourceUsage getDatastoreUsage(ContentResolver cr, String datastoreStr) {
			ResourceUsage resUsage = new ResourceUsage();
			
			try {
				// Ids may be separated by commas, semicolons or runs of both, which matches the
				// comma-joined strings built by the parser.
				String[] datastores = datastoreStr.split("[;,]+");
				StringBuffer selection = new StringBuffer();
				selection.append("syncId"); selection.append(" IN ( ");
				int iarg = 0;
				for (String ds : datastores) {
					if (iarg>0)
						selection.append(',');
					selection.append('?');
					iarg++;
				}
				selection.append(')');
				Cursor cur = cr.query(VIMClientContract.ZItemDetail.CONTENT_URI, 
						new String[] {"data2", "data3"},
						selection.toString(), datastores, null);
				try {
					while (cur.moveToNext()) {
						resUsage._Size += Long.parseLong(cur.getString(0));
						resUsage._Free += Long.parseLong(cur.getString(1));
					}
				} finally {
					cur.close();
				}
			} catch (Exception ex) {
				_Logger.error("Unable to sum datastore", ex);
			}
			
			// Size is raised to at least the free amount, so usage never goes negative. Size
			// 3221225472 and free 1073741824 give usage 2048 MB and size 3072 MB.
			if (resUsage._Free > resUsage._Size)
				resUsage._Size = resUsage._Free;
			resUsage._Usage = (resUsage._Size - resUsage._Free) / (1024*1024);
			resUsage._Size /= (1024*1024);
			return resUsage;
		}
		
		
		/**
		 * True as soon as any disk's thinProvisioned value reads as true. The result is cached in
		 * _ThinProvisioned after the first call.
		 */
		private boolean getThinProvisioned() {
			if (_ThinProvisioned == null) {
				_ThinProvisioned = false;
				List<ContentValues> disks = getDevices();
				if (disks != null) {
					for (ContentValues disk : disks) {
						Boolean thin = disk.getAsBoolean(_TAG_CAPACITY_THIN);
						if (thin != null && thin) {
							_ThinProvisioned = true;
							break;
						}
					}
				}
			}
			return _ThinProvisioned;
		}


		/**
		 * Only VMs get columns; other types return an empty ContentValues. The share values reuse
		 * the size and usage columns: cpuSize holds CPU shares and cpuUsage holds the CPU count,
		 * and memory works the same way.
		 */
		public ContentValues getConfig(MOType moType, long timeSync, long itemId) {
			ContentValues cv = new ContentValues();
			if (moType == MOType.VM) {
				cv.put("timeSync", timeSync);
				cv.put("syncId", VIMClientContract.ZItemDetail.createConfigSyncId(_Obj.getServerId()));
				cv.put("itemId", itemId);
				cv.put("data1", getString("config.cpuAllocation.shares.level"));
				cv.put("cpuSize", getLong("config.cpuAllocation.shares.shares", 0));
				cv.put("cpuUsage", getLong("config.hardware.numCPU", 0));
				cv.put("data2", getString("config.memoryAllocation.shares.level"));
				cv.put("memorySize", getLong("config.memoryAllocation.shares.shares", 0));
				cv.put("memoryUsage", getLong("config.hardware.memoryMB", 0));
			}
			return cv;
		}
		
		
		private void checkPut(ContentValues cv, String name, String value) {
			if (value != null)
				cv.put(name, value);
		}
		
		public String getName() {
			return getString("name");
		}
		
		public String getOSType() {
			return getString("summary.config.guestFullName");
		}
		
		public String getDNSName() {
			return getString("guest.hostName"); 			
		}
		
		public String getIPAddress() {
			return getString("guest.ipAddress");
		}
		
		public String getPowerState() {
			return getString("runtime.powerState");
		}
		
		public String getConnectionState() {
			return getString("runtime.connectionState");
		}
		
		public String getOverallStatus() {
			return getString("overallStatus");
		}
		
		public String getToolStatus() {
			return getString("guest.toolsStatus");
		}
		
		public int getAlarmCount() {
			List<ContentValues> alarms = getAlarms();
			return alarms == null ? 0 : alarms.size();
		}
		
		/**
		 * Checks run in order. A host with no alarms is Green whatever its status. A disconnected
		 * VM is Gray. Anything else maps overallStatus through findLevel.
		 */
		public int getAlarmLevel(MOType moType, String connState, int alarmCount) {
			return moType == MOType.HS && alarmCount == 0 ?
					ZAlertLevel.Green.ordinal() :
					(moType == MOType.VM && VIMClientContract.ZItem.isDisconnectedState(connState)) ?
					ZAlertLevel.Gray.ordinal() :
					ZAlertLevel.findLevel(getOverallStatus()).ordinal();
		}
		
		
		/**
		 * Returns the latest alarm start, so starts 1000 and 5000 give 5000. It returns 0 when
		 * there are no alarms or none has a start time.
		 */
		public long getAlarmTimeStart() {
			long maxTimeStart = 0;
			List<ContentValues> alarms = getAlarms();
			if (alarms != null) {
				for (ContentValues values : alarms) {
					Long timeStart = values.getAsLong("startTimeUTC");
					if (timeStart != null)
						maxTimeStart = Math.max(maxTimeStart, timeStart);
				}
			}
			return maxTimeStart;
		}
		
		/**
		 * These lists are whatever parseValue stored under each property name. A missing property
		 * gives null; for alarms, null also means no AlarmState was found.
		 */
		public List<ContentValues> getAlarms() {
			return (List<ContentValues>)_Obj.get(_PROP_ALARMS);
		}
		
		public List<ContentValues> getDevices() {
			return (List<ContentValues>)_Obj.get(_PROP_DEVICES);
		}
		
		public List<ContentValues> getStorages() {
			return (List<ContentValues>)_Obj.get(_PROP_STORAGES);
		}
		
		public List<ContentValues> getGuestStorages() {
			return (List<ContentValues>)_Obj.get(_PROP_GUEST_STORAGES);
		}
		
		public String getTags() {
			List<String> list = (List<String>)_Obj.get(_PROP_TAGS);
			return listToString(list);
		}
		
		/**
		 * Returns an empty string, not null, when the storage property is missing, and logs a
		 * warning. Entries without a datastore value are skipped.
		 */
		public String getStorageIds() {
			String s;
			List<ContentValues> list = (List<ContentValues>)_Obj.get(_PROP_STORAGES);
			if (list == null) {
				_Logger.warn("Unable to find " + _PROP_STORAGES);
				s = new String();
			} else {
				StringBuffer strbuf = new StringBuffer();
				for (ContentValues values : list) {
					Object value = values.get("datastore");
					if (value != null) {
						if (strbuf.length() > 0)
							strbuf.append(",");
						strbuf.append(value.toString());
					}
				}
				s = strbuf.toString();
			}
			return s;
		}
		
		
		public String getNetworks() {
			return getString("network");	
		}
		
		
		public String getVersion() {
			return getString("config.version");
		}
		
		public String getManagedBy() {
			return getString("summary.config.managedBy");
		}
		
		public String getInfo() {
			String info = getString("summary.config.annotation");
			// A null annotation stays null; otherwise surrounding whitespace is trimmed.
			return info == null ? info : info.trim();
		}
		
		
		public String getResourcePool() {
			return getString("resourcePool");
		}
		
		public String getHost() {
			return getString("runtime.host");
		}
		
		public String getFolder() {
			return getString("parent");
		}
		
		
		public boolean isTemplate() {
			return getBoolean("config.template", false);
		}

		
		/**
		 * Non-string values come back through their toString.
		 */
		private String getString(String key) {
			Object obj = _Obj.get(key);
			return obj == null ? null : obj.toString();
		}
		
		private long getLong(String key, long def) {
			return Util.getLongProperty(_Obj, key, def);
		}
		
		private boolean getBoolean(String key, boolean def) {
			return Util.getBooleanProperty(_Obj, key, def);
		}
		
		/**
		 * Returns null for a null or empty list; otherwise it joins the items with commas, so [a,
		 * b] gives "a,b".
		 */
		private String listToString(List<String> list) {
			String s;
			if (list == null || list.size() == 0) {
				s = null;
			} else {
				StringBuffer strbuf = new StringBuffer();
				for (Object obj : list) {
					if (strbuf.length() > 0)
						strbuf.append(",");
					strbuf.append(obj);
				}
				s = strbuf.toString();
			}
			return s;
		}
		

		
	
		/**
		 * Checks the cache first. On a miss it queries fullName by syncId, falling back to the id
		 * itself when no row matches. An exception inside the cursor block is swallowed. The
		 * result is cached even when it is null, so the query is not repeated. A null moId returns
		 * null without any lookup.
		 */
		public static String findMOName(ContentResolver cr, String moId, Map<String, String> moMap) {
			String name = null;
			if (moId != null) {
				if (moMap.containsKey(moId)) {
					name = moMap.get(moId);
				} else {
					name = null;
					Cursor cur = cr.query(VIMClientContract.ZItemDetail.CONTENT_URI, new String[] {"fullName"}, "syncId=?", new String[] {moId}, null);
					try {
						if (cur.moveToNext())
							name = cur.getString(0); 
						else
							name = moId;
					} catch (Exception ex) {
					} finally {
						cur.close();
					}
					moMap.put(moId, name);
				}
			}
			return name;
		}
		
		
		private String findCluster(String moId, Map<String, String> moMap) {
			String cluster = null;
			if (moId != null) {
				// The "%_ " prefix keeps cluster entries apart from the plain-id name entries kept
				// in the same map.
				String key = "%_ " + moId;
				if (moMap.containsKey(key)) {
					cluster = moMap.get(key);
				} else {
					cluster = null;
					Cursor cur = _CR.query(VIMClientContract.ZItemDetail.CONTENT_URI, new String[] {"data4"}, "syncId=?", new String[] {moId}, null);
					try {
						if (cur.moveToNext())
							cluster = cur.getString(0);
					} catch (Exception ex) {
					} finally {
						cur.close();
					}
					// A miss with no row caches null, so later calls for the same host skip the
					// query.
					moMap.put(key, cluster);
				}
			}
			return cluster;
		}
		
		/**
		 * Uses the pool's fullName unless its data2 parent points to a ComputeResource row; in
		 * that case the compute resource's name is used. The result is cached under the plain id,
		 * the same key space findMOName uses in this map.
		 */
		private String findResPoolMOName(String moId) {
			String name = null;
			if (moId != null) {
				if (_MOMap.containsKey(moId)) {
					name = _MOMap.get(moId);
				} else {
					name = null;
					Cursor cur = _CR.query(VIMClientContract.ZItemDetail.CONTENT_URI, new String[] {"fullName", "data2"}, "syncId=?", new String[] {moId}, null);
					try {
						if (cur.moveToNext()) {
							name = cur.getString(0); 
							String parent = cur.getString(1);
							if (parent != null) {
								Cursor curComp = _CR.query(VIMClientContract.ZItemDetail.CONTENT_URI, new String[] {"fullName"}, "syncId=? AND typeName=?", new String[] {parent, "ComputeResource"}, null);
								try {
									if (curComp.moveToNext())
										name = curComp.getString(0);
								} finally {
									curComp.close();
								}
							}
						}
					} catch (Exception ex) {
                        _Logger.error("Unable to load ResPool MO name", ex);
                    } finally {
						cur.close();
					}
					_MOMap.put(moId, name);
				}
			}
			return name;
		}
		
		
		
		/**
		 * Host rows reuse the VM columns for host facts. icon holds vendor and model, ostype holds
		 * the CPU model and provision holds the thread count. screenshotTimeSync holds the NIC
		 * count and thumbnail holds memory in MB as text. timeModified holds uptime in millis,
		 * screenshot holds the HA state and toolStatus holds the maintenance flag.
		 */
		public ContentValues createHostCV(long timeSync, boolean forUpdate, boolean fullLoad) {
			ContentValues cv = new ContentValues();
			
			if (!forUpdate) {
				cv.put("syncId", _Obj.getServerId());
				cv.put("flags", 0);
				cv.put("itemType", MOType.HS.ordinal());
			}
			cv.put("timeSync", timeSync);
			String itemName = getName(); 
			cv.put("name", itemName);
			cv.put("displayName", itemName);
			cv.put("version", getString("config.product.fullName"));
			cv.put("icon", getModel());
			cv.put("ostype", getString("summary.hardware.cpuModel"));
			cv.put("provision", getLong("summary.hardware.numCpuThreads", 0));
			cv.put("screenshotTimeSync", getLong("summary.hardware.numNics", 0)); // misc uses
			cv.put("thumbnail", String.valueOf(getLong("summary.hardware.memorySize", 0) / (1024*1024))); // misc uses
			// Uptime is multiplied by 1000, so 3600 becomes 3600000 millis.
			cv.put("timeModified", getLong("summary.quickStats.uptime", 0) * 1000); // millis
			cv.put("overallStatus", getString("overallStatus"));
			String powerState = getString("runtime.powerState");
			cv.put("powerState", powerState);
			String connState = getConnectionState();
			cv.put("managedBy", connState);
			cv.put("screenshot", getString("runtime.dasHostState.state")); // misc uses
			String maintState = getString("runtime.inMaintenanceMode");
			cv.put("toolStatus", maintState);
			
			String clusterId = getString("parent");
			cv.put("cluster", clusterId);
			cv.put("clusterName", findMOName(_CR, clusterId, _MOMap));
			cv.put("host", getString("vm"));
			
			if (fullLoad) {
				cv.put("storages", getString("datastore"));
				cv.put("networks", getString("network"));	
				
				cv.put("folder", getString("configManager.healthStatusSystem"));
				
				// Earlier checks win. Powered off or not responding gives 4, before disconnected
				// (3) and maintenance (2); everything else keeps 1.
				String sortKey = ItemWrapper.SortCode._SORT1;
				if (VIMClientContract.ZItem.isPowerOffState(powerState) || VIMClientContract.ZItem.isNotRespondingState(connState))
					sortKey = ItemWrapper.SortCode._SORT4;
				else if (VIMClientContract.ZItem.isDisconnectedState(connState))
					sortKey = ItemWrapper.SortCode._SORT3;
				else if (VIMClientContract.ZItem.isInMaintenanceState(maintState))
					sortKey = ItemWrapper.SortCode._SORT2;
				cv.put("nickName", sortKey);
			}
			
			return cv;
		}
		
		
		/**
		 * Builds "vendor model". A vendor alone keeps a trailing space, and neither value gives an
		 * empty string.
		 */
		private String getModel() {
			StringBuffer buff = new StringBuffer();
			String vendor = getString("summary.hardware.vendor");
			String model = getString("summary.hardware.model");
			if (vendor != null) {
				buff.append(vendor);
				buff.append(' ');
			}
			
			if (model != null)
				buff.append(model);
			
			return buff.toString();
		}
	} // end of ItemWraper
	
	/**
	 * Holds bytes while getDatastoreUsage sums rows; _Usage and _Size hold MB once it returns.
	 */
	private static class ResourceUsage {
		long _Usage, _Size, _Free;
	}
}
