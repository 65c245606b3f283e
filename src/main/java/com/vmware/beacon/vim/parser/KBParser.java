/*
 * Reads an XML result whose content element is RES into a list of property maps, one per R
 * element, and turns each map into database rows. parseContent walks the stream and hands each R
 * element to parseProperties, which fills a KBPropObject up to the closing R tag; the filled
 * objects collect in _Objects for getObjects. KBArticleWrapper then reads fixed keys from one map
 * to build ContentValues for an article row and for a row linking an article to an alert
 * definition.
 */
package com.vmware.beacon.vim.parser;

import android.content.ContentValues;
import android.net.Uri;

import com.vmware.beacon.vim.parser.PropertyParser.PropObject;
import com.vmware.mobile.helper.TextHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.TimeUtil;
import com.vmware.mobile.share.base.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KBParser extends XmlParser
{
   private static Logger _Logger;

   protected static final String _TAG_CONTENT = "RES";
   protected static final String _TAG_OBJECT = "R";
   protected static final String _TAG_PROP = "MT";
   protected static final String _ATTRIB_NAME = "N";
   protected static final String _ATTRIB_VALUE = "V";
   private static final String _KB_PREFIX = "VMware KB: ";

   private List<PropObject> _Objects;

   static
   {
      _Logger = Logger.getLogger(PropertyParser.class);
   }

   public KBParser()
   {
      super(_TAG_CONTENT);

      _Objects = new ArrayList<PropObject>();
   }

   public void parseContent(XmlPullParser xpp) throws XmlPullParserException,
      IOException
   {
      while (true)
      {
         int eventType = xpp.next();
         // The end check compares the tag name case-sensitively while the object check ignores
         // case, so only an exact closing RES stops the loop.
         if (eventType == XmlPullParser.END_TAG
            && xpp.getName().equals(_TAG_CONTENT))
         {
            // exit the method
            break;
         }
         else if (eventType == XmlPullParser.START_TAG
            && xpp.getName().equalsIgnoreCase(_TAG_OBJECT))
         {
            PropObject obj = new KBPropObject();
            parseProperties(xpp, obj);
            _Objects.add(obj);
         }

      }

   }

   public void parseProperties(XmlPullParser xpp, PropObject obj)
      throws XmlPullParserException, IOException
   {
      while (true)
      {
         int eventType = xpp.next();
         if (eventType == XmlPullParser.END_TAG
            && xpp.getName().equals(_TAG_OBJECT))
         {
            // exit the method
            break;
         }
         else if (eventType == XmlPullParser.START_TAG)
         {
            String tag = xpp.getName();
            // An MT element carries its pair in attributes: N gives the key, defaulting to
            // "_noname", and V the value, defaulting to null. The map overwrites, so a repeated
            // name keeps only the last value.
            if (tag.equalsIgnoreCase(_TAG_PROP))
            {
               Map<String, String> attribs = getAttributes(xpp);
               String key =
                  Util.getStringProperty(attribs, _ATTRIB_NAME, "_noname");
               String value =
                  Util.getStringProperty(attribs, _ATTRIB_VALUE, null);
               obj.put(key, value);
            }
            else
            {
               // Any other element stores its text under its tag name, but only when text comes
               // right after the start tag; an empty or nested element stores nothing.
               eventType = xpp.next();
               if (eventType == XmlPullParser.TEXT)
               {
                  obj.put(tag, xpp.getText());
               }
            }
         }
      }
   }

   public List<PropObject> getObjects()
   {
      return _Objects;
   }

   public void setObjects(List<PropObject> objects)
   {
      _Objects = objects;
   }

   public static class KBPropObject extends PropObject
   {
      public String getServerId()
      {
         String id = super.getServerId();

         return id;
      }
   }

   /**
    * Read-only view over one parsed map that turns its short keys (T, S, U, ratings, modified)
    * into column values.
    */
   public static class KBArticleWrapper
   {
      PropObject _Obj;

      public KBArticleWrapper(PropObject obj)
      {
         this._Obj = obj;
      }

      /**
       * When forUpdate is true the identity columns (alert definition ids, article sync id, flags)
       * are left out so an update keeps the stored ones; timeSync and source are always written.
       */
      public ContentValues createCV(long alertDefId, String alertDefSyncId,
         long timeSync, boolean forUpdate, int source)
      {
         ContentValues cv = new ContentValues();
         if (!forUpdate)
         {
            cv.put("alertDefId", alertDefId);
            cv.put("alertDefSyncId", alertDefSyncId);
            cv.put("kbSyncId", getServerId());
            cv.put("flags", 0);

         }
         cv.put("timeSync", timeSync);
         cv.put("source", source);

         return cv;
      }

      public ContentValues createKBCV(long timeSync, boolean forUpdate)
      {
         ContentValues cv = new ContentValues();
         if (!forUpdate)
         {
            cv.put("syncId", getServerId());
            cv.put("flags", 0);
         }
         cv.put("timeSync", timeSync);

         cv.put("name", getName());
         cv.put("info", getInfo());

         // add plainview parameter
         Uri uri = Uri.parse(getContentUri());
         // appendQueryParameter adds plainview=true after any existing query, so "a/b?x=1" becomes
         // "a/b?x=1&plainview=true".
         String sUri = uri.buildUpon().appendQueryParameter("plainview", "true")
            .build().toString();
         cv.put("contentUri", sUri);

         cv.put("rating", getRating());
         cv.put("timeModified", getTimeModified());
         cv.put("data", (byte[]) null);

         return cv;
      }

      public String getServerId()
      {
         return _Obj.getServerId();
      }

      public String getName()
      {
         String name = getString("T");
         // HTML becomes text with the full length passed as the limit, then a leading _KB_PREFIX
         // is cut: the prefix followed by "Disk full" yields "Disk full".
         name = TextHelper.makeSnippetFromHtmlText(name, name.length());
         if (name.startsWith(_KB_PREFIX))
         {
            name = name.substring(_KB_PREFIX.length());
         }
         return name;
      }

      public String getInfo()
      {
         String info = getString("S");
         // Unlike getName, a missing S value is returned as null without conversion.
         if (info == null)
         {
            return null;
         }
         return TextHelper.makeSnippetFromHtmlText(info, info.length());
      }

      public String getContentUri()
      {
         return getString("U");
      }

      public int getRating()
      {
         return Util.getIntProperty(_Obj, "ratings", 0);
      }

      public long getTimeModified()
      {
         String sMod = getString("modified");
         // The modified value is read as a date only, in yyyy-MM-dd form, and returned as the
         // Calendar's epoch milliseconds.
         Calendar cal = TimeUtil.parseString(sMod, "yyyy-MM-dd", false);

         return cal.getTimeInMillis();
      }

      public String getString(String key)
      {
         Object o = _Obj.get(key);
         return o == null ? null : o.toString();
      }

   }

}
