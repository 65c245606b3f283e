/*
 * Static DOM helpers built on the JDK's javax.xml parsers and transformers. Parsing goes through
 * createDocument, whose entity resolver hands back empty input for every external DTD or entity,
 * so none is fetched. Lookups walk the tree and match names with isTag, which accepts any prefix.
 * propertiesToXml and xmlToProperties read and write the same format: a properties root holding
 * entry elements that each carry a key attribute.
 */
package com.vmware.mobile.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * DOM helpers. Documents are parsed without namespaces, so element names keep their prefix
 * ("soapenv:Body").
 */
public class XmlUtil {
   private static final String _PROPERTIES = "properties";
   private static final String _ENTRY = "entry";
   private static final String _KEY = "key";

   /**
    * Escapes the characters XML text and attribute values cannot hold as they are.
    */
   public static String XMLEncode(String str) {
      if (str == null) {
         return null;
      }
      // The 16 spare characters let a few escapes fit before the builder has to grow.
      StringBuilder sb = new StringBuilder(str.length() + 16);
      for (int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);
         // "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;". Each character is replaced once, so
         // text that already has "&amp;" becomes "&amp;amp;".
         switch (c) {
         case '&':
            sb.append("&amp;");
            break;
         case '<':
            sb.append("&lt;");
            break;
         case '>':
            sb.append("&gt;");
            break;
         case '"':
            sb.append("&quot;");
            break;
         case '\'':
            sb.append("&apos;");
            break;
         default:
            sb.append(c);
         }
      }
      return sb.toString();
   }

   public static Document createDocument(String xml) throws Exception {
      // The public entry always parses without namespaces; only xmlToProperties can ask for them.
      return createDocument(xml, false);
   }

   private static Document createDocument(String xml, boolean namespaceAware) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(namespaceAware);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setEntityResolver(new EntityResolver() {
         @Override
         public InputSource resolveEntity(String publicId, String systemId) {
            // An empty reader makes any referenced DTD or external entity resolve to no content,
            // so a DOCTYPE pointing to an unreachable location still parses.
            return new InputSource(new StringReader(""));
         }
      });
      return builder.parse(new InputSource(new StringReader(xml)));
   }

   /**
    * The first child element of node named tag, with or without a prefix; null when there is none.
    */
   public static Node findFirstChildByTagName(Node node, String tag) {
      if (node == null) {
         return null;
      }
      NodeList children = node.getChildNodes();
      // Only direct children are checked, in document order; the Element test skips text and
      // comment nodes.
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         // A tag of "Body" matches both "Body" and "soapenv:Body".
         if (child instanceof Element && isTag(child, tag)) {
            return child;
         }
      }
      return null;
   }

   public static String documentToString(Document doc) throws Exception {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // The StringWriter holds characters, so the encoding setting only changes what the XML
      // declaration states.
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(doc), new StreamResult(writer));
      return writer.toString();
   }

   /**
    * The value attribute of the first tag element whose name attribute is name, as in an HTML
    * form field {@code <input name="SAMLResponse" value="..."/>}; null when there is none.
    */
   public static String getTagAttributeValue(Document doc, String tag, String name) {
      // getElementsByTagName compares the full node name, so unlike findFirstChildByTagName it
      // does not find a prefixed element by its local name.
      NodeList nodes = doc.getElementsByTagName(tag);
      for (int i = 0; i < nodes.getLength(); i++) {
         Element element = (Element) nodes.item(i);
         // Only the first element with a matching name decides: if it has no value attribute the
         // result is null, even when a later one has a value.
         if (name.equals(element.getAttribute("name"))) {
            return element.hasAttribute("value") ? element.getAttribute("value") : null;
         }
      }
      return null;
   }

   /**
    * Reads {@code <properties><entry key="k">value</entry>...</properties>}, the form
    * propertiesToXml writes; entries keep the file's order.
    */
   public static Map<String, String> xmlToProperties(String xml, boolean namespaceAware) throws Exception {
      Map<String, String> props = new LinkedHashMap<String, String>();
      Document doc = createDocument(xml, namespaceAware);
      // Only the root's direct children are read; the root's own name is not checked.
      NodeList entries = doc.getDocumentElement().getChildNodes();
      for (int i = 0; i < entries.getLength(); i++) {
         Node node = entries.item(i);
         if (node instanceof Element && isTag(node, _ENTRY)) {
            Element entry = (Element) node;
            // A repeated key keeps its first position but takes the later value, as
            // LinkedHashMap.put does; an entry with no key attribute is stored under "".
            props.put(entry.getAttribute(_KEY), entry.getTextContent());
         }
      }
      return props;
   }

   /**
    * Writes each key and value (as text) as one entry; null values are left out.
    */
   @SuppressWarnings("rawtypes")
   public static String propertiesToXml(Map props) throws Exception {
      // A builder with default settings is enough here, since nothing is parsed.
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement(_PROPERTIES);
      doc.appendChild(root);
      for (Object obj : props.entrySet()) {
         Map.Entry e = (Map.Entry) obj;
         // Entries with a null key are skipped as well; each key and value that remains is written
         // using toString.
         if (e.getKey() == null || e.getValue() == null) {
            continue;
         }
         Element entry = doc.createElement(_ENTRY);
         entry.setAttribute(_KEY, e.getKey().toString());
         entry.setTextContent(e.getValue().toString());
         root.appendChild(entry);
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      // The indentation becomes text between entries, not inside them, so getTextContent of each
      // entry on reading back is unaffected.
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(doc), new StreamResult(writer));
      return writer.toString();
   }

   private static boolean isTag(Node node, String tag) {
      String name = node.getNodeName();
      // A tag of "entry" matches "entry" and "ns:entry" but not "myentry", because the suffix must
      // follow a colon.
      return name.equals(tag) || name.endsWith(":" + tag);
   }
}
