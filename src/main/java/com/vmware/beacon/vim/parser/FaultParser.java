/*
 * Turns a SOAP fault body into a SoapException. parseContent collects the faultcode, faultstring
 * and obj texts and notes whether a ManagedObjectNotFoundFault element occurs. It then builds a
 * Soap404Exception for that case or a plain SoapException otherwise, and getSoapException returns
 * the result.
 */
package com.vmware.beacon.vim.parser;

import com.vmware.beacon.vim.exception.Soap404Exception;
import com.vmware.beacon.vim.exception.SoapException;
import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FaultParser extends SoapParser {
	private static final String _TAG_CONTENT = "soapenv:Fault";
	private static final String _TAG_FAULT_CODE = "faultcode";
	private static final String _TAG_FAULT_MESSAGE = "faultstring";
	private static final String _TAG_FAULT_MO = "obj";
	private static final String _TAG_FAULT_404 = "ManagedObjectNotFoundFault";

	private SoapException _SoapException;

	public FaultParser() {
		super(_TAG_CONTENT);
	}

	@Override
	public void parseContent(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String tagName;
		String faultCode = new String();
		String faultMessage = new String();
		String faultChild = null;
		boolean err404 = false;
		// The loop ends only on an end tag named exactly soapenv:Fault, with prefix and case
		// included.
		while (true) {
			int eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG
					&& xpp.getName().equals(_TAG_CONTENT)) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				tagName = xpp.getName();
				if (tagName.equalsIgnoreCase(_TAG_FAULT_CODE)) {
					faultCode = xpp.nextText();
				} else if (tagName.equalsIgnoreCase(_TAG_FAULT_MESSAGE)) {
					faultMessage = xpp.nextText();
				} else if (tagName.equalsIgnoreCase(_TAG_FAULT_MO)) {
					faultChild = xpp.nextText();
				} else if (tagName.equalsIgnoreCase(_TAG_FAULT_404)) {
					// The presence of this tag alone marks the fault as not-found; its content is
					// not read.
					err404 = true;
				}
			}
		}
		// If StringUtil.isNull holds for both code and message, the body is treated as no fault:
		// IOException is thrown and _SoapException stays unset.
		if (StringUtil.isNull(faultCode) && StringUtil.isNull(faultMessage)) {
			throw new IOException("Fault not found");
		}
		_SoapException = err404 ? (new Soap404Exception(faultCode, faultMessage, faultChild)): new SoapException(faultCode, faultMessage, faultChild); 
	}

	public SoapException getSoapException() {
		return _SoapException;
	}
}
