/*
 * Reads one alarm definition out of a property-set response into a PropObject, then turns it into
 * a storage row. parseProperties walks the events up to the closing propSet tag and hands each val
 * element to parseAlarm. parseAlarm copies known child texts into the object under fixed keys,
 * converting the modified time to milliseconds. AlarmDefWrapper later reads those same keys back
 * ("name", "info", "expStatus", "updateTimeUTC", "userId", "toList", "body") to build
 * ContentValues and to map the status to a ZAlertLevel ordinal.
 */
package com.vmware.beacon.vim.parser;

import android.content.ContentValues;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.AlertEmailAction;
import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.model.ZAlertLevel;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.Util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlarmDefParser extends PropertyParser {
	private static Logger _Logger = Logger.getLogger(VMParser.class);

	private static final String _TAG_TIME = "lastModifiedTime";
	private static final String _TAG_USER = "lastModifiedUser";
	private static final String _TAG_DESCRIPTION = "description";
	private static final String _TAG_STATUS = "status";
	private static final String _TAG_TYPE = "eventType";
	private static final String _TAG_EMAIL_TO = "toList";
	private static final String _TAG_EMAIL_BODY = "body";

	private long _TimeSync;

	public AlarmDefParser(long timefSync) {
		super();
		_TimeSync = timefSync;
	}

	@Override
	public void parseProperties(XmlPullParser xpp, PropObject obj)
			throws XmlPullParserException, IOException {
		String tagName;
		// Loops until the closing propSet tag, matched case-sensitively. Each val element is
		// handed whole to parseAlarm, which consumes it up to its own end tag, so this loop
		// resumes after it.
		while (true) {
			int eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG
					&& xpp.getName().equals("propSet")) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				tagName = xpp.getName();
				// The propset name tag is left alone; its text then arrives as a TEXT event, which
				// this loop ignores.
				if (tagName.equalsIgnoreCase("name")) {
					// propset name
				} else if (tagName.equalsIgnoreCase("val")) {
					parseAlarm(xpp, obj);
				}
			}
		}

	}

	public void parseAlarm(XmlPullParser xpp, PropObject obj)
			throws XmlPullParserException, IOException {
		String tagName;
		// Tags are matched by name at any depth below val, and the loop stops at the first closing
		// val tag.
		while (true) {
			int eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG
					&& xpp.getName().equals("val")) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				tagName = xpp.getName();

				if (tagName.equalsIgnoreCase("name")) {
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the next iteration starts after the element.
					String name = xpp.nextText();
					obj.put("name", name);
				}
				else if (tagName.equalsIgnoreCase(_TAG_DESCRIPTION)) {
					String textContent = xpp.nextText();
					obj.put("info", textContent);
				}
				else if (tagName.equalsIgnoreCase(_TAG_STATUS)) {
					String expStatus = xpp.nextText();
					obj.put("expStatus", expStatus);
				}
				else if (tagName.equalsIgnoreCase(_TAG_TIME)) {
					String sTime = xpp.nextText();
					// The timestamp text is converted to milliseconds by the inherited
					// parseDateTimeToMillis and stored as a boxed Long, which getTimeUpdate reads
					// back.
					long time = parseDateTimeToMillis(sTime);
					obj.put("updateTimeUTC", new Long(time));
				}
				else if (tagName.equalsIgnoreCase(_TAG_TYPE)) {
					String text = xpp.nextText();
					obj.put("expType", text);
				}
				else if (tagName.equalsIgnoreCase(_TAG_USER)) {
					String userId = xpp.nextText();
					obj.put("userId", userId);
				}
				else if (tagName.equalsIgnoreCase(_TAG_EMAIL_TO)) {
					String value = xpp.nextText();
					obj.put("toList", value);
				}
				else if (tagName.equalsIgnoreCase(_TAG_EMAIL_BODY)) {
					String value = xpp.nextText();
					obj.put("body", value);
				}
			}
		}
	}

	/**
	 * Read-only view over a PropObject filled by parseAlarm; it reads back exactly the keys that
	 * parseAlarm writes.
	 */
	public static class AlarmDefWrapper {

		private PropObject _Obj;

		public AlarmDefWrapper(PropObject obj) {
			_Obj = obj;
		}

		/**
		 * Builds one row for storage: syncId comes from the object's server id, timeSync is the
		 * caller's stamp, and the rest are the parsed fields. expType is derived from the alarm
		 * name through ZAlertDef.tempServerId, not taken from the parsed eventType.
		 */
		public ContentValues createCV(long timeSync, boolean forUpdate) {
			ContentValues values = new ContentValues();

			String syncId = _Obj.getServerId();
			values.put("syncId", syncId);
			values.put("timeSync", timeSync);

			String name = getName();
			values.put("name", name);

			values.put("info", getInfo());

			String tempServerId = VIMClientContract.ZAlertDef.tempServerId(name);
			values.put("expType", tempServerId);

			values.put("expStatus", getExpStatus());
			values.put("updateTimeUTC", getTimeUpdate());
			String userId = getUserId();
			values.put("userId", userId);

			String emailAction = getEmailAction();
			values.put("expStatus", emailAction);

			return values;
		}

		/**
		 * Packs the toList and body strings into one JSON text via AlertEmailAction; either may be
		 * null when its tag was absent.
		 */
		private String getEmailAction() {
			String to = getString("toList");
			String body = getString("body");
			String emailAction = AlertEmailAction.toJSONString(to, body);
			return emailAction;
		}

		/**
		 * Maps the status string case-insensitively to a ZAlertLevel and returns its ordinal. If
		 * the lookup throws, the unknown value is logged and Red's ordinal is returned instead.
		 */
		public int getLevel() {
			String status = getExpStatus();
			int level;
			try {
				level = EnumHelper.valueOfIgnoreCase(ZAlertLevel.class, status).ordinal();
			} catch(Exception e) {
				_Logger.warn("Unknown Alert Level: " + status);
				level = ZAlertLevel.Red.ordinal();
			}
			return level;
		}

		public String getName() {
			String name = getString("name");
			return name;
		}

		public String getInfo() {
			String value = getString("info");
			return value;
		}

		public String getExpStatus() {
			return getString("expStatus");
		}

		/**
		 * 0 is passed to Util.getLongProperty as the default for when no time was parsed.
		 */
		public long getTimeUpdate() {
			return Util.getLongProperty(_Obj, "updateTimeUTC", 0L);
		}

		public String getUserId() {
			return getString("userId");
		}

		/**
		 * Absent keys give null; any other stored value is returned through toString, so the Long
		 * time would come back as its decimal text.
		 */
		public String getString(String field) {
			Object value = _Obj.get(field);
			return value == null ? null: value.toString();
		}

		@Override
		public String toString() {
			return _Obj.toString();
		}
	}
}
