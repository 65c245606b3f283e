/*
 * Reads snapshot file layouts and file sizes from a property-set response, then adds up sizes per
 * snapshot. parseProperties sends the val of layoutEx.snapshot to parseSnapshots and of
 * layoutEx.file to parseFiles, and skips any other property. These fill _SnapshotMap (snapshot key
 * to its data-file key and disk-file keys) and _FileSizeMap (file key to size). Both maps keep
 * their contents across calls on one instance. The size queries should run only after both
 * properties are parsed, because a file key not yet seen counts as zero rather than failing.
 */
package com.vmware.beacon.vim.parser;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SnapshotSizeParser extends PropertyParser {
   private static Logger _Logger = Logger.getLogger(SnapshotSizeParser.class);

   private static final String _PROP_SNAPSHOTS = "layoutEx.snapshot";
   private static final String _PROP_FILES = "layoutEx.file";

   private static final String _TAG_SNAPSHOT_KEY = "key";
   private static final String _TAG_FILE_KEY = "key";
   private static final String _TAG_DATA_KEY = "dataKey";
   private static final String _TAG_DISK_KEY = "fileKey";
   private static final String _TAG_FILE_SIZE = "size";
   private static final String _TAG_FILE_INFO = "VirtualMachineFileLayoutExFileInfo";
   private static final String _TAG_SNAPSHOT = "VirtualMachineFileLayoutExSnapshotLayout";
   
   private static final String _EXT_DATA = ".vmsn";
   private static final String _EXT_DISK = ".vmdk";
   private static final String _EXT_FLAT = "-flat" + _EXT_DISK;
   private static final String _EXT_DELTA = "-delta" + _EXT_DISK;

   /**
    * File key to size; a key that appears twice keeps the later size.
    */
   private Map<String, Long> _FileSizeMap = new HashMap<String, Long>();
   /**
    * Snapshot key to layout; getSnapshots walks its keys in HashMap order, not document order.
    */
   private Map<String, SnapshotLayout> _SnapshotMap = new HashMap<String, SnapshotLayout>();

   @Override
   public void parseProperties(XmlPullParser xpp, PropObject obj)
         throws XmlPullParserException, IOException {
      String name = null;
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("propSet")))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase("name")) {
               name = xpp.nextText();
            } else if (tag.equalsIgnoreCase("val")) {
               // Relies on the name element coming before val inside the propSet, because the
               // routing reads name here.
               if (name.equalsIgnoreCase(_PROP_SNAPSHOTS)) {
                  parseSnapshots(xpp);
               }
               else if (name.equalsIgnoreCase(_PROP_FILES)) {
                  parseFiles(xpp);
               }
               else {
                  skipTag(xpp, "val");
               }
            }
         }
         eventType = xpp.next();
      }

   }

   private void parseSnapshots(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("val")))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_SNAPSHOT)) {
               parseOneSnapshot(xpp);
            }
         }
         eventType = xpp.next();
      }

   }

   /**
    * Reads one layout up to its closing tag; dataKey keeps the last value seen, while each fileKey
    * is appended in order, so a repeated disk key is counted twice by getDiskSize.
    */
   private void parseOneSnapshot(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      SnapshotLayout snapshot = new SnapshotLayout();
      String key = null;
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals(_TAG_SNAPSHOT)))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_SNAPSHOT_KEY)) {
               if (key == null) {
                  // only the first key is used
                  key = xpp.nextText();
               }
            } else if (tag.equalsIgnoreCase(_TAG_DATA_KEY)) {
               snapshot._DataKey = xpp.nextText();
            } else if (tag.equalsIgnoreCase(_TAG_DISK_KEY)) {
               snapshot._DiskKeys.add(xpp.nextText());
            }
         }
         eventType = xpp.next();
      }
      // A layout with no key element is stored under a null key, and a later keyless layout
      // replaces it.
      _SnapshotMap.put(key, snapshot);
   }

   private void parseFiles(XmlPullParser xpp) throws XmlPullParserException,
         IOException {
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("val")))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_FILE_INFO)) {
               parseOneFile(xpp);
            }
         }
         eventType = xpp.next();
      }

   }

   private void parseOneFile(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      String key = null;
      long size = 0;
      int eventType = xpp.next();
      while (!((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals(_TAG_FILE_INFO)))) {
         if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_FILE_KEY)) {
               key = xpp.nextText();
            } else if (tag.equalsIgnoreCase(_TAG_FILE_SIZE)) {
               // Text that StringUtil.toLong cannot turn into a number falls back to 0, and a
               // missing size element also leaves 0.
               size = StringUtil.toLong(xpp.nextText(), 0);
            }
         }
         eventType = xpp.next();
      }
      // File entries without a key are dropped, since there is nothing to look them up by.
      if (key != null) {
         _FileSizeMap.put(key, size);
      }

   }

   public Iterator<String> getSnapshots() {
      return _SnapshotMap.keySet().iterator();
   }

   /**
    * An unknown or null key counts as 0, so a partial layout gives a smaller total instead of an
    * exception.
    */
   private long getFileSize(String key) {
      Long size = _FileSizeMap.get(key);
      return (size == null) ? 0 : size.longValue();
   }

   /**
    * Size of the snapshot's single data file; an unknown snapshot id is logged and returns 0.
    */
   public long getDataSize(String snapshotId) {
      long size = 0;
      SnapshotLayout snapshot = _SnapshotMap.get(snapshotId);
      if (snapshot == null) {
         _Logger.error("Snapshot not found, id=" + snapshotId);
      }
      else {
         size = getFileSize(snapshot._DataKey);
      }

      return size;
   }

   /**
    * Adds up the snapshot's disk files, e.g. keys a, b, c with sizes 100, 250 and no entry for c
    * give 350; an unknown id is logged and returns 0.
    */
   public long getDiskSize(String snapshotId) {
      long size = 0;
      SnapshotLayout snapshot = _SnapshotMap.get(snapshotId);
      if (snapshot == null) {
         _Logger.error("Snapshot not found, id=" + snapshotId);
      }
      else {
         for (String key : snapshot._DiskKeys) {
            size += getFileSize(key);
         }
      }

      return size;
   }

   /**
    * Per-snapshot holder whose fields are written directly by parseOneSnapshot.
    */
   private static class SnapshotLayout {
      private String _DataKey;
      private List<String> _DiskKeys = new ArrayList<String>();

      @Override
      public String toString() {
         return "DataKey=" + _DataKey + ", DiskKeys=" + _DiskKeys.toString();
      }
   }

}
