/*
 * Runs the real server over a temporary media tree and drives its UPnP services over HTTP the way
 * a control point does. soap builds and posts a SOAP action, and browse turns a ContentDirectory
 * Browse reply into a Page of DIDL-Lite entries. The tests then check titles, ids, counts, res
 * URLs and faults. start makes the tree and the Cfg settings once, before the server is activated,
 * and every test shares that server and configuration, so a test that changes a setting restores
 * it. Media files are made with ffmpeg, which must be at /usr/bin/ffmpeg.
 */
package com.seltetec.srv.service;

import static org.junit.jupiter.api.Assertions.*;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.upnp.Upnp;
import com.seltetec.util.Digester;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Browse and the other SOAP services at /upnp/, as a control point uses them; runs under stubs/run-tests. */
class UpnpServletTest {
	/**
	 * The address in the server's URLs; res URLs are compared with it in full, so it must match
	 * what the server reports.
	 */
	static final String ADDR = System.getenv().getOrDefault("SMS_ADDR", "10.77.0.1");
	/**
	 * One Server for the whole class: start activates it and stop deactivates it, and
	 * getActiveHttpPort is read only while it is active.
	 */
	static final Server srv = Server.get();

	/**
	 * JUnit makes this directory once for the class, before start runs, and removes it afterwards.
	 */
	@TempDir
	static File dir;
	/**
	 * m1 and m2 are the two music roots; the digest of m1's path is the object id of its
	 * container.
	 */
	static File m1, m2;

	/** A SOAP reply: HTTP status and body. */
	record Reply(int status, Document doc) {
		/**
		 * Takes the first element of that tag anywhere in the reply, so it reads both action
		 * outputs and the errorCode of a fault; it gives null when the tag is absent.
		 */
		String get(String tag) {
			Node n = doc.getElementsByTagName(tag).item(0);
			return n == null ? null : n.getTextContent();
		}
	}

