/*
 * Common base for the server's HTTP servlets. Subclasses supply a logger and use these helpers to
 * reach the running server, wrap the request headers and start XML or error replies. Every reply
 * these helpers start gets the Server header first.
 */
package com.seltetec.srv.service;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Base of the server's servlets: access to the server, the SERVER header and error replies.
 */
public abstract class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = -2871302585012748302L;

	protected Server srv() {
		return Server.get();
	}

	/**
	 * Sends the status as an error page. Once the response is committed only the log hears of it.
	 */
	protected void error(HttpServletResponse res, int code) throws IOException {
		getLog().debug("Error response: {}", code);
		// sendError on a committed response throws IllegalStateException, so the method returns at
		// this point instead.
		if (res.isCommitted()) {
			return;
		}
		setVersion(res);
		res.sendError(code);
	}

	/**
	 * The SERVER header names OS, UPnP version and product, as UPnP asks of every response.
	 */
	protected void setVersion(HttpServletResponse res) {
		res.setHeader("Server", Cfg.USER_AGENT);
	}

	/**
	 * Builds a fresh RequestHeaders from the request on every call.
	 */
	protected RequestHeaders getHeaders(HttpServletRequest req) {
		return new RequestHeaders(req);
	}

	protected void prepareXmlResponse(HttpServletResponse res) {
		setVersion(res);
		res.setStatus(HttpServletResponse.SC_OK);
		// The charset is named in the content type and set again as the character encoding, so the
		// response writer encodes UTF-8.
		res.setContentType("text/xml; charset=\"utf-8\"");
		res.setCharacterEncoding("UTF-8");
	}

	protected abstract Logger getLog();
}
