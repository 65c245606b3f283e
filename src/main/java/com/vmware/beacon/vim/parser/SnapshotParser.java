/*
 * Flattens a property-set response that holds a snapshot tree into a list of snapshot property
 * objects. parseProperties reads the property name into _Path and hands the val element to
 * parseValue, which records the current snapshot id and walks the root list with parseTree.
 * parseTree recurses into each child list and passes in the snapshot it just read as the parent,
 * so each child carries its parent's id. getObjects later unwraps the list stored under _Path, and
 * SnapshotWrapper maps one snapshot object to column values.
 */
package com.vmware.beacon.vim.parser;

import android.content.ContentValues;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SnapshotParser extends PropertyParser {
   private static Logger _Logger = Logger.getLogger(SnapshotParser.class);
   private static final String _TAG_SNAPSHOT_TREE = "rootSnapshotList";
   private static final String _TAG_SNAPSHOT_CURRENT = "currentSnapshot";
   private static final String _TAG_SNAPSHOT_CHILDREN = "childSnapshotList";
   private static final String _TAG_SNAPSHOT = "snapshot";
   private static final String _ATTRIB_OTHER_ID = "otherId";
   /**
    * Property name from the latest name element; it is both the key parseProperties stores the
    * list under and the key getObjects reads it back with, so both calls must run on the same
    * instance.
    */
   private String _Path;
   /**
    * Written by parseValue and compared in parseTree as each snapshot is created, so the flag is
    * set only when currentSnapshot comes before rootSnapshotList in the val element.
    */
   private String _CurrentSnapshotId;

   @Override
   public List<PropObject> getObjects() {
      // Only the first parsed object's list under _Path is returned; an empty super list is
      // returned as it is, and a missing entry becomes an empty list.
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
      // Scans to the closing propSet; parseValue consumes through its own closing val, so this
      // loop resumes just after it.
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("propSet")))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase("name")) {
               _Path = xpp.nextText();
            } else if (tag.equalsIgnoreCase("val")) {
               list = parseValue(xpp);
            }
         }
         eventType = xpp.next();
      }

      // With no name element there is no key to store under, so the parsed list is dropped.
      if (_Path != null) {
         obj.put(_Path, list);
      }

   }
   
   private List<PropObject> parseValue(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      List<PropObject> snapshots = new ArrayList<PropObject>();
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("val")))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_SNAPSHOT_CURRENT)) {
               eventType = xpp.next();
               _CurrentSnapshotId = xpp.getText();
            }
            else if (tag.equalsIgnoreCase(_TAG_SNAPSHOT_TREE)) {
               // parseTree returns only after the closing rootSnapshotList, so this loop never
               // sees the tree's inner tags.
               parseTree(xpp, snapshots, null, _TAG_SNAPSHOT_TREE);
            }
         }
         eventType = xpp.next();
      }

      return snapshots;
   }

   /**
    * Adds snapshots to one shared flat list in document order, so a parent always precedes its
    * children; for a root A with child B the list is [A, B] and B's data2 is A's server id. Leaf
    * tags are stored on the snapshot started most recently.
    */
   private void parseTree(XmlPullParser xpp, List<PropObject> list, PropObject parent, String endTag)
         throws XmlPullParserException, IOException {
      int eventType = xpp.next();
      PropObject snapshot = null;
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals(endTag)))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_SNAPSHOT)) {
               eventType = xpp.next();
               // The text right after the snapshot start tag is taken as the server-side id.
               String serverId = xpp.getText();
               snapshot = new PropObject();
               snapshot.put("id", serverId);
               if (serverId.equals(_CurrentSnapshotId)) {
                  // A flag value of 1 marks the current snapshot; createCV copies it, and every
                  // other snapshot gets the default 0 there.
                  snapshot.put("flags", 1);
               }
               if (parent != null) {
                  // Root snapshots get no data2, so their data2 column stays empty.
                  snapshot.put("data2", parent.getServerId());
               }
               list.add(snapshot);
            }
            else if (tag.equalsIgnoreCase(_TAG_SNAPSHOT_CHILDREN)) {
               // Recursion with the same list and the just-read snapshot as parent; it returns on
               // the matching closing childSnapshotList, so deeper levels nest correctly.
               parseTree(xpp, list, snapshot, _TAG_SNAPSHOT_CHILDREN);
            }
            else {
               // A leaf is stored under its tag name; an empty element goes straight to END_TAG
               // and stores nothing, and a compound one is skipped and logged.
               eventType = xpp.next();
               if (eventType == XmlPullParser.TEXT) {
                  String value = xpp.getText();
                  // map id -> otherId as we have our own id
                  if (tag.equals("id")) {
                     tag = _ATTRIB_OTHER_ID;
                  }
                  snapshot.put(tag, value);
               }
               else if (eventType != XmlPullParser.END_TAG) {
                  skipTag(xpp, tag);
                  _Logger.warn("Unknown compound tag=" + tag);
               }
            }
         }
         eventType = xpp.next();
      }
   }

   public static class SnapshotWrapper extends BaseWrapper {

      public SnapshotWrapper(PropObject obj) {
         super(obj);
      }
      
      /**
       * When forUpdate is false the identity columns (syncId, the fixed type code 1002 and
       * typeName) are added; updates leave them unchanged. The id renamed to otherId ends up in
       * data3, and createTime is written to data1 as a time string.
       */
      public ContentValues createCV(long itemId, long timeSync, boolean forUpdate) {
         ContentValues cv = new ContentValues();
         if (!forUpdate) {
            cv.put("syncId", getObject().getServerId());
            cv.put("type", 1002);
            cv.put("typeName", "Snapshot");
         }
         cv.put("timeSync", timeSync);
         cv.put("itemId", itemId);
         cv.put("flags", getInt("flags", 0));
         // name may be URL-encoded, so decode it
         cv.put("fullName", Utility.fastUrlDecode(getString("name")));
         cv.put("info", getString("description"));
         cv.put("data2", getString("data2"));
         cv.put("data3", getString(_ATTRIB_OTHER_ID));
         cv.put("data1", getTimeString("createTime"));
         cv.put("state", getString("state"));
         return cv;

      }
   }

}
