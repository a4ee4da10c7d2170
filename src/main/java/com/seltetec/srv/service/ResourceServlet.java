/*
 * Maps the request's path info onto the classpath root /rc and reads the whole resource into
 * memory. It then sends the bytes with their length and a mime type that the container guesses
 * from the name.
 */
package com.seltetec.srv.service;

import com.seltetec.util.Streams;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the files under /rc/ on the classpath, such as the device icons: /rc/ico/48.png is the
 * resource rc/ico/48.png.
 */
public class ResourceServlet extends BaseServlet {

	private static final long serialVersionUID = -5377410235183525307L;
	private static final String ROOT = "/rc";

	private final Logger log = LoggerFactory.getLogger(ResourceServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String path = req.getPathInfo();
		// A request for /rc itself, or for a path ending in a slash, names no file and gets a 404.
		if (path == null || path.endsWith("/")) {
			error(res, HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		InputStream is = ResourceServlet.class.getResourceAsStream(ROOT + path);
		if (is == null) {
			log.debug("Resource not found: {}", path);
			error(res, HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			// Reading everything first lets Content-Length be set before any byte of the body is
			// written.
			byte[] data = is.readAllBytes();
			setVersion(res);
			// The servlet container maps the file extension to a type; when it knows none, no
			// Content-Type is set.
			String mime = getServletContext().getMimeType(path);
			if (mime != null) {
				res.setContentType(mime);
			}
			res.setContentLength(data.length);
			res.getOutputStream().write(data);
		} finally {
			// Closes the resource stream even when writing the response fails.
			Streams.close(is);
		}
	}

	@Override
	protected Logger getLog() {
		return log;
	}
}
