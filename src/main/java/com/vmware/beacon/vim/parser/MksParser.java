/*
 * Parses a SOAP reply whose content element is returnval into a single MksTicket, copying the text
 * of the ticket, cfgFile, host, sslThumbprint and port child elements. Tag names match without
 * regard to case, other elements are skipped, and a repeated element overwrites the earlier value.
 * getMksTicket returns the same object that parseContent filled.
 */
package com.vmware.beacon.vim.parser;

import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MksParser extends SoapParser
{
   protected static final String _TAG_CONTENT = "returnval";
   private MksTicket _MksTicket;

   public MksParser()
   {
      super(_TAG_CONTENT);
      _MksTicket = new MksTicket();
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
            if (tag.equalsIgnoreCase("ticket"))
            {
               _MksTicket._Ticket = xpp.nextText();
            }
            else if (tag.equalsIgnoreCase("cfgFile"))
            {
               _MksTicket._CfgFile = xpp.nextText();
            }
            else if (tag.equalsIgnoreCase("host"))
            {
               _MksTicket._Host = xpp.nextText();
            }
            else if (tag.equalsIgnoreCase("sslThumbprint"))
            {
               _MksTicket._Thumbprint = xpp.nextText();
            }
            else if (tag.equalsIgnoreCase("port"))
            {
               // Port text that StringUtil.toInteger cannot convert becomes -1, the same value as
               // an absent port.
               _MksTicket._Port = StringUtil
                  .toInteger(xpp.nextText(), -1);
            }
         }
      }

   }

   public MksTicket getMksTicket()
   {
      return _MksTicket;
   }

   /**
    * Holder for the parsed connection values; fields not found in the reply stay null, and the
    * port stays -1.
    */
   public static class MksTicket
   {
      private String _Ticket;
      private String _CfgFile;
      private String _Host;
      private String _Thumbprint;
      private int _Port;

      public MksTicket()
      {
         _Port = -1;
      }

      public String getTicket()
      {
         return _Ticket;
      }

      public void setTicket(String ticket)
      {
         this._Ticket = ticket;
      }

      public String getCfgFile()
      {
         return _CfgFile;
      }

      public void setCfgFile(String cfgFile)
      {
         this._CfgFile = cfgFile;
      }

      public String getHost()
      {
         return _Host;
      }

      public void setHost(String host)
      {
         this._Host = host;
      }

      public String getThumbprint()
      {
         return _Thumbprint;
      }

      public void setThumbprint(String thumbprint)
      {
         this._Thumbprint = thumbprint;
      }

      public int getPort()
      {
         return _Port;
      }

      public void setPort(int port)
      {
         this._Port = port;
      }

      /**
       * Joins all five fields with colons in a fixed order, printing null for missing ones;
       * without a port the result reads like "t:h:-1:c:p".
       */
      public String toString()
      {
         return _Ticket + ":" + _Host + ":" + _Port + ":" + _CfgFile + ":"
            + _Thumbprint;
      }

   }
}
