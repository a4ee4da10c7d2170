/*
 * Starts the one shared Server instance and checks it from outside: its SSDP replies to multicast
 * M-SEARCH on the interface at ADDR, its device description and icons over HTTP, its discovery and
 * removal of a StandInRenderer, and how it moves up when the HTTP port is taken. A static listener
 * appends every ServerEvent to a single list. Tests read that list from its end, or clear it and
 * then poll it. Each test calls setActive(true) itself and stop() deactivates the server
 * afterwards, so no test relies on another leaving the server running. The HTTP port is always
 * read back from getActiveHttpPort, since it may differ from the configured one.
 */
package com.seltetec.srv;

import static org.junit.jupiter.api.Assertions.*;

import com.seltetec.StandInRenderer;
import com.seltetec.srv.event.EventType;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.srv.renderer.Renderer;
import com.seltetec.srv.upnp.Upnp;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Server start, SSDP, description and renderer discovery; runs under stubs/run-tests. */
class ServerTest {
	static final String ADDR = System.getenv().getOrDefault("SMS_ADDR", "10.77.0.1");
	static final Server srv = Server.get();
	/**
	 * Copy-on-write, so await can iterate while listener calls keep adding events without a
	 * ConcurrentModificationException.
	 */
	static final List<ServerEvent> events = new CopyOnWriteArrayList<>();
	static {
		// Registered once in a static block because srv is a singleton; adding it per test would
		// record every event more than once.
		srv.addServerListener(events::add);
	}

	@AfterEach
	void stop() {
		// Runs even after a failed test, so the next setActive(true) really starts the server and
		// fires a fresh SERVER_START.
		srv.setActive(false);
	}

