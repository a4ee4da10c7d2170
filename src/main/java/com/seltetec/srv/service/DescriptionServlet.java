/*
 * Builds this server's device description as XML for each GET. The device UDN comes from the
 * server's USN, and the friendly name comes either from the message bundle or from the configured
 * server name. The presentation URL comes from the request. The RendererProvider chosen from the
 * request headers then adjusts the description before it is written.
 */
package com.seltetec.srv.service;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.i18n.SrvMsg;
import com.seltetec.srv.renderer.RendererFactory;
import com.seltetec.srv.renderer.RendererProvider;
import com.seltetec.srv.service.description.Description;
import com.seltetec.srv.util.Debug;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for device description.
 */
public class DescriptionServlet extends BaseServlet {

	private static final long serialVersionUID = 9786317686284467L;

	private final Logger log = LoggerFactory.getLogger(DescriptionServlet.class);
	private static final SrvMsg msg = Cfg.msg;
	
	/**
	 * Get.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if (Cfg.DEBUG_HTTP.get()) {
			log.debug("Description request");
			Debug.debugHeaders(log, req);
		}
		log.debug("Serving description for {}", req.getRemoteAddr());
		Description description = new Description();
		description.getDevice().setUDN(srv().getUSN());
		// With no configured server name the full product name from the message bundle is used;
		// otherwise the configured name is prefixed with "selteTec ".
		if (Cfg.SERVER_NAME.isEmpty()) {
			description.getDevice().setFriendlyName(msg.fullName());
		} else {
			description.getDevice().setFriendlyName("selteTec " + Cfg.SERVER_NAME.get());
		}
		// Built from the local address and port this request arrived on, so the URL points back at
		// this server as the client reached it.
		description.getDevice().setPresentationURL("http://" + req.getLocalAddr() + ":" + req.getLocalPort() + "/");
		RequestHeaders headers = getHeaders(req);
		RendererProvider provider = RendererFactory.get(headers);
		provider.initDescription(description, msg);
		// Called with the caller's address and request headers before the response is written; its
		// return value is not used here.
		srv().getRenderer(req.getRemoteAddr(), null, headers);
		prepareXmlResponse(res);
		description.toXML(res.getWriter());
	}

	@Override
	protected Logger getLog() {
		return log;
	}

}
