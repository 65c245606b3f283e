/*
 * Base parser for SOAP property replies: each returnval content element becomes one PropObject
 * holding the object's id, type and properties. parseContent reads the obj element for id and type
 * and passes each propSet element to the subclass's parseProperties. Finished objects collect in
 * _Objects; when a DBAdapter is set they are handed over in batches and the list is cleared, and
 * parseBody flushes what remains once the whole body is read. Without an adapter the list keeps
 * every object for getObjects. BaseWrapper offers typed reads from one object.
 */
package com.vmware.beacon.vim.parser;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class PropertyParser extends SoapParser
{
   private static Logger _Logger;

   protected static final String _KEY_MO_ID = "id";
   private static final String _KEY_MO_TYPE = "motype";

   protected static final String _TAG_OBJECT = "obj";
   protected static final String _TAG_NAME = "name";
   protected static final String _TAG_VALUE = "val";
   protected static final String _TAG_PROPSET = "propSet";

   private static final String _DEF_TAG_CONTENT = "returnval";
   protected static final String _ATTRIB_TYPE = "type";
   protected static final String _ATTRIB_XSI_TYPE = "xsi:type";

   private List<PropObject> _Objects;
   private DBAdapter _DBAdapter;

   static
   {
      _Logger = Logger.getLogger(PropertyParser.class);
   }

   public PropertyParser()
   {
      super(_DEF_TAG_CONTENT);
      _Objects = new ArrayList<PropObject>();
   }

   public void parseBody(XmlPullParser xpp) throws XmlPullParserException,
      IOException
   {
      // The forced save must follow super.parseBody, which runs parseContent for each content
      // element, so the last partial batch is saved too.
      super.parseBody(xpp);
      checkSaveObjects(true);
   }

   public void parseContent(XmlPullParser xpp) throws XmlPullParserException,
      IOException
   {
      PropObject o = new PropObject();
      // The loop ends at the closing tag of the parser's content tag rather than at a fixed name.
      String tagContent = getTagContent();
      while (true)
      {
         int eventType = xpp.next();
         if (eventType == XmlPullParser.END_TAG
            && xpp.getName().equals(tagContent))
         {
            // exit the method
            break;
         }
         else if (eventType == XmlPullParser.START_TAG)
         {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(_TAG_PROPSET))
            {
               parseProperties(xpp, o);
            }
            else if (tag.equalsIgnoreCase(_TAG_OBJECT))
            {
               // Attributes are read before nextText, which leaves the start tag; the id is the
               // element text and the type comes from its type attribute.
               Map<String, String> attribs = getAttributes(xpp);
               String type = attribs.get(_ATTRIB_TYPE);
               String id = xpp.nextText();

               o.put(_KEY_MO_ID, id);
               o.put(_KEY_MO_TYPE, type);
            }
         }
      }

      _Objects.add(o);
      checkSaveObjects(false);
   }

   /**
    * Saves only when an adapter is set and either bForce is true or the list has reached the batch
    * size; with a batch size of 50, the 50th object triggers a save and clear. Any failure is
    * logged and rethrown as an IOException carrying only the message, and the list is then not
    * cleared.
    */
   private void checkSaveObjects(boolean bForce) throws IOException
   {
      if (_DBAdapter != null)
      {
         try
         {
            if (bForce || _Objects.size() >= _DBAdapter.getBatchSize())
            {
               _DBAdapter.save(_Objects);
               _Objects.clear();
            }
         }
         catch (Exception ex)
         {
            _Logger.error("Unable to save objects", ex);
            throw new IOException(ex.getMessage());
         }
      }
   }

   public abstract void parseProperties(XmlPullParser xpp, PropObject o)
      throws XmlPullParserException, IOException;

   /**
    * Scans to the closing tagEnd and returns the text of the last subTag element seen, or null
    * when there is none.
    */
   public Object parseOneTagValue(XmlPullParser xpp, String tagEnd,
      String subTag) throws XmlPullParserException, IOException
   {
      Object obj = null;
      while (true)
      {
         int eventType = xpp.next();
         if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(tagEnd))
         {
            // exit the method
            break;
         }
         else if (eventType == XmlPullParser.START_TAG)
         {
            String tag = xpp.getName();
            if (tag.equalsIgnoreCase(subTag))
            {
               obj = xpp.nextText();
            }
         }
      }
      return obj;
   }

   /**
    * String-keyed map of property values; id and type sit under the same keys parseContent writes.
    */
   public static class PropObject extends HashMap<String, Object>
   {

      public void setServerId(String id)
      {
         put(_KEY_MO_ID, id);
      }

      public String getServerId()
      {
         return getString(_KEY_MO_ID);
      }

      public String getObjectType()
      {
         return getString(_KEY_MO_TYPE);
      }

      private String getString(String key)
      {
         Object o = get(key);
         return o == null ? null : o.toString();
      }

   }

   public static class BaseWrapper
   {
      private PropObject _Obj;

      public BaseWrapper(PropObject obj)
      {
         _Obj = obj;
      }

      public PropObject getObject()
      {
         return _Obj;
      }

      /**
       * Accepts an Integer or any value whose text parses as an int; absent or unparseable values
       * return defValue.
       */
      public int getInt(String key, int defValue)
      {
         try
         {
            Object o = _Obj.get(key);
            if (o != null)
            {
               if (o instanceof Integer)
               {
                  defValue = ((Integer) o).intValue();
               }
               else
               {
                  defValue = Integer.parseInt(o.toString());
               }
            }
         }
         catch (Exception ex)
         {
            // ignore, return default
         }
         return defValue;
      }

      public String getString(String key)
      {
         return getString(key, null);
      }

      public String getString(String key, String defValue)
      {
         Object o = _Obj.get(key);
         return o != null ? o.toString() : defValue;
      }

      public String getTimeString(String key)
      {
         // Null or empty text, as judged by StringUtil.isNull, gives null; otherwise the date-time
         // text becomes epoch milliseconds written as a decimal string.
         String sTime = getString(key);
         if (StringUtil.isNull(sTime))
         {
            return null;
         }

         long timeInMillis = SoapParser.parseDateTimeToMillis(sTime);
         return String.valueOf(timeInMillis);
      }

      public long getTime(String key)
      {
         String sTime = getString(key);
         if (StringUtil.isNull(sTime))
         {
            // A missing time reads as 0.
            return 0;
         }

         long timeInMillis = SoapParser.parseDateTimeToMillis(sTime);
         return timeInMillis;
      }

   }

   /**
    * Receiver for batched saves; getBatchSize is read on every check, and save gets the live list,
    * which is cleared after it returns.
    */
   public interface DBAdapter
   {
      public int getBatchSize();
      public void save(List<PropObject> objects) throws Exception;
   }

   /**
    * @return the objects
    */
   public List<PropObject> getObjects()
   {
      return _Objects;
   }

   public DBAdapter getDBAdapter()
   {
      return _DBAdapter;
   }

   public void setDBAdapter(DBAdapter dbAdapter)
   {
      _DBAdapter = dbAdapter;
   }

}