	/** Browse's entries (container/item elements of the DIDL-Lite result) and counts. */
	record Page(List<Element> entries, int returned, int total) {
		List<String> titles() {
			List<String> t = new ArrayList<>();
			for (Element e : entries) t.add(text(e, "dc:title"));
			return t;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// m1 gets a subfolder, a 2 s MP3, a copy named B.mp3, a hidden copy and a one-byte file
		// without extension; m2 holds one more copy; v holds an MPEG with one video and two audio
		// streams plus a subtitle.
		m1 = new File(dir, "m1");
		m2 = new File(dir, "m2");
		File v = new File(dir, "v");
		// mkdirs also makes m1; the && chain stops at the first failure, and that fails the
		// assertion.
		assertTrue(new File(m1, "sub").mkdirs() && m2.mkdir() && v.mkdir());
		ffmpeg(new File(m1, "a.mp3"), "-f", "lavfi", "-i", "sine=d=2");
		for (File f : new File[] {new File(m1, "B.mp3"), new File(m1, ".hidden.mp3"), new File(m2, "c.mp3")})
			Files.copy(new File(m1, "a.mp3").toPath(), f.toPath());
		// Neither this file nor .hidden.mp3 appears in the listings the tests expect.
		Files.write(new File(m1, "noext").toPath(), new byte[1]);
		// Three inputs mapped to one video and two audio streams, so the file has two audio tracks
		// to choose from.
		ffmpeg(new File(v, "two.mpg"), "-f", "lavfi", "-i", "testsrc=d=1:s=320x240:r=25", "-f", "lavfi", "-i", "sine=d=1",
				"-f", "lavfi", "-i", "sine=f=880:d=1", "-map", "0", "-map", "1", "-map", "2", "-c:v", "mpeg2video", "-c:a", "mp2");
		// A subtitle file beside a video in a single root is one of its tracks.
		Files.writeString(new File(v, "two.srt").toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHi\n");
		// All settings are made before setActive, so the server starts with them.
		Cfg.VIDEO.files.set(new ArrayList<>(List.of(v)));
		Cfg.VIDEO.aliases.set(new ArrayList<>(List.of("")));
		Cfg.MUSIC.files.set(new ArrayList<>(List.of(m1, m2)));
		// Aliases pair with roots by position: m1 is Zeta and m2 is Alpha.
		Cfg.MUSIC.aliases.set(new ArrayList<>(List.of("Zeta", "Alpha")));
		Cfg.MUSIC.flat.set(false);
		Cfg.VIDEO.hide.set(false);
		Cfg.MUSIC.hide.set(false);
		// With photos hidden, the root lists only Video and Music.
		Cfg.PHOTO.hide.set(true);
		// The childCount attributes the tests assert depend on this.
		Cfg.SHOW_CHILD_COUNT.set(true);
		srv.setActive(true);
		assertTrue(srv.isActive());
	}

	@AfterAll
	static void stop() {
		srv.setActive(false);
	}

	@Test
	void rootAndTopFolders() throws Exception {
		// A RequestedCount of 0 asks for all entries.
		Page root = browse("0", "BrowseDirectChildren", 0, 0);
		assertEquals(List.of("Video", "Music"), root.titles());
		assertEquals("2", root.entries.get(0).getAttribute("childCount"));
		assertEquals("0", root.entries.get(1).getAttribute("parentID"));
		// The Video container's album art URI must serve a non-empty JPEG.
		HttpURLConnection art = (HttpURLConnection) new URL(text(root.entries.get(0), "upnp:albumArtURI")).openConnection();
		assertEquals("image/jpeg", art.getContentType());
		assertTrue(art.getInputStream().readAllBytes().length > 0);
		// BrowseMetadata returns the object itself, and the root's parent is -1.
		Page meta = browse("0", "BrowseMetadata", 0, 0);
		assertEquals("-1", meta.entries.get(0).getAttribute("parentID"));
		assertEquals("object.container.storageSystem", text(meta.entries.get(0), "upnp:class"));

		// Two roots: one entry each, titled and sorted by alias.
		assertEquals(List.of("Alpha", "Zeta"), browse("2", "BrowseDirectChildren", 0, 0).titles());
		// Flat mode merges both music roots into one list sorted with case ignored; the finally
		// restores the tree view the other tests expect.
		Cfg.MUSIC.flat.set(true);
		try {
			assertEquals(List.of("a.mp3", "B.mp3", "c.mp3", "sub"), browse("2", "BrowseDirectChildren", 0, 0).titles());
		} finally {
			Cfg.MUSIC.flat.set(false);
		}
	}

	@Test
	void folderItemsPagingAndStoredInfo() throws Exception {
		// The music roots are listed first, so m1 has been reached through the tree before it is
		// browsed by id.
		browse("2", "BrowseDirectChildren", 0, 0);
		// A folder's object id is the digest of its path.
		String id = Digester.digest(m1.getPath());
		Page all = browse(id, "BrowseDirectChildren", 0, 0);
		// The files and the subfolder are sorted with case ignored, and the hidden and
		// extensionless files are left out.
		assertEquals(List.of("a.mp3", "B.mp3", "sub"), all.titles());
		Element a = all.entries.get(0);
		assertEquals("item", a.getTagName());
		assertEquals("object.item.audioItem.musicTrack", text(a, "upnp:class"));
		Element res = (Element) a.getElementsByTagName("res").item(0);
		assertTrue(res.getAttribute("protocolInfo").startsWith("http-get:*:audio/mpeg:"), res.getAttribute("protocolInfo"));
		// A 2 s file gives a duration in H:MM:SS form starting 0:00:02, followed by a fraction.
		assertTrue(res.getAttribute("duration").startsWith("0:00:02"), res.getAttribute("duration"));
		long size = new File(m1, "a.mp3").length();
		assertEquals(Long.toString(size), res.getAttribute("size"));
		String url = res.getTextContent();
		// The res URL is /file/ plus the item's id, at the server's address and active port, and
		// fetching it yields the whole file.
		assertEquals("http://" + ADDR + ":" + srv.getActiveHttpPort() + "/file/" + a.getAttribute("id"), url);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = con.getInputStream()) {
			assertEquals(size, in.readAllBytes().length);
		}
		assertEquals("container", all.entries.get(2).getTagName());

		// StartingIndex 1 with RequestedCount 1 gives only the second entry, while TotalMatches
		// still counts all three.
		Page p = browse(id, "BrowseDirectChildren", 1, 1);
		assertEquals(List.of("B.mp3"), p.titles());
		assertEquals(1, p.returned);
		assertEquals(3, p.total);
		// A start past the three entries returns nothing rather than a fault.
		assertEquals(0, browse(id, "BrowseDirectChildren", 5, 2).returned);

		// What browse read of the file is in the database after a restart.
		srv.setActive(false);
		// After the restart, the database still holds what Browse read from the file: a duration
		// over 1_900_000 shows the 2 s length was stored.
		srv.setActive(true);
		FileData fd = srv.db().getData(a.getAttribute("id"));
		assertTrue(fd.isInfoLoaded());
		assertTrue(fd.getDuration() > 1_900_000, "" + fd.getDuration());
	}

