/*
 * Reads the text of the returnval element into a single value, which getTaskId and getValue both
 * return.
 */
package com.vmware.beacon.vim.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommandParser extends SoapParser {
	protected static final String _TAG_CONTENT = "returnval";
	
	private String _Value;

	public CommandParser() {
		super(_TAG_CONTENT);
	}

	@Override
	public void parseContent(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// nextText needs the element to hold only text; a child element inside returnval makes it
		// throw XmlPullParserException.
		_Value = xpp.nextText();
	}

	public String getTaskId() {
		return _Value;
	}

	public String getValue() {
		return _Value;
	}
}
