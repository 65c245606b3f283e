/*
 * Reads the service content reply, the returnval element, into a JSONObject and keeps the root
 * folder reference separately. Any child element with a type attribute is stored under its type
 * value, and a few version elements without one are stored under their tag name. Callers read the
 * results through getRootFolder and getServiceValues after parsing.
 */
package com.vmware.beacon.vim.parser;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceParser extends SoapParser
{
   private static Logger _Logger;

   private static final String _TAG_CONTENT = "returnval";
   private static final String _TAG_ROOT = "rootFolder";

   private static final String _ATTRIB_TYPE = "type";
   
   // about tags and values
   private static final String _TAG_UUID = "instanceUuid";
   private static final String _TAG_API_VERSION = "apiVersion";
   private static final String _TAG_BUILD = "build";
   private static final String _TAG_PRODUCT_ID = "productLineId";
 

   static
   {
      _Logger = Logger.getLogger(ServiceParser.class);
   }

   private String _RootFolder;
   
   private JSONObject _ServiceValues;
   /**
    * Tag names of the version elements kept even without a type attribute; the lookup is
    * case-sensitive.
    */
   private Set<String> _AboutSet;

   public ServiceParser()
   {
      super(_TAG_CONTENT);
      _ServiceValues = new JSONObject();
      
      _AboutSet = new HashSet<String>();
      _AboutSet.add(_TAG_UUID);
      _AboutSet.add(_TAG_API_VERSION);
      _AboutSet.add(_TAG_BUILD);
      _AboutSet.add(_TAG_PRODUCT_ID);
   }

   
   public void parseContent(XmlPullParser xpp) throws XmlPullParserException,
      IOException
   {
      while (true)
      {
         int eventType = xpp.next();
         if (eventType == XmlPullParser.END_TAG
            && xpp.getName().equals(_TAG_CONTENT))
         {
            // exit the method
            break;
         }
         else if (eventType == XmlPullParser.START_TAG)
         {
            String tag = xpp.getName();
            Map<String, String> attribs = getAttributes(xpp);
            String type = attribs.get(_ATTRIB_TYPE);
            // Typed elements are keyed by type, not tag: rootFolder with type Folder and text
            // group-d1 sets _RootFolder to group-d1 and stores Folder mapped to group-d1. A later
            // element with the same type replaces the earlier value.
            if (!StringUtil.isNull(type))
            {
               String value = xpp.nextText();
               
               // handle rootFolder
               if (tag.equalsIgnoreCase(_TAG_ROOT))
               {
                  _RootFolder = value;
               }
               
               // store all values in JSONObject
               setServiceValue(type, value);
            }
            else if (_AboutSet.contains(tag))
            {
               String value = xpp.nextText();
               setServiceValue(tag, value);
            }
         }
      }
   }

   
   private void setServiceValue(String key, String value)
   {
      try
      {
         // A failed put is logged and the value dropped so parsing continues.
         _ServiceValues.put(key, value);
      }
      catch(Exception ex)
      {
         _Logger.error("Unexpected error", ex);
      }
   }
   
   /**
    * @return the rootFolder
    */
   public String getRootFolder()
   {
      return _RootFolder;
   }


   /**
    * @param rootFolder the rootFolder to set
    */
   public void setRootFolder(String rootFolder)
   {
      _RootFolder = rootFolder;
   }


   /**
    * @return the serviceValues
    */
   public JSONObject getServiceValues()
   {
      return _ServiceValues;
   }

}
