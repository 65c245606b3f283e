/*
 * Reads a property whose value is a list of events or tasks into property objects, and maps each
 * one to database columns. parseProperties stores the list under the property name (_Path), and
 * getObjects later takes that list back out of the first parsed object. parseList picks Event and
 * TaskInfo elements, and parseOne flattens each one into tag/value pairs. Three compound children
 * are reduced to a single string: info to its key, reason to its user name, error to its message.
 * TaskEventWrapper.createCV then chooses event columns or task columns by the MOType passed in.
 */
package com.vmware.beacon.vim.parser;

import android.content.ContentValues;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.MOType;
import com.vmware.mobile.share.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TaskEventParser extends PropertyParser {
   private static Logger _Logger = Logger.getLogger(TaskEventParser.class);

   private static final String _TAG_USER = "userName";
   private static final String _TAG_EVENT = "Event";
   private static final String _TAG_TASK = "TaskInfo";
   private static final String _TAG_KEY = "key";
   private static final String _TAG_ERROR = "error";
   private static final String _TAG_ERROR_MESSAGE = "localizedMessage";
   private static final String _TAG_REASON = "reason";
   private static final String _TAG_OTHER_INFO = "info";
   private static final String _OTHER_INFO_KEY = "otherKey";

   /**
    * Key shared between parseProperties and getObjects, so both calls must run on the same
    * instance.
    */
   private String _Path;

   @Override
   public List<PropObject> getObjects() {
      List<PropObject> objects = super.getObjects();
      if (objects.size() > 0) {
         // only first object is supported
         objects = (List<PropObject>) objects.get(0).get(_Path);
         if (objects == null) {
            objects = new ArrayList<PropObject>();
         }
      }

      return objects;
   }

   @Override
   public void parseProperties(XmlPullParser xpp, PropObject obj)
         throws XmlPullParserException, IOException {
      List<PropObject> list = null;
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("propSet")))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase("name")) {
               _Path = xpp.nextText();
            } else if (tag.equalsIgnoreCase("val")) {
               // parseList consumes through the closing val, so the loop goes on from just after
               // it.
               list = parseList(xpp);
            }
         }
         eventType = xpp.next();
      }

      if (_Path != null) {
         obj.put(_Path, list);
      }

   }

   /*
    * Parse the list of events or tasks
    */
   private List<PropObject> parseList(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      List<PropObject> events = new ArrayList<PropObject>();
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("val")))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            // Matching ignores case, but the tag as written is passed on as the end tag, so
            // parseOne stops at its exact closing element.
            if (tag.equalsIgnoreCase(_TAG_EVENT) || tag.equalsIgnoreCase(_TAG_TASK)) {
               PropObject obj = parseOne(xpp, tag);
               events.add(obj);
            }
         }
         eventType = xpp.next();
      }

      return events;
   }

   private PropObject parseOne(XmlPullParser xpp, String endTag)
         throws XmlPullParserException, IOException {
      PropObject event = new PropObject();
      // The xsi:type attribute must be read while the parser is still on the start tag, before
      // next() moves on; createCV uses it as the event name and for the category lookup.
      String type = (String) getAttributes(xpp).get("xsi:type");
      event.put("type", type);
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals(endTag)))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_OTHER_INFO)) {
               String val = parseOtherInfo(xpp);
               event.put(_OTHER_INFO_KEY, val);
            }
            else if (tag.equalsIgnoreCase(_TAG_REASON)) {
               // The userName found inside reason is stored under userName, which createCV writes
               // to the user column.
               Object val = parseOneTagValue(xpp, _TAG_REASON, _TAG_USER);
               event.put(_TAG_USER, val);
            }
            else if (tag.equalsIgnoreCase(_TAG_ERROR)) {
               // The localizedMessage inside error replaces the whole error element, so the error
               // column holds only that message.
               Object val = parseOneTagValue(xpp, _TAG_ERROR, _TAG_ERROR_MESSAGE);
               event.put(_TAG_ERROR, val);
            }
            else {
               // A plain leaf is stored by tag name, an empty element goes straight to END_TAG and
               // stores nothing, and any other compound element is skipped without logging.
               eventType = xpp.next();
               if (eventType == XmlPullParser.TEXT) {
                  String value = xpp.getText();
                  event.put(tag, value);
               }
               else if (eventType != XmlPullParser.END_TAG) {
                  skipTag(xpp, tag);
               }
            }
         }
         eventType = xpp.next();
      }
      // The key value is also stored as id.
      event.put("id", event.get(_TAG_KEY));

      return event;
   }

   /**
    * Returns the text of the key element inside info (the last one if there are several), or null
    * when there is none.
    */
   private String parseOtherInfo(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      String otherKey = null;
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals(_TAG_OTHER_INFO)))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_KEY)) {
               eventType = xpp.next();
               otherKey = xpp.getText();
            }
         }
         eventType = xpp.next();
      }
      return otherKey;

   }
   
   public static class TaskEventWrapper extends BaseWrapper {
      public TaskEventWrapper(PropObject obj) {
         super(obj);
      }

      /**
       * When forUpdate is false, syncId is set and flags starts at 0, so updates keep the existing
       * flags. type is the MOType ordinal, so reordering that enum changes the stored values.
       */
      public ContentValues createCV(long itemId, long timeSync, MOType objType, boolean forUpdate) {
         ContentValues cv = new ContentValues();
         if (!forUpdate) {
            cv.put("syncId", getObject().getServerId());
            cv.put("flags", 0);
         }
         cv.put("timeSync", timeSync);
         cv.put("type", objType.ordinal());
         cv.put("itemId", itemId);

         cv.put("user", getString(_TAG_USER));
         // Event state is "ev." plus the category looked up under "<type>.category", falling back
         // to "info"; a type with no configured category gives "ev.info".
         if (objType == MOType.EVENT) {
            String name = getString("type");
            cv.put("chainId", getString("chainId"));
            cv.put("name", name);
            cv.put("info", getString("fullFormattedMessage"));
            cv.put("otherKey", getString(_OTHER_INFO_KEY));
            cv.put("startTimeUTC", getTime("createdTime"));
            String state = "ev." +
                  CacheManager.getInstance().getVCProperty(MOType.EVENT, name + ".category", "info");
            cv.put("state", state);
         }
         else {
            // task
            cv.put("chainId", getString("eventChainId"));
            // Every MOType other than EVENT takes this task branch; progress defaults to 0 and
            // error holds the message captured by parseOne.
            cv.put("name", getString("descriptionId"));
            cv.put("startTimeUTC", getTime("startTime"));
            cv.put("completeTimeUTC", getTime("completeTime"));
            cv.put("state", getString("state"));
            cv.put("error", getString("error"));
            cv.put("progress", getInt("progress", 0));
         }
         return cv;
      }
   }

}
