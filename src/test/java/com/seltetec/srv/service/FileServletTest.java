/*
 * Starts the server with a StandInRenderer whose sink takes MP3 by profile and any video/mpeg, and
 * waits until the server has read that sink. It then makes media with ffmpeg and registers each
 * file through BrowserPlugins, so that /file/ followed by the digest of its path serves it.
 * Requests sent through stub.fetch come from the renderer's address, while plain HttpURLConnection
 * requests come from ADDR. The tests check DLNA headers, byte ranges, time seek, HEAD, refusal
 * codes, and that a second address is refused while a transfer is open. The server, stub and files
 * are shared by all tests, and the event list is cleared where order matters.
 */
package com.seltetec.srv.service;

import static org.junit.jupiter.api.Assertions.*;

import com.seltetec.StandInRenderer;
import com.seltetec.StandInRenderer.Response;
import com.seltetec.srv.Server;
import com.seltetec.srv.browse.BrowserPlugins;
import com.seltetec.srv.event.EventType;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.renderer.Renderer;
import com.seltetec.util.Digester;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /file/<oid> as the stand-in renderer fetches it; runs under stubs/run-tests. */
class FileServletTest {
	static final String ADDR = System.getenv().getOrDefault("SMS_ADDR", "10.77.0.1");
	static final String SINK = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,http-get:*:video/mpeg:*";
	static final Server srv = Server.get();
	static final List<ServerEvent> events = new CopyOnWriteArrayList<>();

	@TempDir
	static File dir;
	static StandInRenderer stub;
	static String base;
	static FileData song;

	@BeforeAll
	static void start() throws Exception {
		srv.addServerListener(events::add);
		stub = StandInRenderer.start("--sink", SINK);
		srv.setActive(true);
		base = "http://" + ADDR + ":" + srv.getActiveHttpPort() + "/file/";
		// Polls up to 150 × 100 ms = 15 s until the renderer is known and its native sink has been
		// loaded.
		for (int i = 0; i < 150 && (srv.getRenderer(StandInRenderer.ADDRESS) == null
				|| srv.getRenderer(StandInRenderer.ADDRESS).getNativeSink() == null); i++) {
			Thread.sleep(100);
		}
		assertEquals(SINK, srv.getRenderer(StandInRenderer.ADDRESS).getNativeSink());
		ffmpeg("song.mp3", "-f lavfi -i sine=d=4");
		ffmpeg("photo.jpg", "-f lavfi -i color=s=64x48 -frames:v 1");
		File big = new File(dir, "big.mp3");
		Files.copy(new File(dir, "song.mp3").toPath(), big.toPath());
		// Appends 48 << 20 = 50,331,648 zero bytes, so a transfer of big.mp3 stays open while the
		// last test reads only its start.
		Files.write(big.toPath(), new byte[48 << 20], StandardOpenOption.APPEND);
		song = add("song.mp3");
		add("photo.jpg");
		add("big.mp3");
	}

	@AfterAll
	static void stop() throws Exception {
		stub.close();
		srv.setActive(false);
	}

	static void ffmpeg(String name, String args) throws Exception {
		String cmd = "/usr/bin/ffmpeg -v error -y " + args + " " + name;
		assertEquals(0, new ProcessBuilder(cmd.split(" ")).directory(dir).inheritIO().start().waitFor());
	}

	/** Known to the server as a music file, with its media info. */
	static FileData add(String name) throws Exception {
		File f = new File(dir, name);
		// The id is the digest of the path, the same one url(name) computes, so the URL finds this
		// entry.
		FileData fd = new FileData(new Oid(Digester.digest(f.getPath())), Oid.MUSIC, f);
		// getInfo fills in the duration and streams that matching and time seek rely on.
		assertTrue(srv.getPlugins().getInfo(fd));
		BrowserPlugins.get().saveFileData(fd);
		return fd;
	}

	static String url(String name) {
		return base + Digester.digest(new File(dir, name).getPath());
	}

