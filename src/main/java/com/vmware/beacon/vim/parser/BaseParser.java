package com.vmware.beacon.vim.parser;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Drives pull-parsing of an XML response whose root is resultSet. parse builds a parser over the
 * stream as UTF-8 and checks the root. parseResults then sends each child named like the item tag
 * to parseItem and skips every other child whole. Subclasses either override parseItem to keep
 * data or replace parse entirely to read raw bytes. The content length, last URI and temp-file
 * flag are plain values that callers set and read around a parse.
 */
public class BaseParser {
    private static Logger _Logger  = Logger.getLogger(BaseParser.class);

    public static String _TAG_RESULTS = "resultSet";
    /**
     * Name of the per-item element; parseResults sends only elements with this name, compared
     * case-insensitively, to parseItem.
     */
    private String  _TagItem;
    
    /**
     * Set by callers before parsing; DownloadParser uses it as the total for its progress
     * percentage.
     */
    private long _ContentLength;
    private String _LastUri;
    private boolean _UseTempFile;    

    public BaseParser(String tagItem) {
        _TagItem = tagItem;
    }

    /**
     * Parse the inputStream
     */    
    public void parse(InputStream is) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(is, "UTF-8");
        
        // Parsing happens only when the first element after the document start is resultSet, in
        // any case. Any other root makes parse return without reading further.
        int eventType = xpp.getEventType();
        if (eventType == XmlPullParser.START_DOCUMENT) {
            eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = xpp.getName();
                if (tagName.equalsIgnoreCase(_TAG_RESULTS)) {
                    parseResults(xpp);
                }
        	} 
        }
    }

    /**
     * Parse the ResultSet
     */
    public void parseResults(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String tagName;
		// Each top-level child of resultSet is either handled as an item or skipped whole, so
		// after each call the parser sits on that child's end tag.
		while(true) {
	        int eventType = xpp.next();
	        if (eventType == XmlPullParser.END_TAG
	        		&& xpp.getName().equalsIgnoreCase(_TAG_RESULTS)) {
	        	break;
	        }
			if (eventType == XmlPullParser.START_TAG) {
			    tagName = xpp.getName();
				if (tagName.equalsIgnoreCase(_TagItem)) {
					parseItem(xpp);
				}
				else {
				    skipTag(xpp, tagName);
				}
			}
		}
    }
    
    /**
     * Get the first child value of this child
     * 
     * @param xpp
     * 		the xml parser object
     * @param currTag
     * 		the current tag
     * @param childTag
     * 		the first child value is return
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected String getChildValue(XmlPullParser xpp, String currTag,
    	String childTag) throws XmlPullParserException, IOException {

        String value = null;
		// If childTag appears more than once, each match overwrites value, so the last one is
		// returned. The result is null when no match appears before currTag closes.
		while(true) {
	        int eventType = xpp.next();
	        if (eventType == XmlPullParser.END_TAG
	        		&& xpp.getName().equalsIgnoreCase(currTag)) {
	        	break;
	        }

			if (eventType == XmlPullParser.START_TAG) {
			    String tagName = xpp.getName();
			    
				if (tagName.equalsIgnoreCase(childTag)) {
					// advance to the text
					eventType = xpp.next(); 
					value = xpp.getText();
				}
				else {
				    skipTag(xpp, tagName);
				}
			}
		}
		return value;
    }

    /**
     * Skip and expect no children
     */    
    public static void skipTag(XmlPullParser parser, String tagName)
			throws XmlPullParserException, IOException {
		// Stops at the first end tag with this name, compared case-insensitively, so a nested
		// element of the same name ends the skip early. The name is compared only on END_TAG
		// events, where it is always set.
		while(true) {
			int eventType = parser.next();
			String eventName = parser.getName();
			if (eventType == XmlPullParser.END_TAG && eventName.equalsIgnoreCase(tagName)) {
				return;
			}
		}
	}
    
    /**
     * Skip the Item tag
     */
    public void parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Default item handling consumes events up to the item's end tag, compared
		// case-sensitively here, and keeps nothing; ItemParser overrides this.
		while(true) {
	        int eventType = parser.next();
	        String tagName = parser.getName();
	        if (eventType== XmlPullParser.END_TAG && tagName.equals(_TagItem)) {
	        	break;
	        }
		}
    }
 
    public static Map<String, String> getAttributes(XmlPullParser xpp) {
    	// Keys are attribute names as the parser reports them, prefix included, e.g. qs:id; a
    	// repeated name keeps the last value.
    	Map<String, String> attribs = new HashMap<String, String>();
    	
    	int nattrib = xpp.getAttributeCount();
    	for (int iattrib = 0; iattrib < nattrib; iattrib++) {
    		String name = xpp.getAttributeName(iattrib);
    		String value = xpp.getAttributeValue(iattrib);
    		attribs.put(name, value);
    	}
    	return attribs;
    }

    /**
     * Reads the whole body into memory as text and logs it instead of parsing XML.
     */
    public static class DumpParser extends BaseParser {
    	private String _Response = "No Response";
    	
        public DumpParser() {
            super(new String());
        }
        
        @Override
        public void parse(InputStream is) throws Exception {
        	ByteArrayOutputStream os = new ByteArrayOutputStream();
        	FileUtil.copyStream(os, is);
        	_Response = os.toString();
        	// Breaking between adjacent tags puts each element on its own line, e.g. "<a><b>"
        	// becomes "<a>" and "<b>" on two lines.
        	_Response = _Response.replace("><", ">\n<");
        	_Logger.infoCat("------Response="+_Response.length()+ " bytes\n"+_Response);
        }
        
        public String getResponse() {
        	return _Response;
        }
    }

    public static class NullParser extends BaseParser {
        public NullParser() {
            // With an empty item name no child of resultSet matches, so the inherited parse reads
            // through and skips the whole result set.
            super(new String());
        }
    }

    /**
     * Base parsers report no further pages; ItemParser overrides this.
     */
    public boolean hasMore() {
        return false;
    }
    
    /**
     * Drops everything through the first colon, e.g. "soapenv:Fault" becomes "Fault"; a name
     * without a colon is returned as is.
     */
    protected static String stripNS(String name) {
        if (name==null) {
            name = null;
        }
        else {
            int iColon = name.indexOf(':');
            if (iColon>=0) {
                name = name.substring(iColon+1);
            }
        }
        return name;
    }
    
    /**
     * Returns defValue when the current text is missing or is not a valid long, because any
     * exception from getText or parseLong is swallowed.
     */
    protected long getLongValue(XmlPullParser xpp, long defValue) {
        long value = defValue;
        try {
            String content = xpp.getText();
            value = Long.parseLong(content);
        } catch(Exception e) {
        }
        return value;
    }
    
    public String getTagContent() {
        return _TagItem;
    }

    public long getContentLength() {
        return _ContentLength;
    }

    public void setContentLength(long contentLength) {
        _ContentLength = contentLength;
    }

    public String getLastUri() {
        return _LastUri;
    }

    public void setLastUri(String lastUri) {
        _LastUri = lastUri;
    }
    
    public boolean isUseTempFile() {
        return _UseTempFile;
    }

    public void setUseTempFile(boolean useTempFile) {
        _UseTempFile = useTempFile;
    }
    
}
