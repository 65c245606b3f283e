/*
 * Parses the property sets of one task or scheduled task into flat entries keyed by the full
 * property path, such as info.state. Three compound properties become strings: info.error becomes
 * its localized message, info.reason becomes the user name, and info.scheduler becomes its
 * xsi:type. The scheduler's runAt is also stored under runAt. TaskOldWrapper.createCV then maps
 * these entries to columns for either TASK or STASK.
 */
package com.vmware.beacon.vim.parser;

import android.content.ContentValues;

import com.vmware.beacon.model.MOType;
import com.vmware.mobile.share.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TaskOldParser extends PropertyParser {
   private static Logger _Logger = Logger.getLogger(VMParser.class);

   private static final String _PROP_ERROR = "info.error";
   private static final String _TAG_ERROR_MESSAGE = "localizedMessage";

   private static final String _PROP_REASON = "info.reason";
   private static final String _TAG_USER_NAME = "userName";

   private static final String _PROP_SCHEDULER = "info.scheduler";
   private static final String _TAG_RUN_AT = "runAt";

   @Override
   public void parseProperties(XmlPullParser xpp, PropObject obj)
         throws XmlPullParserException, IOException {
      String name = null;
      Object val = null;
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("propSet")))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase("name")) {
               name = xpp.nextText();
            } else if (tag.equalsIgnoreCase("val")) {
               // Relies on name coming before val within the propSet, because the branch is chosen
               // by name.
               if (name.equalsIgnoreCase(_PROP_ERROR)) {
                  val = parseOneTagValue(xpp, "val", _TAG_ERROR_MESSAGE);
               } else if (name.equalsIgnoreCase(_PROP_REASON)) {
                  val = parseOneTagValue(xpp, "val", _TAG_USER_NAME);
               } else if (name.equalsIgnoreCase(_PROP_SCHEDULER)) {
                  // The scheduler type is read from the start tag before parseOneTagValue moves
                  // the parser past it.
                  val = getAttributes(xpp).get("xsi:type");
                  Object runAt = parseOneTagValue(xpp, "val", _TAG_RUN_AT);
                  if (runAt != null) {
                     obj.put(_TAG_RUN_AT, runAt);
                  }
               } else {
                  // Plain values are taken as text; an empty val leaves val null, and an unknown
                  // compound value is skipped with a warning and stored as null.
                  int next = xpp.next();
                  if (next == XmlPullParser.TEXT) {
                     val = xpp.getText();
                  }
                  else if (next != XmlPullParser.END_TAG) {
                     _Logger.warn("Unknown compound Property, name=" + name);
                     skipTag(xpp, "val");
                  }
               }
            }
         }
         eventType = xpp.next();
      }
      // One name/val pair is stored per propSet, even when val is null.
      if (name != null) {
         obj.put(name, val);
      }

   }
   
   public static class TaskOldWrapper extends BaseWrapper {

      public TaskOldWrapper(PropObject obj) {
         super(obj);
      }
   
      /**
       * When forUpdate is false, syncId, the type ordinal and flags 0 are added. TASK and STASK
       * read different paths, and any other type gets only timeSync and itemId.
       */
      public ContentValues createCV(long entityId, long timeSync, boolean forUpdate, MOType moType) {
         ContentValues cv = new ContentValues();
         if (!forUpdate) {
            cv.put("syncId", getObject().getServerId());
            cv.put("type", moType.ordinal());
            cv.put("flags", 0);
         }   
         cv.put("timeSync", timeSync);
         cv.put("itemId", entityId);
            if (moType == MOType.TASK) {
            cv.put("name", getString("info.descriptionId"));
            cv.put("state", getString("info.state"));
            cv.put("progress", getInt("info.progress", 0));
            cv.put("completeTimeUTC", getTime("info.completeTime"));
            cv.put("error", getString("info.error"));
            cv.put("startTimeUTC", getTime("info.startTime"));
            // With no reason entry, the user column falls back to "System".
            cv.put("user", getString("info.reason", "System"));
         }
         else if (moType == MOType.STASK) {
            cv.put("name", getString("info.name"));
            cv.put("state", getString("info.state"));
            // For scheduled tasks the info column holds the scheduler's xsi:type taken in
            // parseProperties.
            cv.put("info", getString("info.scheduler"));
            cv.put("progress", getInt("info.progress", 0));
            cv.put("error", getString("info.error"));
            long nextTime = getTime("info.nextRunTime");
            if (nextTime == 0) {
               // no next time, get "one-time" task time
               nextTime = getTime(_TAG_RUN_AT);
            }
            cv.put("startTimeUTC", nextTime);
            cv.put("user", getString("info.reason", "System"));
         }
         return cv;
      }
      
      /**
       * Returns the raw info.entity value as parsed from the property set.
       */
      public String getEntityServerId() {
         return getString("info.entity");
      }
   }


}
