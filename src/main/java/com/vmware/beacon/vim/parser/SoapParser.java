/*
 * Walks a SOAP response stream with an XML pull parser: the header is skipped, and inside the body
 * each element whose name matches getTagContent() is passed to parseContent. Here parseContent
 * only advances to the matching end tag, and subclasses can override it to pull data out. Each
 * handler must stop on its own closing tag so the calling loop goes on from the right place. Tag
 * names include the soapenv prefix, which works because the default factory parser is not
 * namespace aware and getName returns the qualified name.
 */
package com.vmware.beacon.vim.parser;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.TimeUtil;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapParser extends BaseParser {
   private static Logger _Logger = Logger.getLogger(SoapParser.class);
   public static String _TAG_SOAP_ENVELOPE = "soapenv:Envelope";
   public static String _TAG_SOAP_HEADER = "soapenv:Header";
   public static String _TAG_SOAP_BODY = "soapenv:Body";
   public static String _TAG_SOAP_TEXT = "soapenv:Text";

   public SoapParser(String parserString) {
      super(parserString);
   }


   @Override
   public boolean hasMore() {
      return false;
   }
   
   @Override
   public void parse(InputStream is) throws Exception {

      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(is, "UTF-8");

      // ignore the rest of the text if event type is not start doc
      int eventType = xpp.getEventType();
      // Only a stream that opens with an Envelope root element is parsed; any other input returns
      // with nothing read.
      if ((eventType == XmlPullParser.START_DOCUMENT) && 
          xpp.next() == XmlPullParser.START_TAG
          && xpp.getName().equalsIgnoreCase(_TAG_SOAP_ENVELOPE)) {
         parseEnvelope(xpp);
      }
   }

   public void parseEnvelope(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      int currentEvent = xpp.next();
      while (!((currentEvent == XmlPullParser.END_TAG) &&
            (xpp.getName().equalsIgnoreCase(_TAG_SOAP_ENVELOPE)))) {
         if (currentEvent == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            if (name.equalsIgnoreCase(_TAG_SOAP_HEADER)) {
               parseHeader(xpp);
            }
            else if (name.equalsIgnoreCase(_TAG_SOAP_BODY)) {
               parseBody(xpp);
            }
            else {
               // Elements other than Header and Body are consumed whole so that their children are
               // not mistaken for envelope tags.
               skipTag(xpp, name);
            }
         }
         currentEvent = xpp.next();
      }
   }

   public void parseHeader(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      
      skipTag(xpp, _TAG_SOAP_HEADER);
   }

   public void parseBody(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      // The body's start was matched without regard to case, but its end is compared
      // case-sensitively here.
      String endTag = getTagContent();
      int currentEvent = xpp.next();
      while (!((currentEvent == XmlPullParser.END_TAG) &&
            (xpp.getName().equals(_TAG_SOAP_BODY)))) {
         if (currentEvent == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            if (name.equalsIgnoreCase(endTag)) {
               // got content, parse it
               parseContent(xpp);
            }
         }
         currentEvent = xpp.next();
      }
   }

   public void parseContent(XmlPullParser xpp)
         throws XmlPullParserException, IOException {
      String endTag = getTagContent();
      // Consumes and discards events up to the first closing tag named endTag.
      while (!(((xpp.next() == XmlPullParser.END_TAG) &&
              (xpp.getName().equals(endTag))))) {
      }
   }

   /**
    * Delegates to TimeUtil.toMillis to turn a date-time string into milliseconds.
    */
   public static long parseDateTimeToMillis(String date) {
      return TimeUtil.toMillis(date);
   }
}
