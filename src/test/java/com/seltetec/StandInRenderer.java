/*
 * Drives the stub process through a line protocol: commands go to its standard input one per line,
 * and a daemon reader thread queues every line it prints. start waits for the line "ready", and
 * each command waits for "done", returning the lines printed before it. fetch turns those lines
 * (status, header, error) into a Response, while the body comes back through a temporary file the
 * stub writes. The stub's stderr goes to the test's own, and close asks it to quit and kills it if
 * it is still running after 10 s.
 */
package com.seltetec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs stubs/renderer/StandInRenderer.java in the peer namespace ($SMS_PEER_NS, address
 * $SMS_PEER_ADDR), so tests under stubs/run-tests have a DLNA renderer to discover, and can make
 * HTTP requests that come from the renderer's address. start(...) takes the stub's options, e.g.
 * start("--name", "Living Room", "--sink", "http-get:*:audio/mpeg:*").
 */
public final class StandInRenderer implements AutoCloseable {

	/**
	 * Read once, when the class is loaded; the default applies when the variable is unset.
	 */
	public static final String ADDRESS = env("SMS_PEER_ADDR", "10.77.0.2");

	private final Process process;
	private final PrintWriter in;
	/**
	 * Unbounded; filled only by the reader thread and drained only by await, so lines printed
	 * after a "done" wait here for the next command.
	 */
	private final BlockingQueue<String> out = new LinkedBlockingQueue<>();

	/** A reply to fetch; header names in any case. */
	public static final class Response {
		public final int status;
		/**
		 * Case-insensitive keys let header("content-type") find a header sent as Content-Type;
		 * repeated headers keep every value in arrival order.
		 */
		public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		public byte[] body;

		Response(int status) {
			this.status = status;
		}

		public String header(String name) {
			List<String> v = headers.get(name);
			return v == null ? null : v.get(0);
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private StandInRenderer(Process process) {
		this.process = process;
		// Autoflush on println, so each command reaches the stub at once instead of waiting in the
		// buffer.
		this.in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null;) out.add(l);
			} catch (IOException e) {
				// process ended
			}
		}, "stand-in-out");
		t.setDaemon(true);
		t.start();
	}

	/** Starts the stub and waits until it listens (it has sent NOTIFY alive by then). */
	public static StandInRenderer start(String... options) throws IOException {
		// Runs the stub's source file with this JDK's java launcher inside the network namespace,
		// so its sockets use that namespace's address.
		List<String> cmd = new ArrayList<>(List.of("ip", "netns", "exec", env("SMS_PEER_NS", "sms-peer"),
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				new File(System.getProperty("stubs.dir", "stubs"), "renderer/StandInRenderer.java").getPath()));
		Collections.addAll(cmd, options);
		StandInRenderer r = new StandInRenderer(new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start());
		// Lines printed before "ready" are discarded.
		r.await("ready");
		return r;
	}

	public void alive() throws IOException {
		command("alive");
	}

	public void byebye() throws IOException {
		command("byebye");
	}

	public Response fetch(String method, String url, String... headers) throws IOException {
		return fetch(method, url, -1, headers);
	}

	/**
	 * Requests url from the renderer's address; at most maxBytes of the body are read (-1: all).
	 */
	public Response fetch(String method, String url, long maxBytes, String... headers) throws IOException {
		File body = File.createTempFile("standin", ".body");
		try {
			// Tab-separated: the word fetch, the method, the url, the body file's path, the byte
			// limit, then each header as given.
			StringBuilder sb = new StringBuilder("fetch\t").append(method).append('\t').append(url)
					.append('\t').append(body.getPath()).append('\t').append(maxBytes);
			for (String h : headers) sb.append('\t').append(h);
			Response res = null;
			for (String l : command(sb.toString())) {
				if (l.startsWith("error ")) throw new IOException(l.substring(6));
				// A status line creates the Response, so header lines that arrive before any
				// status line are skipped because res is still null.
				if (l.startsWith("status ")) res = new Response(Integer.parseInt(l.substring(7)));
				if (l.startsWith("header ") && res != null) {
					int c = l.indexOf(':');
					// Splits at the first colon: "header Content-Type: text/html" gives the key
					// Content-Type and the trimmed value text/html.
					res.headers.computeIfAbsent(l.substring(7, c), k -> new ArrayList<>()).add(l.substring(c + 1).trim());
				}
			}
			res.body = Files.readAllBytes(body.toPath());
			return res;
		} finally {
			// Runs even when parsing or reading fails, so no temporary file is left behind.
			body.delete();
		}
	}

	/** Sends byebye and stops the stub. */
	@Override
	public void close() throws Exception {
		in.println("quit");
		if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
	}

	private List<String> command(String line) throws IOException {
		in.println(line);
		return await("done");
	}

	private List<String> await(String end) throws IOException {
		List<String> lines = new ArrayList<>();
		try {
			// Each poll waits up to 60 s for the next line, so the limit starts again with every
			// line received.
			for (String l; (l = out.poll(60, TimeUnit.SECONDS)) != null;) {
				if (l.equals(end)) return lines;
				lines.add(l);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// isAlive in the message tells a stub that hangs apart from one that has exited.
		throw new IOException("stand-in renderer: no '" + end + "' (alive " + process.isAlive() + ")");
	}

	private static String env(String name, String def) {
		String v = System.getenv(name);
		return v != null ? v : def;
	}
}
