/*
 * Answers the UPnP control traffic for the media server. GET looks the path up in SERVICES and
 * streams the matching SCPD file from the classpath. POST parses a SOAP envelope, dispatches on
 * the namespace and local name of the first body element, and writes either the action's response
 * or a UPnP fault. Browse is the one action that does real work: it resolves the object id through
 * the MediaBrowser, registers the caller as a renderer, pages the children and writes them as
 * DIDL-Lite, with res elements that depend on that renderer.
 */
package com.seltetec.srv.service;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.browse.BrowseRequest;
import com.seltetec.srv.browse.MediaBrowser;
import com.seltetec.srv.dlna.DlnaResolver;
import com.seltetec.srv.dlna.DlnaResult;
import com.seltetec.srv.dlna.MimeType;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.renderer.Renderer;
import com.seltetec.srv.upnp.Upnp;
import com.seltetec.srv.util.Debug;
import com.seltetec.srv.util.Time;
import com.seltetec.srv.xml.Soap;
import com.seltetec.srv.xml.Xml;
import com.seltetec.util.Streams;
import com.seltetec.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The UPnP services under /upnp/: GET /upnp/cds/scpd.xml, /upnp/cms/scpd.xml and
 * /upnp/mrr/scpd.xml give the service descriptions of ContentDirectory, ConnectionManager and
 * X_MS_MediaReceiverRegistrar; a SOAP POST to their control URLs runs an action, which the
 * body's action element names with its service type.
 */
public class UpnpServlet extends BaseServlet {

	private static final long serialVersionUID = -4311565412186012718L;

	private static final String SCPD = "/scpd.xml";
	/**
	 * Pairs of service path and resource name, the name resolved relative to this class's package;
	 * doGet compares svc[0] + SCPD with the path info, so /cds/scpd.xml serves scpd/cds.xml.
	 */
	private static final String[][] SERVICES = {
		{"/cds", "scpd/cds.xml"},
		{"/cms", "scpd/cms.xml"},
		{"/mrr", "scpd/mrr.xml"},
	};

	/**
	 * Namespace declarations made with setAttributeNS must use the xmlns namespace, or DOM rejects
	 * them with a namespace error.
	 */
	private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";
	private static final String NS_DIDL = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
	private static final String NS_DC = "http://purl.org/dc/elements/1.1/";
	private static final String NS_UPNP = "urn:schemas-upnp-org:metadata-1-0/upnp/";
	private static final String NS_DLNA = "urn:schemas-dlna-org:metadata-1-0/";

	/**
	 * Browse accepts only these two BrowseFlag values; any other value is error 402.
	 */
	private static final String BROWSE_METADATA = "BrowseMetadata";
	private static final String BROWSE_CHILDREN = "BrowseDirectChildren";
	/**
	 * The upnp:class written when an entry has no class of its own.
	 */
	private static final String ITEM = "object.item";

	private final Logger log = LoggerFactory.getLogger(UpnpServlet.class);