	@Test
	void multiTrackVideo() throws Exception {
		// The first entry of "3" is the multi-track container for two.mpg.
		Element mt = browse("3", "BrowseDirectChildren", 0, 0).entries.get(0);
		assertEquals("container", mt.getTagName());
		assertTrue(mt.getAttribute("id").startsWith("mt$"), mt.getAttribute("id"));
		// childCount is 4, while the listing has five entries: the four track choices plus the
		// direct one.
		assertEquals("4", mt.getAttribute("childCount"));
		Page tracks = browse(mt.getAttribute("id"), "BrowseDirectChildren", 0, 0);
		// Two audio tracks, each with and without the one subtitle, make four choices; their
		// titles have two spaces before the bracket, and the direct one has one.
		assertEquals(List.of("two.mpg [Direct]", "two.mpg  [Audio 1]", "two.mpg  [Audio 2]", "two.mpg  [Audio 1, Text 1]",
				"two.mpg  [Audio 2, Text 1]"), tracks.titles());
		for (Element e : tracks.entries) assertEquals(mt.getAttribute("id"), e.getAttribute("parentID"));

		// The direct entry is the file as it is; a track choice is transcoded, so it has no byte ranges.
		HttpURLConnection direct = head(resUrl(tracks.entries.get(0)));
		assertEquals(200, direct.getResponseCode());
		assertEquals(new File(dir, "v/two.mpg").length(), direct.getContentLengthLong());
		assertEquals("bytes", direct.getHeaderField("Accept-Ranges"));
		// Entry 2 is the second audio track without subtitle.
		String second = tracks.entries.get(2).getAttribute("id");
		HttpURLConnection chosen = head(resUrl(tracks.entries.get(2)));
		assertEquals(200, chosen.getResponseCode());
		assertNull(chosen.getHeaderField("Accept-Ranges"));
		assertEquals("", ((Element) tracks.entries.get(2).getElementsByTagName("res").item(0)).getAttribute("size"));
		// Its res still points at /file/ with the choice's own id.
		assertTrue(resUrl(tracks.entries.get(2)).endsWith("/file/" + second));
		// Its metadata keeps the entry's id, so its res plays that choice too.
		Element meta = browse(second, "BrowseMetadata", 0, 0).entries.get(0);
		assertEquals(second, meta.getAttribute("id"));
		assertEquals(resUrl(tracks.entries.get(2)), resUrl(meta));
	}

