/*
 * Stand-in DLNA renderer for tests and trial runs; not part of the program. A MediaRenderer:1
 * device on the peer side of the test network (stubs/netns-run exports $SMS_PEER_NS, $SMS_PEER_ADDR):
 *   ip netns exec $SMS_PEER_NS java stubs/renderer/StandInRenderer.java [options]
 * Tests start it through src/test/java/com/seltetec/StandInRenderer.java.
 * Options: --name (friendlyName), --manufacturer, --model, --udn, --sink (the Sink list that
 * ConnectionManager GetProtocolInfo gives, e.g. "http-get:*:video/mpeg:*,http-get:*:audio/mpeg:*";
 * default empty), --addr (own address; default $SMS_PEER_ADDR), --port (HTTP port; default a free one).
 * It answers M-SEARCH for ssdp:all, upnp:rootdevice and MediaRenderer:1, sends NOTIFY alive at
 * start, serves /description.xml, /icon.png (48x48 PNG) and the ConnectionManager SCPD/control.
 * Commands on stdin, one a line; each is answered on stdout, ending with a line "done":
 *   alive | byebye             send NOTIFY ssdp:alive / ssdp:byebye
 *   fetch<TAB>METHOD<TAB>URL<TAB>OUTFILE<TAB>MAXBYTES[<TAB>Name: value]...
 *                              request URL from this address; body (at most MAXBYTES, -1 all)
 *                              goes to OUTFILE; answers "status N" and "header Name: value"
 *                              lines, or "error TEXT" when the request fails
 *   quit (or end of input)     send byebye and exit
 * Prints "ready" once it listens. Log lines go to stderr.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StandInRenderer {
	static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
	static final String SERVER = "Linux/1.0 UPnP/1.0 StandIn/1.0";
	static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 1900);

	static Map<String, String> opt = new HashMap<>();
	static String addr, udn, location;
	static MulticastSocket ssdp;
	static byte[] icon;

	public static void main(String[] args) throws Exception {
		System.setProperty("http.keepAlive", "false");
		for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].substring(2), args[i + 1]);
		addr = opt.getOrDefault("addr", System.getenv().getOrDefault("SMS_PEER_ADDR", "10.77.0.2"));
		String name = opt.getOrDefault("name", "Stand-in Renderer");
		udn = opt.getOrDefault("udn", "uuid:" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
		int port = Integer.parseInt(opt.getOrDefault("port", "0"));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		icon = png.toByteArray();

		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(addr), port), 8);
		http.createContext("/description.xml", ex -> reply(ex, 200, "text/xml", description(name).getBytes(StandardCharsets.UTF_8)));
		http.createContext("/icon.png", ex -> reply(ex, 200, "image/png", icon));
		http.createContext("/cm/scpd.xml", ex -> reply(ex, 200, "text/xml", SCPD.getBytes(StandardCharsets.UTF_8)));
		http.createContext("/cm/control", StandInRenderer::control);
		http.start();
		location = "http://" + addr + ":" + http.getAddress().getPort() + "/description.xml";

		NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(addr));
		ssdp = new MulticastSocket(1900);
		ssdp.setNetworkInterface(nif);
		ssdp.joinGroup(GROUP, nif);
		Thread t = new Thread(StandInRenderer::listen, "ssdp");
		t.setDaemon(true);
		t.start();
		notify("ssdp:alive");
		System.out.println("ready");
		System.out.flush();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
			if (line.equals("alive")) notify("ssdp:alive");
			else if (line.equals("byebye")) notify("ssdp:byebye");
			else if (line.startsWith("fetch\t")) fetch(line.split("\t"));
			else continue;
			System.out.println("done");
			System.out.flush();
		}
		notify("ssdp:byebye");
		http.stop(0);
		System.exit(0);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Only ConnectionManager is listed, while a real MediaRenderer:1 also has AVTransport and
	 * RenderingControl; the /cm/event URL has no context, so HttpServer answers it with 404.
	 */
	static String description(String name) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>" + RENDERER + "</deviceType>"
				+ "<friendlyName>" + esc(name) + "</friendlyName>"
				+ "<manufacturer>" + esc(opt.getOrDefault("manufacturer", "Stand-in Devices")) + "</manufacturer>"
				+ "<manufacturerURL>http://renderer.example/</manufacturerURL>"
				+ "<modelName>" + esc(opt.getOrDefault("model", "Stand-in DMR")) + "</modelName>"
				+ "<UDN>" + udn + "</UDN>"
				+ "<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height><depth>24</depth>"
				+ "<url>/icon.png</url></icon></iconList>"
				+ "<serviceList><service><serviceType>" + CM + "</serviceType>"
				+ "<serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId><SCPDURL>/cm/scpd.xml</SCPDURL>"
				+ "<controlURL>/cm/control</controlURL><eventSubURL>/cm/event</eventSubURL></service></serviceList>"
				+ "</device></root>\n";
	}

	/**
	 * Declares only GetProtocolInfo, whereas ConnectionManager:1 also requires
	 * GetCurrentConnectionIDs and GetCurrentConnectionInfo.
	 */
	static final String SCPD = "<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
			+ "<specVersion><major>1</major><minor>0</minor></specVersion><actionList><action>"
			+ "<name>GetProtocolInfo</name><argumentList>"
			+ "<argument><name>Source</name><direction>out</direction><relatedStateVariable>SourceProtocolInfo</relatedStateVariable></argument>"
			+ "<argument><name>Sink</name><direction>out</direction><relatedStateVariable>SinkProtocolInfo</relatedStateVariable></argument>"
			+ "</argumentList></action></actionList><serviceStateTable>"
			+ "<stateVariable sendEvents=\"yes\"><name>SourceProtocolInfo</name><dataType>string</dataType></stateVariable>"
			+ "<stateVariable sendEvents=\"yes\"><name>SinkProtocolInfo</name><dataType>string</dataType></stateVariable>"
			+ "</serviceStateTable></scpd>\n";

	/** ConnectionManager control: GetProtocolInfo gives the --sink list; other actions fault. */
	static void control(HttpExchange ex) throws java.io.IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String action = ex.getRequestHeaders().getFirst("SOAPACTION");
		System.err.println("stand-in: control " + action);
		String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
		// The action is found by the body text, not the SOAPACTION header, and every other action,
		// standard ones included, gets fault 401.
		if (body.contains("GetProtocolInfo")) {
			env += "<u:GetProtocolInfoResponse xmlns:u=\"" + CM + "\"><Source></Source><Sink>"
					+ esc(opt.getOrDefault("sink", "")) + "</Sink></u:GetProtocolInfoResponse></s:Body></s:Envelope>";
			reply(ex, 200, "text/xml; charset=\"utf-8\"", env.getBytes(StandardCharsets.UTF_8));
		} else {
			env += "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
					+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
					+ "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
			reply(ex, 500, "text/xml; charset=\"utf-8\"", env.getBytes(StandardCharsets.UTF_8));
		}
	}

	static void reply(HttpExchange ex, int status, String type, byte[] data) throws java.io.IOException {
		System.err.println("stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " from " + ex.getRemoteAddress());
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Server", SERVER);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : data.length);
		if (!head) ex.getResponseBody().write(data);
		ex.close();
	}

	static synchronized void send(String msg, InetSocketAddress to) {
		byte[] b = msg.getBytes(StandardCharsets.UTF_8);
		try {
			ssdp.send(new DatagramPacket(b, b.length, to));
		} catch (Exception e) {
			System.err.println("stand-in: send " + e);
		}
	}

	static void notify(String nts) {
		for (String nt : new String[] {"upnp:rootdevice", udn, RENDERER, CM}) {
			String usn = nt.equals(udn) ? udn : udn + "::" + nt;
			String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + nt + "\r\nNTS: " + nts + "\r\n"
					+ (nts.equals("ssdp:alive") ? "CACHE-CONTROL: max-age=1800\r\nLOCATION: " + location + "\r\nSERVER: " + SERVER + "\r\n" : "")
					+ "USN: " + usn + "\r\n\r\n";
			send(msg, GROUP);
		}
	}

	/** Answers M-SEARCH for ssdp:all, upnp:rootdevice and MediaRenderer:1 by unicast. */
	static void listen() {
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				ssdp.receive(p);
			} catch (Exception e) {
				return;
			}
			String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			if (!text.startsWith("M-SEARCH")) continue;
			String st = null;
			for (String l : text.split("\r\n")) {
				int c = l.indexOf(':');
				if (c > 0 && l.substring(0, c).trim().equalsIgnoreCase("ST")) st = l.substring(c + 1).trim();
			}
			if (st == null || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(RENDERER))) continue;
			// ssdp:all gets one reply, for the device type, where UPnP asks for one per root
			// device, UDN, device type and service type; an ST naming the UDN or ConnectionManager
			// gets none, although NOTIFY announces both, and replies go out at once, without a
			// delay up to MX.
			String rst = st.equals("ssdp:all") ? RENDERER : st;
			System.err.println("stand-in: M-SEARCH " + st + " from " + p.getSocketAddress());
			send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location + "\r\nSERVER: " + SERVER
					+ "\r\nST: " + rst + "\r\nUSN: " + udn + "::" + rst + "\r\nContent-Length: 0\r\n\r\n",
					new InetSocketAddress(p.getAddress(), p.getPort()));
		}
	}

	/** fetch, METHOD, URL, OUTFILE, MAXBYTES, headers... */
	static void fetch(String[] a) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(a[2]).openConnection();
			con.setRequestMethod(a[1]);
			con.setConnectTimeout(5000);
			con.setReadTimeout(30000);
			for (int i = 5; i < a.length; i++) {
				int c = a[i].indexOf(':');
				con.setRequestProperty(a[i].substring(0, c).trim(), a[i].substring(c + 1).trim());
			}
			int status = con.getResponseCode();
			System.out.println("status " + status);
			for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
				if (e.getKey() == null) continue;
				for (String v : e.getValue()) System.out.println("header " + e.getKey() + ": " + v);
			}
			long max = Long.parseLong(a[4]);
			InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
			try (OutputStream out = new FileOutputStream(a[3])) {
				if (is != null) {
					byte[] b = new byte[8192];
					long total = 0;
					for (int n; (max < 0 || total < max) && (n = is.read(b, 0, (int) (max < 0 ? b.length : Math.min(b.length, max - total)))) > 0;) {
						out.write(b, 0, n);
						total += n;
					}
					is.close();
				}
			}
			con.disconnect();
		} catch (Exception e) {
			System.out.println("error " + e);
		}
	}
}