	/**
	 * An action that ends in a UPnP error.
	 */
	private static final class UpnpError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		UpnpError(final int code, final String message) {
			super(message);
			this.code = code;
		}
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		if (Cfg.DEBUG_HTTP.get()) {
			Debug.debugHeaders(log, req);
		}
		final String path = req.getPathInfo();
		for (final String[] svc : SERVICES) {
			if ((svc[0] + SCPD).equals(path)) {
				final InputStream is = UpnpServlet.class.getResourceAsStream(svc[1]);
				// A service whose resource is missing leaves the loop and falls through to the 404
				// below.
				if (is == null) {
					break;
				}
				try {
					prepareXmlResponse(res);
					Streams.copy(is, res.getOutputStream(), false);
				} finally {
					Streams.close(is);
				}
				// Returning here means the 404 after the loop is sent only when nothing matched.
				return;
			}
		}
		error(res, HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		if (Cfg.DEBUG_HTTP.get()) {
			Debug.debugHeaders(log, req);
		}
		SOAPMessage answer;
		try {
			// Rebuilds the SOAP message from the request's headers and body; a SOAPException from
			// here or from writing the answer ends in the 400 of the outer catch.
			final SOAPMessage msg = Soap.create(Soap.headers(req), req.getInputStream());
			if (Cfg.DEBUG_SOAP.get()) {
				log.debug("SOAP request from {}:\n{}", req.getRemoteAddr(), Soap.toXML(msg));
			}
			try {
				// firstElement skips text nodes, and a body without any element gives null, which
				// action turns into error 401.
				answer = action(req, firstElement(msg.getSOAPBody()));
			} catch (UpnpError e) {
				log.debug("UPnP error {}: {}", e.code, e.getMessage());
				answer = Soap.upnpFault(e.code, e.getMessage());
			} catch (Exception e) {
				log.error("Action failed", e);
				// Any other failure becomes the generic 501 Action Failed fault, and its stack
				// trace is logged.
				answer = Soap.upnpFault(501, "Action Failed");
			}
			if (Cfg.DEBUG_SOAP.get()) {
				log.debug("SOAP response to {}:\n{}", req.getRemoteAddr(), Soap.toXML(answer));
			}
			prepareXmlResponse(res);
			// The EXT header is sent empty, as UPnP asks of control responses.
			res.setHeader("EXT", "");
			if (answer.getSOAPBody().hasFault()) {
				// UPnP carries faults with HTTP 500, so this replaces the 200 that
				// prepareXmlResponse set just above.
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			// The body goes out last, because writing it can commit the response and freeze the
			// status and headers.
			answer.writeTo(res.getOutputStream());
		} catch (SOAPException e) {
			log.debug("Bad SOAP request: {}", e.toString());
			error(res, HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Returns the first child that is an Element, skipping text and comment nodes, or null when
	 * there is none.
	 */
	private static Element firstElement(final Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Runs the action the element names: its namespace is the service type, its local name the
	 * action and its children the arguments.
	 */
	private SOAPMessage action(final HttpServletRequest req, final Element action) throws Exception {
		if (action == null) {
			throw new UpnpError(401, "Invalid Action");
		}
		final String urn = action.getNamespaceURI();
		final String name = action.getLocalName();
		final Map<String, String> args = Xml.getChildren(action);
		log.debug("Action {}#{} from {}", urn, name, req.getRemoteAddr());

		// Actions are matched only within their own service type, so a known action name sent
		// under another service type reaches the 401 at the end.
		if (Upnp.UPNP_CONTENT_DIRECTORY_1.equals(urn)) {
			if ("Browse".equals(name)) {
				return browse(req, urn, name, args);
			} else if ("GetSearchCapabilities".equals(name)) {
				// Both capabilities are empty, which tells clients the server offers no search and
				// no sort criteria.
				return response(urn, name, "SearchCaps", "");
			} else if ("GetSortCapabilities".equals(name)) {
				return response(urn, name, "SortCaps", "");
			} else if ("GetSystemUpdateID".equals(name)) {
				// The same counter fills the UpdateID of every Browse response.
				return response(urn, name, "Id", Cfg.SYSTEM_UPDATE_ID.toString());
			}
		} else if (Upnp.UPNP_CONNECTION_MANAGER_1.equals(urn)) {
			if ("GetProtocolInfo".equals(name)) {
				// The server only sources content, so the Sink list is empty.
				return response(urn, name, "Source", getSourceProtocols(), "Sink", "");
			} else if ("GetCurrentConnectionIDs".equals(name)) {
				return response(urn, name, "ConnectionIDs", "0");
			} else if ("GetCurrentConnectionInfo".equals(name)) {
				// The server keeps no connections but the default one, 0.
				if (!"0".equals(args.get("ConnectionID"))) {
					throw new UpnpError(706, "Invalid connection reference");
				}
				return response(urn, name, "RcsID", "-1", "AVTransportID", "-1", "ProtocolInfo", "",
						"PeerConnectionManager", "", "PeerConnectionID", "-1", "Direction", "Output", "Status", "OK");
			}
		} else if (Upnp.UPNP_MS_RECEIVER_REGISTRATOR_1.equals(urn)) {
			if ("IsAuthorized".equals(name) || "IsValidated".equals(name)) {
				// Both checks always answer 1, for any receiver.
				return response(urn, name, "Result", "1");
			} else if ("RegisterDevice".equals(name)) {
				return response(urn, name, "RegistrationRespMsg", "");
			}
		}
		// Reached for any unknown service type or action name.
		throw new UpnpError(401, "Invalid Action");
	}

	/**
	 * The *Response message with the out arguments given as name, value pairs.
	 */
	private static SOAPMessage response(final String urn, final String action, final String... values) throws SOAPException {
		// Soap.response builds an envelope whose first body element is the action's response
		// element; the out arguments are appended to it in the order given.
		final SOAPMessage msg = Soap.response(urn, action);
		final SOAPElement resp = (SOAPElement) firstElement(msg.getSOAPBody());
		// The loop stops at values.length - 1, so four values give two argument elements, and a
		// trailing name without a value adds nothing.
		for (int i = 0; i < values.length - 1; i += 2) {
			resp.addChildElement(values[i]).setTextContent(values[i + 1]);
		}
		return msg;
	}

	/**
	 * Every mime type the server sends, one protocolInfo entry each.
	 */
	private static String getSourceProtocols() {
		final List<String> list = new ArrayList<String>();
		for (final MimeType mt : MimeType.values()) {
			// A MimeType of "video/mp4" would give http-get:*:video/mp4:*; the entries follow enum
			// order, joined by commas.
			list.add("http-get:*:" + mt.getMimeType() + ":*");
		}
		return Strings.join(list, ",");
	}

	private SOAPMessage browse(final HttpServletRequest req, final String urn, final String action, final Map<String, String> args)
			throws Exception {
		// Missing arguments come back null; parseCount turns missing counts into 0.
		final String id = args.get("ObjectID");
		final String flag = args.get("BrowseFlag");
		final int start = parseCount(args.get("StartingIndex"));
		final int count = parseCount(args.get("RequestedCount"));
		// An empty id is answered like an unknown one, with 701.
		if (id == null || id.length() == 0) {
			throw new UpnpError(701, "No such object");
		}
		if (!BROWSE_METADATA.equals(flag) && !BROWSE_CHILDREN.equals(flag)) {
			throw new UpnpError(402, "Invalid Args");
		}

		final MediaBrowser browser = srv().getBrowser();
		final Oid oid = new Oid(id);
		// The FileData found can carry an Oid different from the one asked for; the metadata
		// branch below depends on this.
		FileData fd = browser.getFileData(oid);
		if (fd == null) {
			throw new UpnpError(701, "No such object");
		}
		// The asker becomes a known renderer, as with the description, so its records decide the
		// res elements.
		final Renderer rdr = srv().getRenderer(req.getRemoteAddr(), null, getHeaders(req));
		final BrowseRequest breq = new BrowseRequest(rdr);

		final List<FileData> page;
		final int total;
		if (BROWSE_METADATA.equals(flag)) {
			// An entry that stands for a choice of tracks answers with the file's data: it keeps
			// the asked id, so its res plays that choice.
			if (!oid.equals(fd.getOid())) {
				// The clone takes the asked id, so the object the browser returned keeps its own
				// Oid.
				fd = fd.clone();
				fd.setOid(oid);
			}
			page = Collections.singletonList(fd);
			total = 1;
		} else {
			// The whole child list is built and then paged, so TotalMatches is always its full
			// size.
			final List<FileData> all = browser.list(breq, fd);
			total = all.size();
			// A start past the end is clamped, giving an empty page instead of an exception: 10
			// children with StartingIndex 15 give from 10 and to 10.
			final int from = Math.min(start, total);
			// RequestedCount 0 means all that remain. The long sum keeps a huge count from
			// overflowing: start 5 with count Integer.MAX_VALUE on 10 children gives 5 to 10.
			final int to = count == 0 ? total : (int) Math.min((long) from + count, total);
			page = all.subList(from, to);
		}

		final String didl = toDidl(req, breq, page);
		// NumberReturned is the size of the page actually sent, which can be less than
		// RequestedCount.
		return response(urn, action, "Result", didl, "NumberReturned", Integer.toString(page.size()),
				"TotalMatches", Integer.toString(total), "UpdateID", Cfg.SYSTEM_UPDATE_ID.toString());
	}

	/**
	 * An unsigned count; empty means 0.
	 */
	private static int parseCount(final String value) throws UpnpError {
		// The value is trimmed first, so " 20 " gives 20, while "-1" or "abc" is error 402.
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		try {
			final int n = Integer.parseInt(value.trim());
			if (n < 0) {
				throw new UpnpError(402, "Invalid Args");
			}
			return n;
		} catch (NumberFormatException e) {
			throw new UpnpError(402, "Invalid Args");
		}
	}

	private String toDidl(final HttpServletRequest req, final BrowseRequest breq, final List<FileData> list) throws Exception {
		final Document doc = Xml.newDocument();
		// DIDL-Lite becomes the default namespace, and the dc, upnp and dlna prefixes are declared
		// on the root so the prefixed child elements serialise against those declarations.
		final Element root = doc.createElementNS(NS_DIDL, "DIDL-Lite");
		root.setAttributeNS(NS_XMLNS, "xmlns", NS_DIDL);
		root.setAttributeNS(NS_XMLNS, "xmlns:dc", NS_DC);
		root.setAttributeNS(NS_XMLNS, "xmlns:upnp", NS_UPNP);
		root.setAttributeNS(NS_XMLNS, "xmlns:dlna", NS_DLNA);
		doc.appendChild(root);

		// The res URLs use the local address and port the request came in on, so the renderer
		// fetches files over the interface it used to reach the server; the object id is appended
		// after the slash.
		final String base = "http://" + req.getLocalAddr() + ":" + req.getLocalPort() + Cfg.FILE_SERVLET + "/";
		for (final FileData fd : list) {
			root.appendChild(toDidl(doc, base, breq, fd));
		}

		final String xml = Xml.toXML(doc);
		// A result that starts with "#error# " is treated as a failed serialisation and thrown as
		// an IOException.
		if (xml.startsWith("#error# ")) {
			throw new IOException(xml);
		}
		return xml;
	}

	/**
	 * A container or an item. A file's res is what the asking renderer gets: the file as it is
	 * (with its size) or transcoded; a file the renderer can take neither way has no res. An entry
	 * with a thumbnail gets its album art URI, and an item also a res for it.
	 */
	private Element toDidl(final Document doc, final String base, final BrowseRequest breq, final FileData fd) throws Exception {
		final boolean container = fd.isDirectory();
		final Element e = doc.createElementNS(NS_DIDL, container ? "container" : "item");
		e.setAttribute("id", fd.getOid().id);
		// An entry with no parent gets the id of Oid.ROOT_PARENT as its parentID.
		e.setAttribute("parentID", fd.getParent() != null ? fd.getParent().id : Oid.ROOT_PARENT.id);
		// A value of 1 marks the entry as one that clients may not change.
		e.setAttribute("restricted", "1");
		if (container && Cfg.SHOW_CHILD_COUNT.get()) {
			// Counted only when SHOW_CHILD_COUNT is on, because the count is asked of the browser
			// for every container listed.
			e.setAttribute("childCount", Integer.toString(srv().getBrowser().getChildCount(fd)));
		}
		text(doc, e, NS_DC, "dc:title", fd.getTitle());
		text(doc, e, NS_UPNP, "upnp:class", fd.getUpnpClass() != null ? fd.getUpnpClass().toString() : ITEM);

		final String url = base + fd.getOid().id;
		// The thumbnail URL is the entry's URL followed by /t.
		final String thumb = url + "/t";
		if (fd.isMakeThumb()) {
			final Element art = text(doc, e, NS_UPNP, "upnp:albumArtURI", thumb);
			// JPEG_TN is the DLNA profile for JPEG thumbnails.
			art.setAttributeNS(NS_DLNA, "dlna:profileID", "JPEG_TN");
		}
		// Containers end here and get no res elements.
		if (container) {
			return e;
		}

		// A listed choice of tracks is matched as it is fetched, with its tracks set.
		final FileData play = fd.getOid().getType() == Oid.Type.PREFIXED ? srv().getBrowser().getFileData(fd.getOid()) : fd;
		// When there is no match, or the browser no longer resolves a prefixed id, the item gets
		// no media res.
		final DlnaResult dr = play != null ? DlnaResolver.match(play, breq.rdr) : null;
		if (dr != null) {
			final Element r = text(doc, e, NS_DIDL, "res", url);
			r.setAttribute("protocolInfo", dr.record.toString(true));
			// The size is written only for an untranscoded file, because only then is the sent
			// stream the file whose size fd holds.
			if (!dr.transcode && fd.getSize() > 0) {
				r.setAttribute("size", Long.toString(fd.getSize()));
			}
			// Durations are kept in microseconds.
			final String duration = fd.getDuration() > 0 ? Time.getDuration(fd.getDuration() / 1000, true) : null;
			if (duration != null) {
				r.setAttribute("duration", duration);
			}
			// A transcode with its own target resolution reports that; otherwise the source
			// resolution is used.
			final Res res = dr.transcode && dr.res != null ? dr.res : fd.getResolution();
			if (res != null) {
				r.setAttribute("resolution", res.width + "x" + res.height);
			}
			// DIDL-Lite gives the bit rate in bytes per second.
			if (!dr.transcode && fd.getBitRate() > 0) {
				// The value is divided by 8 to turn bits into bytes, so 1,411,200 bits per second
				// gives 176400.
				r.setAttribute("bitrate", Integer.toString(fd.getBitRate() / 8));
			}
		}
		// An item with a thumbnail gets a second res for it, placed after the media res.
		if (fd.isMakeThumb()) {
			final Element r = text(doc, e, NS_DIDL, "res", thumb);
			r.setAttribute("protocolInfo", DlnaResult.THUMB_RESULT.record.toString(true));
			if (fd.getThumbRes() != null) {
				r.setAttribute("resolution", fd.getThumbRes().width + "x" + fd.getThumbRes().height);
			}
		}
		return e;
	}

	private static Element text(final Document doc, final Element parent, final String ns, final String name, final String value) {
		final Element e = doc.createElementNS(ns, name);
		// A null value gives an empty element rather than leaving the element out.
		e.setTextContent(value != null ? value : "");
		parent.appendChild(e);
		return e;
	}

	@Override
	protected Logger getLog() {
		return log;
	}

}
