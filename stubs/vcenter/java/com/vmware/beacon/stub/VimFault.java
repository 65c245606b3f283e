/*
 * Part of the vCenter stand-in (see VCenterStub): a vim25 fault, written as soapenv:Fault with
 * faultcode, faultstring and a detail element <XxxFault xsi:type="Xxx">.
 */
package com.vmware.beacon.stub;

final class VimFault extends Exception {
    private static final long serialVersionUID = 1L;

    final String type;
    final int httpStatus;
    final String detailContent;

    VimFault(String type, String message) {
        this(type, message, 500, "");
    }

    VimFault(String type, String message, int httpStatus, String detailContent) {
        super(message);
        this.type = type;
        this.httpStatus = httpStatus;
        this.detailContent = detailContent == null ? "" : detailContent;
    }

    static VimFault notFound(String type, String id) {
        return new VimFault("ManagedObjectNotFound",
                "The object '" + type + ":" + id + "' has already been deleted or has not been completely created",
                500, "<obj type=\"" + Xml.escape(type) + "\">" + Xml.escape(id) + "</obj>");
    }

    static VimFault invalidState(String message) {
        return new VimFault("InvalidState", message);
    }

    static VimFault invalidArgument(String property) {
        return new VimFault("InvalidArgument", "A specified parameter was not correct: " + property, 500,
                "<invalidProperty>" + Xml.escape(property) + "</invalidProperty>");
    }

    /**
     * Only the detail text a factory passes in is written, so these faults never carry the
     * faultCause or faultMessage entries that vim25 faults may include.
     */
    String toSoap() {
        return Soap.ENVELOPE_START + "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>"
                + Xml.escape(getMessage()) + "</faultstring><detail><" + type + "Fault xmlns=\"urn:vim25\" xsi:type=\""
                + type + "\">" + detailContent + "</" + type + "Fault></detail></soapenv:Fault>" + Soap.ENVELOPE_END;
    }
}
