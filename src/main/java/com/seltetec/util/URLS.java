/*
 * Wraps an http URL so that every connection opened from it carries a timeout ceiling. The
 * returned URL has its own stream handler, which opens a plain connection to the same address and
 * wraps it in TimeoutConnection; that wrapper forwards the overridden calls to the inner
 * connection and caps the two timeout setters.
 */
package com.seltetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL helpers.
 */
public final class URLS {

	private URLS() {
	}

	/**
	 * The same http URL, but its connections give up after the given seconds to connect and the
	 * same to wait for data. A caller that sets no timeout of its own (0) keeps these; a shorter
	 * one of its own wins.
	 */
	public static URL httpWithTimeout(final URL url, final int seconds) throws IOException {
		// 10 seconds give 10000 ms, used for both connect and read.
		final int millis = seconds * 1000;
		// With a null context the text is parsed on its own; the given handler serves this URL's
		// openConnection calls.
		return new URL(null, url.toExternalForm(), new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				// A new URL made from the text uses the default http handler, so the inner
				// connection is a normal one and is not wrapped again.
				HttpURLConnection con = (HttpURLConnection) new URL(u.toExternalForm()).openConnection();
				return new TimeoutConnection(u, con, millis);
			}
		});
	}

	/**
	 * Hands every call to the real connection, except timeouts of 0 or above the limit.
	 */
	private static final class TimeoutConnection extends HttpURLConnection {

		private final HttpURLConnection con;
		private final int millis;

		TimeoutConnection(URL url, HttpURLConnection con, int millis) {
			// The outer object's own URL fields are set, but the work is done by con.
			super(url);
			this.con = con;
			this.millis = millis;
			// Applied at once, so the ceiling holds even when a caller never sets a timeout.
			con.setConnectTimeout(millis);
			con.setReadTimeout(millis);
		}

		private int limit(int timeout) {
			// With millis 5000: 0 or -1 gives 5000, 8000 gives 5000, and 2000 stays 2000.
			return timeout <= 0 || timeout > millis ? millis : timeout;
		}

		@Override
		public void setConnectTimeout(int timeout) {
			con.setConnectTimeout(limit(timeout));
		}

		@Override
		public int getConnectTimeout() {
			// Reads the inner connection, so it reports the capped value and not the one passed
			// in.
			return con.getConnectTimeout();
		}

		@Override
		public void setReadTimeout(int timeout) {
			con.setReadTimeout(limit(timeout));
		}

		@Override
		public int getReadTimeout() {
			return con.getReadTimeout();
		}

		@Override
		public void connect() throws IOException {
			// Connecting is left to con; calling getInputStream without connect also connects it.
			con.connect();
		}

		@Override
		public void disconnect() {
			con.disconnect();
		}

		@Override
		public boolean usingProxy() {
			return con.usingProxy();
		}

		@Override
		public void setRequestMethod(String method) throws java.net.ProtocolException {
			con.setRequestMethod(method);
		}

		@Override
		public String getRequestMethod() {
			return con.getRequestMethod();
		}

		@Override
		public void setDoInput(boolean doinput) {
			con.setDoInput(doinput);
		}

		@Override
		public void setDoOutput(boolean dooutput) {
			con.setDoOutput(dooutput);
		}

		@Override
		public void setUseCaches(boolean usecaches) {
			con.setUseCaches(usecaches);
		}

		@Override
		public void setInstanceFollowRedirects(boolean followRedirects) {
			con.setInstanceFollowRedirects(followRedirects);
		}

		@Override
		public void setChunkedStreamingMode(int chunklen) {
			con.setChunkedStreamingMode(chunklen);
		}

		@Override
		public void setFixedLengthStreamingMode(int contentLength) {
			con.setFixedLengthStreamingMode(contentLength);
		}

		@Override
		public void setFixedLengthStreamingMode(long contentLength) {
			con.setFixedLengthStreamingMode(contentLength);
		}

		@Override
		public void setRequestProperty(String key, String value) {
			con.setRequestProperty(key, value);
		}

		@Override
		public void addRequestProperty(String key, String value) {
			con.addRequestProperty(key, value);
		}

		@Override
		public String getRequestProperty(String key) {
			return con.getRequestProperty(key);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return con.getOutputStream();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// Streams and response data all come from con; the outer object itself is never
			// connected.
			return con.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return con.getErrorStream();
		}

		@Override
		public int getResponseCode() throws IOException {
			return con.getResponseCode();
		}

		@Override
		public String getResponseMessage() throws IOException {
			return con.getResponseMessage();
		}

		@Override
		public String getHeaderField(int n) {
			return con.getHeaderField(n);
		}

		@Override
		public String getHeaderFieldKey(int n) {
			return con.getHeaderFieldKey(n);
		}

		@Override
		public String getHeaderField(String name) {
			return con.getHeaderField(name);
		}

		@Override
		public int getContentLength() {
			return con.getContentLength();
		}

		@Override
		public String getContentType() {
			return con.getContentType();
		}
	}
}
