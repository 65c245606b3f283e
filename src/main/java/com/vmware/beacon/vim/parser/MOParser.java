/*
 * Extends managed-object property parsing with special cases for a few property names and wraps
 * each parsed map as a database row. parseValue routes vAppConfig.entityConfig to
 * parseVAppEntities, the vm, datastore and host properties to parseMORefs, and every other name to
 * the parent parser. parseVAppEntities gathers one ContentValues per entity through
 * parseVAppEntity and flattens the virtual machine entries into one string. MOWrapper reads a name
 * and up to six data values from a map using a caller-supplied array of keys.
 */
package com.vmware.beacon.vim.parser;

import android.content.ContentValues;

import com.vmware.beacon.model.MOType;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MOParser extends VMParser
{
   private static Logger _Logger;

   private static final String _PROP_VM = "vm";
   private static final String _PROP_DATASTORE = "datastore";
   private static final String _PROP_HOST = "host";
   private static final String _PROP_VAPP_CONFIG = "vAppConfig.entityConfig";

   private static final String _TAG_VAPP_ENTITY = "VAppEntityConfigInfo";
   private static final String _TAG_VAPP_KEY = "key";
   private static final String _TAG_VAPP_TAG = "tag";

   private static final String _ATTRIB_VAPP_TYPE = "type";

   static
   {
      _Logger = Logger.getLogger(MOParser.class);
   }

   public MOParser(long updateInterval)
   {
      super(updateInterval);
   }

   protected Object parseValue(XmlPullParser xpp, String name)
      throws XmlPullParserException, IOException
   {
      Object obj;
      // Name matching ignores case, so "VM" is handled the same as "vm".
      if (name.equalsIgnoreCase(_PROP_VAPP_CONFIG))
      {
         obj = parseVAppEntities(xpp);
      }
      else if (name.equalsIgnoreCase(_PROP_VM)
         || name.equalsIgnoreCase(_PROP_DATASTORE)
         || name.equalsIgnoreCase(_PROP_HOST))
      {
         obj = parseMORefs(xpp);
      }
      else
      {
         obj = super.parseValue(xpp, name);
      }
      return obj;
   }

   /**
    * Returns a comma-separated list of key or key:tag for each entity whose type is
    * VirtualMachine, in document order; other types are dropped and no entities give an empty
    * string. Example: (vm-1, VirtualMachine, tag a), (vm-2, VirtualMachine, no tag), (res-1,
    * VirtualApp) give "vm-1:a,vm-2".
    */
   public Object parseVAppEntities(XmlPullParser xpp)
      throws XmlPullParserException, IOException
   {
      String vmText = null;
      List<ContentValues> vappEntities = new ArrayList<ContentValues>();
      while (true)
      {
         int event = xpp.next();
         if (event == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_VALUE))
         {
            // The string is built only once the value element closes, after every entity has been
            // collected.
            StringBuffer sb = new StringBuffer();
            for(ContentValues cv : vappEntities)
            {
               if (cv.getAsString(_ATTRIB_VAPP_TYPE).equalsIgnoreCase("VirtualMachine"))
               {
                  if (sb.length() > 0)
                  {
                     sb.append(",");
                  }
                  
                  sb.append(cv.getAsString(_TAG_VAPP_KEY));
                  String tag = cv.getAsString(_TAG_VAPP_TAG);
                  if (!StringUtil.isNull(tag))
                  {
                     sb.append(':');
                     sb.append(tag);
                  }
               }
            }
            vmText = sb.toString();
            break;
         }
         else if (event == XmlPullParser.START_TAG
            && xpp.getName().equals(_TAG_VAPP_ENTITY))
         {
            parseVAppEntity(xpp, vappEntities);
         }
      }
      return vmText;
   }
   public void parseVAppEntity(XmlPullParser xpp, List<ContentValues> vappEntities)
   throws XmlPullParserException, IOException
   {
      ContentValues cv = new ContentValues();
      while (true)
      {
         int event = xpp.next();
         if (event == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_VAPP_ENTITY))
         {
            // The entity is added even when it held no key or tag.
            vappEntities.add(cv);
            break;
         }
         else if (event == XmlPullParser.START_TAG)
         {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_VAPP_KEY))
            {
               // Attributes must be read while the parser is still on the start tag, because
               // nextText moves it to the end tag.
               Map<String,String> attribs = getAttributes(xpp);
               String type = attribs.get(_ATTRIB_VAPP_TYPE);
               String key = xpp.nextText();
               
               // The key text is stored under the tag name as it appears in the document, next to
               // its type attribute.
               cv.put(tag, key);
               cv.put(_ATTRIB_VAPP_TYPE, type);
            }
            else if (tag.equalsIgnoreCase(_TAG_VAPP_TAG))
            {
               String s = xpp.nextText();
               cv.put(tag, s);
            }
         }
      }
   }

   /**
    * Row builder for one managed object; index 0 of the attribute key array names the object and
    * indexes 1 to 6 feed data1 to data6.
    */
   public static class MOWrapper
   {
      private PropObject _Obj;
      private MOType _MOType;
      private long _ItemId;
      private String[] _Attributes;

      public MOWrapper(PropObject obj, MOType moType, String[] attribs,
         long itemId)
      {
         _Obj = obj;
         _MOType = moType;
         _Attributes = attribs;
         _ItemId = itemId;
      }

      public ContentValues createCV(long timeSync, boolean forUpdate)
      {
         ContentValues cv = new ContentValues();
         // When forUpdate is true, syncId and flags are left out so an update keeps the stored
         // values.
         if (!forUpdate)
         {
            cv.put("syncId", _Obj.getServerId());
            cv.put("flags", 0);

         }
         cv.put("timeSync", timeSync);

         cv.put("itemId", _ItemId);
         cv.put("typeName", _MOType.getSystemName());
         cv.put("fullName", getName());
         cv.put("data1", getData(1));
         cv.put("data2", getData(2));
         cv.put("data3", getData(3));
         cv.put("data4", getData(4));
         cv.put("data5", getData(5));
         cv.put("data6", getData(6));

         return cv;
      }

      public String getName()
      {
         String name = getString(_Attributes[0]);
         return name;
      }

      public String getData(int iattrib)
      {
         // Indexes past the end of the key array give null, so with three keys data1 and data2 are
         // filled and data3 to data6 are null.
         String data = (iattrib < _Attributes.length) ? getString(_Attributes[iattrib])
            : null;
         return data;
      }

      public String getString(String key)
      {
         Object o = _Obj.get(key);
         return o == null ? null : o.toString();
      }
   }

}