	@Test
	void startAnswersSearchAndServesDescription() throws Exception {
		srv.setActive(true);
		assertTrue(srv.isActive());
		// The list keeps events from earlier tests, so only the last one can belong to this start.
		assertEquals(EventType.SERVER_START, events.get(events.size() - 1).type);
		int port = srv.getActiveHttpPort();
		String usn = srv.getUSN(), base = "http://" + ADDR + ":" + port;

		try (MulticastSocket s = new MulticastSocket()) {
			// Sends from the interface that owns ADDR so the search goes out on the network the
			// server listens on.
			s.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(ADDR)));
			// Answers wait up to MX (1 s) each, one after another, behind the server's own start traffic.
			s.setSoTimeout(3500);
			// A search by device type and a search by the bare UDN must each get exactly one
			// reply; its USN is usn::st for a type but just usn when the search target is the UDN
			// itself.
			for (String st : new String[] {Upnp.UPNP_MEDIA_SERVER_1, usn}) {
				List<Map<String, String>> r = search(s, st, port);
				assertEquals(1, r.size());
				assertEquals(base + "/description.xml", r.get(0).get("LOCATION"));
				assertEquals(st, r.get(0).get("ST"));
				assertEquals(st.equals(usn) ? usn : usn + "::" + st, r.get(0).get("USN"));
			}
			// The server is not a renderer, so it must stay silent for that type.
			assertEquals(0, search(s, Upnp.UPNP_MEDIA_RENDERER_1, port).size());
			List<String> all = new ArrayList<>();
			// ssdp:all gets one reply per advertised target; comparing as sets ignores reply
			// order, and any duplicate reply collapses into one entry.
			for (Map<String, String> m : search(s, Upnp.SSDP_ALL, port)) all.add(m.get("ST"));
			assertEquals(Set.of(Upnp.UPNP_ROOTDEVICE, usn, Upnp.UPNP_MEDIA_SERVER_1, Upnp.UPNP_CONTENT_DIRECTORY_1,
					Upnp.UPNP_CONNECTION_MANAGER_1, Upnp.UPNP_MS_RECEIVER_REGISTRATOR_1), Set.copyOf(all));
		}

		HttpURLConnection con = (HttpURLConnection) new URL(base + "/description.xml").openConnection();
		// Only the start is checked because a charset parameter may follow the type.
		assertTrue(con.getContentType().startsWith("text/xml"));
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream()).getDocumentElement();
		assertEquals(Upnp.UPNP_MEDIA_SERVER_1, text(root, "deviceType"));
		assertEquals(usn, text(root, "UDN"));
		assertEquals(Cfg.msg.fullName(), text(root, "friendlyName"));
		assertEquals(base + "/", text(root, "presentationURL"));
		NodeList services = root.getElementsByTagName("service");
		Set<String> types = new java.util.HashSet<>();
		for (int i = 0; i < services.getLength(); i++) {
			Element e = (Element) services.item(i);
			types.add(text(e, "serviceType"));
			for (String u : new String[] {"SCPDURL", "controlURL", "eventSubURL"}) assertTrue(text(e, u).startsWith("/upnp/"));
		}
		assertEquals(Set.of(Upnp.UPNP_CONTENT_DIRECTORY_1, Upnp.UPNP_CONNECTION_MANAGER_1, Upnp.UPNP_MS_RECEIVER_REGISTRATOR_1), types);
		NodeList icons = root.getElementsByTagName("icon");
		// Every icon listed must be fetchable with the exact Content-Type named in its mimetype
		// and a non-empty body.
		assertEquals(16, icons.getLength());
		for (int i = 0; i < icons.getLength(); i++) {
			Element e = (Element) icons.item(i);
			HttpURLConnection ic = (HttpURLConnection) new URL(base + text(e, "url")).openConnection();
			assertEquals(text(e, "mimetype"), ic.getContentType());
			assertTrue(ic.getInputStream().readAllBytes().length > 0);
		}
		// A path under /rc/ico that the description does not list must give 404.
		assertEquals(404, ((HttpURLConnection) new URL(base + "/rc/ico/1.png").openConnection()).getResponseCode());
	}

	@Test
	void standInRendererIsFoundLoadedAndRemovedOnByebye() throws Exception {
		String ip = StandInRenderer.ADDRESS;
		// The stub runs before the server starts, so the M-SEARCH the server sends at start finds
		// it.
		try (StandInRenderer stub = StandInRenderer.start("--name", "Stand-in TV", "--model", "DMR-7")) {
			srv.setActive(true);
			// found by the server's M-SEARCH at start; the UDN is the description's once loaded
			for (int i = 0; i < 100 && !String.valueOf(srv.getRenderer(ip) == null ? null : srv.getRenderer(ip).getUDN()).startsWith("uuid:"); i++) {
				Thread.sleep(100);
			}
			Renderer r = srv.getRenderer(ip);
			assertEquals("Stand-in TV", r.getFriendlyName());
			assertEquals("Stand-in Devices", r.getManufacturer());
			assertEquals("DMR-7", r.getModelName());
			assertEquals(1, r.getIcons().size());
			assertNotNull(r.findIcon("image/png", 48, 48).getData());

			// Cleared so that await finds only events caused by the byebye and the alive that
			// follow.
			events.clear();
			stub.byebye();
			assertSame(r, await(EventType.RENDERER_REMOVED).getSource());
			assertNull(srv.getRenderer(ip));

			stub.alive(); // found again by its NOTIFY
			assertEquals("Stand-in TV", ((Renderer) await(EventType.RENDERER_LOADED).getSource()).getFriendlyName());
		}
	}

	@Test
	void busyPortMovesUpThreeTimesThenFails() throws Exception {
		// The block of five free ports lets this test occupy port to port + 3 itself.
		int saved = Cfg.HTTP_PORT.get(), port = freePorts();
		Cfg.HTTP_PORT.set(port);
		try (ServerSocket busy = new ServerSocket(port)) {
			srv.setActive(true);
			// With only the configured port busy, the server binds port + 1 and writes that port
			// back into Cfg.HTTP_PORT.
			assertEquals(port + 1, srv.getActiveHttpPort());
			assertEquals(port + 1, Cfg.HTTP_PORT.get());
			srv.setActive(false);

			Cfg.HTTP_PORT.set(port);
			// Now port through port + 3 are all held, so every attempt fails; the server stays
			// inactive, HTTP_PORT is left at the last port tried, and the last event is
			// SERVER_ERROR carrying the BindException.
			try (ServerSocket b1 = new ServerSocket(port + 1); ServerSocket b2 = new ServerSocket(port + 2);
					ServerSocket b3 = new ServerSocket(port + 3)) {
				srv.setActive(true);
				assertFalse(srv.isActive());
				ServerEvent e = events.get(events.size() - 1);
				assertEquals(EventType.SERVER_ERROR, e.type);
				assertTrue(e.getSource() instanceof BindException);
				assertEquals(port + 3, Cfg.HTTP_PORT.get());
			}
		} finally {
			// Restores the configured port, since the setting outlives this test.
			Cfg.HTTP_PORT.set(saved);
		}
	}

	/** Replies of this server only: other test runs may share the namespace. */
	private static List<Map<String, String>> search(MulticastSocket s, String st, int port) throws Exception {
		// MX 1 lets each responder delay its reply by up to one second, which the 3500 ms socket
		// timeout covers.
		byte[] b = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n").getBytes();
		s.send(new DatagramPacket(b, b.length, new InetSocketAddress("239.255.255.250", 1900)));
		List<Map<String, String>> replies = new ArrayList<>();
		// A datagram longer than 2048 bytes is cut to the buffer size by receive.
		byte[] buf = new byte[2048];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				Map<String, String> m = new HashMap<>();
				// Each header is split at its first colon and its name upper-cased, so lookups
				// ignore case; a line with no colon, such as the status line, is skipped.
				for (String l : new String(buf, 0, p.getLength()).split("\r\n")) {
					int c = l.indexOf(':');
					if (c > 0) m.put(l.substring(0, c).toUpperCase(), l.substring(c + 1).trim());
				}
				// Keeps only replies whose LOCATION carries this server's port, which leaves out
				// other servers on the same multicast group.
				if (m.getOrDefault("LOCATION", "").contains(":" + port + "/")) replies.add(m);
			}
		} catch (SocketTimeoutException e) {
			// The timeout is the normal end of collection, not an error.
			return replies;
		}
	}

	/** A port free together with the four above it. */
	private static int freePorts() throws Exception {
		// Starts at a random port from 20000 to 39999 and steps by 5 so blocks never overlap; the
		// loop ends only when all five ports bind, and the sockets are closed again on return.
		for (int p = 20000 + (int) (Math.random() * 20000);; p += 5) {
			try (ServerSocket a = new ServerSocket(p); ServerSocket b = new ServerSocket(p + 1); ServerSocket c = new ServerSocket(p + 2);
					ServerSocket d = new ServerSocket(p + 3); ServerSocket e = new ServerSocket(p + 4)) {
				return p;
			} catch (BindException e) {
				// try the next block
			}
		}
	}

	private static ServerEvent await(EventType type) throws InterruptedException {
		// Waits up to 150 × 100 ms = 15 s and returns the oldest matching event in the list.
		for (int i = 0; i < 150; i++) {
			for (ServerEvent e : events) if (e.type == type) return e;
			Thread.sleep(100);
		}
		// fail always throws; its generic return type only lets it stand as the return value.
		return fail("no " + type);
	}

	private static String text(Element e, String tag) {
		// Takes the first descendant with that tag; if there is none, item(0) is null and this
		// throws.
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
