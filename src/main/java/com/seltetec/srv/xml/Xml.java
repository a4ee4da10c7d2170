package com.seltetec.srv.xml;

import com.seltetec.util.Streams;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Collection of XML static factory methods that use javax.xml.* factories.
 */
public final class Xml {

	private static final Logger log = LoggerFactory.getLogger(Xml.class);

	private static final String INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";

	private static final DocumentBuilderFactory namespaceBuilderFactory = DocumentBuilderFactory
			.newInstance();

	private static final DocumentBuilderFactory builderFactory;

	private static final TransformerFactory transformerFactory;

	// SAXParserFactory is not threadsafe
	private static final SAXParserFactory saxFactory;

	static {
		namespaceBuilderFactory.setValidating(false);
		namespaceBuilderFactory.setIgnoringComments(true);
		namespaceBuilderFactory.setNamespaceAware(true);

		builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setValidating(false);
		builderFactory.setIgnoringComments(true);
		builderFactory.setNamespaceAware(false);

		transformerFactory = TransformerFactory.newInstance();

		saxFactory = SAXParserFactory.newInstance();
		saxFactory.setValidating(false);
		saxFactory.setNamespaceAware(false);
		saxFactory.setXIncludeAware(false);

		// do not resolve external entities or DTDs of fetched documents
		try {
			for (DocumentBuilderFactory f : new DocumentBuilderFactory[] {
					namespaceBuilderFactory, builderFactory }) {
				f.setFeature("http://xml.org/sax/features/external-general-entities", false);
				f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			log.warn("Cannot disable external XML entities: " + e);
		}
	}

	// Prevent instantiation
	private Xml() {
	}

	public static SAXParser newParser() throws ParserConfigurationException,
			SAXException {
		// A new parser per call, because SAXParser instances are not safe to share across threads.
		return saxFactory.newSAXParser();
	}

	/**
	 * Returns a new {@link DocumentBuilder} using the factory for default or
	 * namespace aware documents.
	 */
	public static DocumentBuilder newBuilder(boolean namespaceAware)
			throws ParserConfigurationException {
		// DocumentBuilder is not thread-safe, so a new one is made per call from the shared,
		// preconfigured factories.
		return namespaceAware ? namespaceBuilderFactory.newDocumentBuilder()
				: builderFactory.newDocumentBuilder();
	}

	/**
	 * Returns a new {@link Document} using the currently configured parameters
	 * of namespace aware {@link DocumentBuilderFactory}.
	 */
	public static Document newDocument() throws ParserConfigurationException {
		// Always namespace-aware, whatever the builders used for parsing.
		return namespaceBuilderFactory.newDocumentBuilder().newDocument();
	}

	/**
	 * Returns document parsed from http connection url.
	 * 
	 * @param url
	 *            the connection url
	 * @param isNamespaceAware
	 *            true for a namespace aware document
	 * @return the parsed document
	 * 
	 * @throws ParserConfigurationException
	 *             Parser factory error
	 * @throws SAXException
	 *             Parse error
	 * @throws IOException
	 */
	public static Document build(URL url, boolean isNamespaceAware)
			throws Exception {

		URLConnection con = url.openConnection();

		con.setAllowUserInteraction(false);
		con.setUseCaches(false);
		// allow 2 sec timeout
		con.setConnectTimeout(2 * 1000);
		// A read that stalls for 2 seconds throws SocketTimeoutException.
		con.setReadTimeout(2 * 1000);

		// If getInputStream throws, nothing is open yet, so the try starts after it. The finally
		// closes the stream even when parsing fails.
		InputStream is = Streams.wrapBuffered(con.getInputStream());

		try {
			return newBuilder(isNamespaceAware).parse(is);
		} finally {
			Streams.close(is);
		}
	}

	/**
	 * Converts {@link Document} to xml string. Unlike other methods it
	 * returns the error text and does not throw.
	 * 
	 * @param doc
	 *            the document to convert
	 * @return {@link String} containing xml or null if doc==null
	 */
	public static String toXML(Document doc) {
		if (doc == null)
			return null;

		try {

			// new transformer per call
			Transformer tr = transformerFactory.newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets the indent width for Xalan-based transformers, including the JDK default. With
			// 2, each nested level indents two spaces.
			tr.setOutputProperty(INDENT_AMOUNT, "2");
			tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			StreamResult result = new StreamResult(new StringWriter());
			tr.transform(new DOMSource(doc), result);
			return result.getWriter().toString();

		} catch (Exception e) {// TransformerException
			// Errors come back as text starting with "#error# ", not as an exception, so callers
			// must check the prefix.
			return "#error# " + e.toString();
		}

	}

	/**
	 * Writes key value map for TAG nodes.
	 * 
	 * @param node
	 *            the ROOT element
	 */
	public static Map<String, String> getChildren(Node node) {
		return getChildren(node, new HashMap<String, String>());
	}
	
	/**
	 * Writes key value map for TAG nodes.
	 * 
	 * @param node
	 *            the ROOT element
	 * @param map
	 *            the implementation of Map
	 */
	public static Map<String, String> getChildren(Node node,
			Map<String, String> map) {
		// The passed map is cleared first, so anything it held is lost.
		map.clear();

		NodeList nlist = node.getChildNodes();
		if (nlist == null || nlist.getLength() == 0)
			return map;

		for (int i = 0; i < nlist.getLength(); i++) {
			Node child = nlist.item(i);
			if (child instanceof Element) {
				// Only direct element children count, and a repeated name keeps the last text.
				// Example: <a><b> x </b><c/></a> gives {b=x, c=""}.
				map.put(child.getNodeName(), child.getTextContent().trim());
			}
		}

		return map;
	}

	public static Node getElementByTagName(Element parent, String childTagName) {
		// Searches all descendants in document order, not only direct children; the first match
		// wins.
		NodeList nlist = parent.getElementsByTagName(childTagName);

		return nlist.getLength() > 0 ? nlist.item(0) : null;
	}

	public static String getChildTagText(Element parent, String childTagName) {
		// Null when no descendant matches; the text is trimmed.
		NodeList nlist = parent.getElementsByTagName(childTagName);
		return nlist.getLength() > 0 ? nlist.item(0).getTextContent().trim()
				: null;
	}

	public static String getChildTagText(Document doc, String childTagName) {
		NodeList nlist = doc.getElementsByTagName(childTagName);
		return nlist.getLength() > 0 ? nlist.item(0).getTextContent().trim()
				: null;
	}

	public static Integer getChildTagInt(Element parent, String childTagName) {
		NodeList nlist = parent.getElementsByTagName(childTagName);
		// Null when absent; non-numeric text throws NumberFormatException.
		return nlist.getLength() > 0 ? Integer.parseInt(nlist.item(0)
				.getTextContent().trim()) : null;
	}

}
