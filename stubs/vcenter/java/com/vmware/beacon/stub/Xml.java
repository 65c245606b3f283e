/*
 * Part of the vCenter stand-in (see VCenterStub): small DOM helpers and the writer that turns
 * inventory elements into the unprefixed vim25 response markup.
 */
package com.vmware.beacon.stub;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM helpers read and edit the parsed inventory tree, treating null elements as empty. The write
 * methods serialize elements without prefixes, namespace declarations or added whitespace, which
 * produces the response markup.
 */
final class Xml {
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private Xml() {
    }

    static Document parse(InputStream is) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        return b.parse(is);
    }

    static String name(Node n) {
        String ln = n.getLocalName();
        return ln != null ? ln : n.getNodeName();
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        if (e == null)
            return list;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }

    static List<Element> children(Element e, String localName) {
        List<Element> list = new ArrayList<>();
        for (Element c : children(e))
            if (name(c).equals(localName))
                list.add(c);
        return list;
    }

    static Element child(Element e, String localName) {
        if (e == null)
            return null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name(n).equals(localName))
                return (Element) n;
        return null;
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    static String childText(Element e, String localName) {
        return text(child(e, localName));
    }

    static boolean childBool(Element e, String localName, boolean def) {
        String s = childText(e, localName);
        return s == null || s.isEmpty() ? def : Boolean.parseBoolean(s);
    }

    /** The xsi:type of an element without its prefix, or null. */
    static String xsiType(Element e) {
        String t = e.getAttributeNS(XSI, "type");
        if (t == null || t.isEmpty())
            return null;
        int i = t.indexOf(':');
        return i >= 0 ? t.substring(i + 1) : t;
    }

    static boolean hasElementChildren(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return true;
        return false;
    }

    /** Sets the text of the first child named localName, creating it (appended) when missing. */
    static Element setChildText(Element e, String localName, String value) {
        Element c = child(e, localName);
        if (c == null) {
            c = e.getOwnerDocument().createElementNS(null, localName);
            e.appendChild(c);
        }
        c.setTextContent(value);
        return c;
    }

    static Element add(Element parent, String localName, String text) {
        Element c = parent.getOwnerDocument().createElementNS(null, localName);
        if (text != null)
            c.setTextContent(text);
        parent.appendChild(c);
        return c;
    }

    static Element addRef(Element parent, String localName, String type, String id) {
        Element c = add(parent, localName, id);
        c.setAttribute("type", type);
        return c;
    }

    static void setXsiType(Element e, String type) {
        e.setAttributeNS(XSI, "xsi:type", type);
    }

    static void removeChildren(Element e, String localName) {
        for (Element c : children(e, localName))
            e.removeChild(c);
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes e as <tag ...>content</tag> with unprefixed names, xsi:type kept as "xsi:type",
     * namespace declarations and the attributes in skipAttrs dropped. No whitespace is added:
     * the client's pull parsers read the first event after a start tag as the value.
     */
    static void write(StringBuilder sb, Element e, String tag, String... skipAttrs) {
        sb.append('<').append(tag);
        writeAttrs(sb, e, skipAttrs);
        sb.append('>');
        writeContent(sb, e);
        sb.append("</").append(tag).append('>');
    }

    static void writeAttrs(StringBuilder sb, Element e, String... skipAttrs) {
        NamedNodeMap attrs = e.getAttributes();
        outer:
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (XMLNS.equals(a.getNamespaceURI()) || a.getNodeName().startsWith("xmlns"))
                continue;
            String n;
            if (XSI.equals(a.getNamespaceURI()))
                n = "xsi:" + name(a);
            else
                n = name(a);
            for (String s : skipAttrs)
                if (s.equals(n))
                    continue outer;
            sb.append(' ').append(n).append("=\"").append(escape(a.getValue())).append('"');
        }
    }

    static void writeContent(StringBuilder sb, Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                write(sb, (Element) n, name(n));
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                sb.append(escape(n.getNodeValue()));
        }
    }

    /** Drops whitespace-only text next to elements (indentation) and comments, recursively. */
    static void strip(Element e) {
        boolean hasElems = hasElementChildren(e);
        Node n = e.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.COMMENT_NODE)
                e.removeChild(n);
            else if (n.getNodeType() == Node.TEXT_NODE && hasElems && n.getNodeValue().trim().isEmpty())
                e.removeChild(n);
            else if (n instanceof Element)
                strip((Element) n);
            n = next;
        }
    }
}
