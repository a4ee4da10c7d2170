/*
 * Copying, reading and closing of streams with a shared 8 KB buffer size; the copy methods read
 * and write in a loop until the end of the stream or a byte limit.
 */
package com.seltetec.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Static I/O helpers.
 */
public final class Streams {

	private static final int BUF_SIZE = 8192;

	private Streams() {
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * Copies all of in to out; with close both streams are closed afterwards, even on failure.
	 */
	public static void copy(InputStream in, OutputStream out, boolean close) throws IOException {
		try {
			copy(in, out, BUF_SIZE, -1);
		} finally {
			if (close) {
				close(in);
				close(out);
			}
		}
	}

	/**
	 * Copies at most max bytes (all when max is negative) and flushes out. Neither stream is
	 * closed.
	 */
	public static void copy(InputStream in, OutputStream out, int bufSize, long max) throws IOException {
		byte[] buf = new byte[bufSize];
		long left = max;
		// A max of 0 copies nothing but still flushes out.
		while (max < 0 || left > 0) {
			// With a limit each read is capped at what is left: max 10000 and an 8192-byte buffer
			// read up to 8192, then at most 1808 if the first read filled the buffer.
			int len = max < 0 ? buf.length : (int) Math.min(buf.length, left);
			int n = in.read(buf, 0, len);
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			left -= n;
		}
		out.flush();
	}

	public static byte[] getBytes(URL url) throws IOException {
		// The stream is closed even when reading fails; the whole body is held in memory.
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out, BUF_SIZE, -1);
			return out.toByteArray();
		} finally {
			close(in);
		}
	}

	/**
	 * The next line, or null at the end or on a read error.
	 */
	public static String readLine(BufferedReader br) {
		try {
			return br.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	public static InputStream wrapBuffered(InputStream in) {
		// A stream that is already buffered is returned as it is, so wrapping twice adds no second
		// buffer.
		return in instanceof BufferedInputStream ? in : new BufferedInputStream(in, BUF_SIZE);
	}
}
