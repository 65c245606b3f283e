/*
 * Scans a UTF-8 XML stream with a pull parser and passes each start tag whose name matches
 * getTagContent(), ignoring case, to parseContent. The base parseContent only skips forward to
 * that element's end tag. Subclasses override it to read the element, and after it returns the
 * scan goes on from wherever it left the parser.
 */
package com.vmware.beacon.vim.parser;

import com.vmware.mobile.share.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Note : not SOAP parser
 */

public class XmlParser extends BaseParser {
    private static Logger _Logger = Logger.getLogger(XmlParser.class);

    public XmlParser(final String tag) {
        super(tag);
    }

    @Override
    public void parse(final InputStream is) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(is, "UTF-8");
        int eventType = xpp.getEventType();
        String tagContent = getTagContent();
        // Nothing is read unless the first event is START_DOCUMENT; otherwise events are pulled
        // one by one until END_DOCUMENT.
        if (eventType == XmlPullParser.START_DOCUMENT) {
            do {
                eventType = xpp.next();
                if (eventType == XmlPullParser.START_TAG
                        && xpp.getName().equalsIgnoreCase(tagContent)) {
                    parseContent(xpp);
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        }
    }

    public void parseContent(final XmlPullParser parser) throws XmlPullParserException,
            IOException {
        String tagContent = getTagContent();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG && parser.getName().equals(tagContent))
                return;
        }
    }
}