	@Test
	void otherActionsScpdAndFaults() throws Exception {
		// An unknown object id gives HTTP 500 with UPnP error 701, No such object.
		Reply r = soap("cds", Upnp.UPNP_CONTENT_DIRECTORY_1, "Browse", "ObjectID", "nosuch", "BrowseFlag", "BrowseMetadata",
				"Filter", "*", "StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "");
		assertEquals(500, r.status);
		assertEquals("701", r.get("errorCode"));
		// Search is not offered (401, Invalid Action), and an unknown BrowseFlag gives 402,
		// Invalid Args.
		assertEquals("401", soap("cds", Upnp.UPNP_CONTENT_DIRECTORY_1, "Search").get("errorCode"));
		assertEquals("402", soap("cds", Upnp.UPNP_CONTENT_DIRECTORY_1, "Browse", "ObjectID", "0", "BrowseFlag", "x").get("errorCode"));

		assertEquals("1", soap("cds", Upnp.UPNP_CONTENT_DIRECTORY_1, "GetSystemUpdateID").get("Id"));
		assertTrue(soap("cms", Upnp.UPNP_CONNECTION_MANAGER_1, "GetProtocolInfo").get("Source").contains("http-get:*:audio/mpeg:*"));
		// Connection 0 is the only one: it reports OK, while 7 gives 706, Invalid connection
		// reference.
		assertEquals("OK", soap("cms", Upnp.UPNP_CONNECTION_MANAGER_1, "GetCurrentConnectionInfo", "ConnectionID", "0").get("Status"));
		assertEquals("706", soap("cms", Upnp.UPNP_CONNECTION_MANAGER_1, "GetCurrentConnectionInfo", "ConnectionID", "7").get("errorCode"));
		// IsAuthorized answers 1 even for an empty DeviceID.
		assertEquals("1", soap("mrr", Upnp.UPNP_MS_RECEIVER_REGISTRATOR_1, "IsAuthorized", "DeviceID", "").get("Result"));

		// Each service's SCPD must parse as XML with an scpd root element.
		for (String svc : new String[] {"cds", "cms", "mrr"}) {
			HttpURLConnection con = (HttpURLConnection) new URL(base() + "/upnp/" + svc + "/scpd.xml").openConnection();
			try (InputStream in = con.getInputStream()) {
				Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				assertEquals("scpd", d.getDocumentElement().getTagName());
			}
		}
	}

	/**
	 * Reads the active port, so it is valid only while the server runs.
	 */
	static String base() {
		return "http://" + ADDR + ":" + srv.getActiveHttpPort();
	}

	/**
	 * The default DocumentBuilderFactory is not namespace aware, so tags are matched by their
	 * prefixed names, such as dc:title, as written in the reply.
	 */
	static String text(Element e, String tag) {
		Node n = e.getElementsByTagName(tag).item(0);
		return n == null ? null : n.getTextContent();
	}

	/**
	 * Assumes the entry has a res element; the text of the first one is the stream URL.
	 */
	static String resUrl(Element e) {
		return e.getElementsByTagName("res").item(0).getTextContent();
	}

	/**
	 * Only sets the method; the request goes out when the caller first reads the status or a
	 * header.
	 */
	static HttpURLConnection head(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("HEAD");
		return con;
	}

	static Page browse(String id, String flag, int start, int count) throws Exception {
		Reply r = soap("cds", Upnp.UPNP_CONTENT_DIRECTORY_1, "Browse", "ObjectID", id, "BrowseFlag", flag, "Filter", "*",
				"StartingIndex", "" + start, "RequestedCount", "" + count, "SortCriteria", "");
		// On failure the message shows the fault's errorDescription.
		assertEquals(200, r.status, () -> r.get("errorDescription"));
		assertEquals("1", r.get("UpdateID"));
		// The DIDL-Lite arrives as text inside the Result element, so it is parsed as a second
		// document.
		Document didl = parse(r.get("Result").getBytes(StandardCharsets.UTF_8));
		List<Element> entries = new ArrayList<>();
		// Only element children count, so whitespace text between entries is skipped.
		for (Node n = didl.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) entries.add((Element) n);
		assertEquals(entries.size(), Integer.parseInt(r.get("NumberReturned")));
		return new Page(entries, entries.size(), Integer.parseInt(r.get("TotalMatches")));
	}

	/** Posts an action with its in arguments (name, value pairs) to the service's control URL. */
	static Reply soap(String svc, String urn, String action, String... args) throws Exception {
		// Values go in unescaped, so they must not hold XML markup; an odd number of args fails on
		// args[i + 1].
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + urn + "\">");
		for (int i = 0; i < args.length; i += 2)
			sb.append('<').append(args[i]).append('>').append(args[i + 1]).append("</").append(args[i]).append('>');
		sb.append("</u:").append(action).append("></s:Body></s:Envelope>");
		HttpURLConnection con = (HttpURLConnection) new URL(base() + "/upnp/" + svc + "/control").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		// The header names service type and action as urn#action, in quotes.
		con.setRequestProperty("SOAPACTION", "\"" + urn + "#" + action + "\"");
		try (OutputStream os = con.getOutputStream()) {
			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		// HttpURLConnection throws from getInputStream at status 400 or above, so the body of a
		// fault is read from the error stream.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new Reply(status, parse(in.readAllBytes()));
		}
	}

	static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static void ffmpeg(File out, String... args) throws Exception {
		// -y overwrites the output and -v error limits ffmpeg's messages, which inheritIO shows in
		// the test output; the output path goes last, and any nonzero exit fails the test.
		List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		cmd.add(out.getPath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}
}