	@Test
	void fileComesWholeByRangeAndByTimeWithDlnaHeaders() throws Exception {
		byte[] data = Files.readAllBytes(song.getFile().toPath());
		events.clear();
		// The getcontentFeatures header asks the server to send contentFeatures.dlna.org in the
		// reply.
		Response r = stub.fetch("GET", url("song.mp3"), "getcontentFeatures.dlna.org: 1");
		assertEquals(200, r.status);
		assertEquals("audio/mpeg", r.header("Content-Type"));
		assertEquals(Integer.toString(data.length), r.header("Content-Length"));
		assertEquals("bytes", r.header("Accept-Ranges"));
		assertEquals("Streaming", r.header("TransferMode.DLNA.ORG"));
		assertEquals("DLNA.ORG_PN=MP3;DLNA.ORG_OP=11;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000",
				r.header("contentFeatures.dlna.org"));
		assertArrayEquals(data, r.body);
		Renderer rdr = srv.getRenderer(StandInRenderer.ADDRESS);
		// SERVE_FINISH follows the last byte on the server's thread.
		for (int i = 0; i < 50 && events.stream().noneMatch(e -> e.type == EventType.SERVE_FINISH); i++) Thread.sleep(20);
		assertEquals(List.of(EventType.SERVE_START, EventType.SERVE_FINISH),
				events.stream().filter(e -> e.getSource() == rdr).map(e -> e.type).toList());

		// The range is inclusive, so 100-199 gives 100 bytes and a 206; contentFeatures is absent
		// because it was not asked for.
		r = stub.fetch("GET", url("song.mp3"), "Range: bytes=100-199");
		assertEquals(206, r.status);
		assertEquals("bytes 100-199/" + data.length, r.header("Content-Range"));
		assertNull(r.header("contentFeatures.dlna.org"));
		assertArrayEquals(Arrays.copyOfRange(data, 100, 200), r.body);

		// one second of the song's duration, in seconds or h:mm:ss, maps to bytes in proportion
		long millis = song.getDuration() / 1000;
		int from = (int) (1000.0 / millis * data.length);
		for (String npt : new String[] {"npt=1.0-", "npt=0:00:01.000-"}) {
			r = stub.fetch("GET", url("song.mp3"), "TimeSeekRange.dlna.org: " + npt);
			assertEquals(206, r.status);
			// The reply gives the start back in the form it was asked in, written out to three
			// decimals; only the prefix is checked because an end may follow.
			assertTrue(r.header("TimeSeekRange.dlna.org").startsWith(npt.contains(":") ? "npt=00:00:01.000-" : "npt=1.000-"));
			assertEquals(Integer.toString(data.length - from), r.header("Content-Length"));
			assertArrayEquals(Arrays.copyOfRange(data, from, data.length), r.body);
		}

		// HEAD echoes the asked transfer mode and reports the full length with no body.
		r = stub.fetch("HEAD", url("song.mp3"), "TransferMode.DLNA.ORG: Interactive");
		assertEquals(200, r.status);
		assertEquals("Interactive", r.header("TransferMode.DLNA.ORG"));
		assertEquals(Integer.toString(data.length), r.header("Content-Length"));
		assertEquals(0, r.body.length);
	}

	@Test
	void unknownDirectoryUnplayableAndPostAreRefused() throws Exception {
		assertEquals(404, stub.fetch("GET", base + "nosuchoid").status);
		// The MUSIC folder's id names a directory, so it is not served either.
		assertEquals(404, stub.fetch("GET", base + Oid.MUSIC.id).status);
		// the sink takes no JPEG and photos are not transcoded
		assertEquals(403, stub.fetch("GET", url("photo.jpg")).status);
		assertEquals(405, stub.fetch("POST", url("song.mp3")).status);
	}

	@Test
	void otherAddressIsRefusedWhileATransferIsOpen() throws Exception {
		// this address is no renderer yet
		assertEquals(403, ((HttpURLConnection) new URL(url("song.mp3")).openConnection()).getResponseCode());

		// Called with request headers so that ADDR is known as a renderer before the next request.
		srv.getRenderer(ADDR, null, new RequestHeaders(Map.of("User-Agent", "Second TV")));
		HttpURLConnection open = (HttpURLConnection) new URL(url("big.mp3")).openConnection();
		try (InputStream in = open.getInputStream()) {
			assertEquals(200, open.getResponseCode());
			// Reads only 1000 bytes, so most of big.mp3 is unsent and the transfer stays open.
			in.readNBytes(1000);
			// the demo licence is not multiroom
			assertEquals(403, stub.fetch("GET", url("song.mp3")).status);
		} finally {
			open.disconnect();
		}
		int status = 0;
		// Once the connection is closed the server may take a while to end the transfer, so this
		// retries for up to 50 × 100 ms = 5 s until a 200.
		for (int i = 0; i < 50 && status != 200; i++) {
			Thread.sleep(100);
			status = stub.fetch("GET", url("song.mp3")).status;
		}
		assertEquals(200, status);
	}
}
