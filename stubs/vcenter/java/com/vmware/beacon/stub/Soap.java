/*
 * Part of the vCenter stand-in (see VCenterStub): the response envelope. The client's pull parser
 * is not namespace-aware and matches "soapenv:Envelope" / "soapenv:Body" literally.
 */
package com.vmware.beacon.stub;

final class Soap {
    static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<soapenv:Envelope xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n<soapenv:Body>\n";
    static final String ENVELOPE_END = "\n</soapenv:Body>\n</soapenv:Envelope>";

    private Soap() {
    }

    /** <method>Response xmlns="urn:vim25">content</method>Response> in an envelope. */
    static String response(String method, String content) {
        return ENVELOPE_START + "<" + method + "Response xmlns=\"urn:vim25\">" + content + "</" + method
                + "Response>" + ENVELOPE_END;
    }
}
