/*
 * Builds and handles SOAP 1.1 messages, mainly UPnP control responses and faults. Both factories
 * are created once in the static block, and a failure there surfaces as
 * ExceptionInInitializerError when the class is first used. create() yields a header-less message
 * that response and upnpFault then fill in. headers copies servlet request headers so that
 * create(MimeHeaders, InputStream) can parse an incoming request, while connection and close
 * manage outbound calls.
 */
package com.seltetec.srv.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * Collection of SOAP static factory methods.
 */
public final class Soap {
	/**
	 * Client fault code, which marks the error as caused by the request.
	 */
	private static final QName QN_CLIENT = new QName(
			"http://schemas.xmlsoap.org/soap/envelope/", "Client");

	private static final QName QN_UPNP_ERROR = new QName(
			"urn:schemas-upnp-org:control-1-0", "UPnPError");

	// ---------------------------------------------------

	private static final MessageFactory messageFactory;

	private static final SOAPConnectionFactory connectionFactory;

	static {
		try {
			messageFactory = MessageFactory.newInstance("SOAP 1.1 Protocol");
			connectionFactory = SOAPConnectionFactory.newInstance();

		} catch (SOAPException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Soap() {
	}

	/**
	 * Returns new SOAPMessage.
	 */
	public static SOAPMessage create() throws SOAPException {

		SOAPMessage msg = messageFactory.createMessage();
		// Makes the serialized message begin with an XML declaration.
		msg.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
		msg.getSOAPPart().getEnvelope()
				.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");

		// Removes the empty Header element so the envelope carries only a Body.
		msg.getSOAPHeader().detachNode();

		return msg;
	}

	/**
	 * Returns new SOAPMessage.
	 */
	public static SOAPMessage create(MimeHeaders headers, InputStream in)
			throws SOAPException, IOException {
		return messageFactory.createMessage(headers, in);
	}

	/**
	 * Returns new *Response SOAPMessage.
	 */
	public static SOAPMessage response(String urn, String action)
			throws SOAPException {
		SOAPMessage msg = create();

		// For action "Browse" this adds a u:BrowseResponse element in the given urn namespace.
		msg.getSOAPBody().addChildElement(
				new QName(urn, action + "Response", "u"));

		return msg;
	}

	/**
	 * Returns new UPnP SOAPFault message.
	 */
	public static SOAPMessage upnpFault(int code, String message)
			throws SOAPException {
		SOAPMessage msg = create();
		// The fault string is fixed; the actual code and text go in the detail entry below.
		SOAPFault flt = msg.getSOAPBody().addFault(QN_CLIENT, "UPnPError");
		Detail det = flt.addDetail();
		DetailEntry de = det.addDetailEntry(QN_UPNP_ERROR);
		de.addChildElement("errorCode").setTextContent(String.valueOf(code));
		de.addChildElement("errorDescription").setTextContent(message);

		return msg;
	}

	public static void setHeaders(SOAPMessage msg, String... values) {
		MimeHeaders mh = msg.getMimeHeaders();
		// Reads values as name and value pairs, with an odd trailing name ignored; e.g. three
		// values set one header. setHeader replaces any existing value.
		for (int i = 0; i < values.length - 1; i += 2) {
			mh.setHeader(values[i], values[i + 1]);
		}
	}

	/**
	 * Returns a new SOAPConnection.
	 */
	public static SOAPConnection connection() throws SOAPException {
		return connectionFactory.createConnection();
	}

	/**
	 * Closes the SOAPConnection silently.
	 */
	public static void close(SOAPConnection con) {
		// Any exception from close is swallowed, so callers can use this in finally blocks.
		if (con != null)
			try {
				con.close();
			} catch (Exception e) {
			}
	}

	public static String toXML(SOAPMessage msg) {
		if (msg == null)
			return null;
		// SOAPPart implements Document, so it can go straight to the DOM serializer.
		return Xml.toXML(msg.getSOAPPart());
	}

	/**
	 * Returns SOAPMessage headers.
	 */
	public static MimeHeaders headers(HttpServletRequest req) {

		MimeHeaders mh = new MimeHeaders();

		Enumeration<?> names = req.getHeaderNames();

		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// getHeader returns only the first value, so a repeated request header is copied as a
			// single value.
			mh.setHeader(name, req.getHeader(name));
		}
		return mh;
	}

}
