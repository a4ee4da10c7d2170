/*
 * Runs the media server as one eagerly built singleton whose constructor wires the plugin,
 * database, renderer, UPnP and browsing parts and starts a shared HTTP client. setActive(true)
 * takes a USN snapshot, starts the database, brings up Jetty with port retries, registers MIME
 * types and starts UPnP, then notifies listeners. setActive(false), also used to undo a failed
 * start, tears these down and notifies listeners. dispose stops everything for good, including the
 * HTTP client.
 */
package com.seltetec.srv;

import com.seltetec.srv.browse.MediaBrowser;
import com.seltetec.srv.db.DatabaseFactory;
import com.seltetec.srv.db.Db;
import com.seltetec.srv.dlna.MimeType;
import com.seltetec.srv.event.EventType;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.srv.event.ServerEventListener;
import com.seltetec.srv.plugin.PluginManager;
import com.seltetec.srv.renderer.Renderer;
import com.seltetec.srv.renderer.RendererFactory;
import com.seltetec.srv.renderer.Renderers;
import com.seltetec.srv.service.DescriptionServlet;
import com.seltetec.srv.service.FileServlet;
import com.seltetec.srv.service.RequestHeaders;
import com.seltetec.srv.service.ResourceServlet;
import com.seltetec.srv.service.ServletProvider;
import com.seltetec.srv.service.UpnpServlet;
import com.seltetec.srv.upnp.Upnp;
import com.seltetec.srv.util.PipeFactory;
import com.seltetec.util.Lang;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Server {
	private final static Server SERVER = new Server();
	private final Logger log = LoggerFactory.getLogger(Server.class);
	private final DatabaseFactory dbFactory;
	private final Upnp upnp;
	private final Renderers renderers;
	private final MediaBrowser browser;
	private final PluginManager plugins;
	/**
	 * Volatile so isActive callers on other threads see changes without locking; writes happen
	 * only inside synchronized setActive.
	 */
	private volatile boolean active = false;
	private org.eclipse.jetty.server.Server httpServer;
	private ServletContextHandler httpRoot;
	private final List<ServerEventListener> listeners = new ArrayList<ServerEventListener>();
	private HttpClient httpClient;
	private final PipeFactory pipeFactory;
	private Db db;
	/**
	 * Refreshed on each start, so a server name change applies from the next activation; null
	 * before the first one.
	 */
	private String USN; 
	
	public static Server get() {
		return SERVER;
	}
	
	private Server() {
		plugins = new PluginManager();
		dbFactory = new DatabaseFactory();
		renderers = new Renderers(this);
		upnp = new Upnp(this);
		browser = new MediaBrowser(this);
		pipeFactory = new PipeFactory();
		httpClient = new HttpClient();
		try {
			httpClient.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public PluginManager getPlugins() {
		return plugins;
	}

	public boolean isActive() {
		return active;
	}
	
	public int getActiveHttpPort() {
		if (httpServer != null && httpServer.isRunning()) {
			// createHttpServer installs exactly one connector, so index 0 is the bound port; -1
			// means not running.
			return httpServer.getConnectors()[0].getPort();
		}
		return -1;
	}

	public synchronized void setActive(final boolean value) {
		// Repeated calls with the current state do nothing.
		if (this.active == value) {
			return;
		}
		if (value) {
			try {
				this.USN = Cfg.getUSN();
				startServer();
				this.active = true;
				postEvent(new ServerEvent(EventType.SERVER_START));
			} catch (Throwable e) {
				log.error("Server error", e);
				// Undoes whatever part of the start succeeded; active stays false and the error
				// event carries the cause.
				stopServer();
				postEvent(new ServerEvent(EventType.SERVER_ERROR, e));
			}
		} else {
			stopServer();
			// The stop event is posted before active is cleared, so listeners still see isActive()
			// as true during it.
			postEvent(new ServerEvent(EventType.SERVER_STOP));
			this.active = false;
		}
	}
	
	private void startServer() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Starting server");
			log.debug("Media plugins: {}", plugins.getPluginVersions());
			log.debug("Media browsers: {}", browser.getPluginNames());
			log.debug("Renderers support: {}", RendererFactory.getProviderNames());
		}
		dbFactory.start();
		db = dbFactory.getDb();
		// Up to four attempts on consecutive ports: with 8081 busy it tries 8082, 8083, 8084, then
		// rethrows on the fourth bind failure. Each bump is saved to HTTP_PORT, so the next launch
		// starts from the new port. Non-bind errors are rethrown at once.
		for (int i = 0; i < 4; i++) {
			createHttpServer();
			try {
				httpServer.start();
			} catch (Exception e) {
				// Also nulls httpServer, and the next pass builds a fresh server and context.
				stopHttpSafe();
				if (Lang.hasCause(e, BindException.class) && i < 3) {
					Cfg.HTTP_PORT.set(Cfg.HTTP_PORT.get() + 1);
					log.error("HTTP port is already in use. Restarting server on port {}.", Cfg.HTTP_PORT.get());
					continue;
				}
				throw e;
			}
			break;
		}
		// Runs only after a successful start, so httpRoot is the context of the attempt that
		// bound.
		installMimeTypes();
		upnp.start();
	}
	
	private void stopHttpSafe() {
		if (httpServer != null) {
			try {
				httpServer.stop();
			} catch (Exception e) {
				log.error("Error stopping HTTP server: " + e.toString());
			}
			httpServer = null;
		}
	}
	
	private void createHttpServer() throws Exception {
		httpServer = new org.eclipse.jetty.server.Server();
		httpServer.setSendDateHeader(true);
		SocketConnector connector = new SocketConnector();
		connector.setPort(Cfg.HTTP_PORT.get());
		connector.setResolveNames(false);
		// Idle connections are kept for 1,800,000 ms, i.e. 30 minutes; name resolution is off so
		// peers are not looked up by reverse DNS.
		connector.setMaxIdleTime(1800000);
		httpServer.setConnectors(new Connector[] { connector });
		
		// The two false flags leave sessions and security out of the root context.
		httpRoot = new ServletContextHandler(httpServer, "/", false, false);
		/* Register the built-in servlets and those of all servlet providers */
		httpRoot.addServlet(new ServletHolder(new ResourceServlet()), "/rc/*");
		httpRoot.addServlet(new ServletHolder(new DescriptionServlet()), Cfg.DESCRIPTION_PATH);
		httpRoot.addServlet(new ServletHolder(new UpnpServlet()), "/upnp/*");
		httpRoot.addServlet(new ServletHolder(new FileServlet()), Cfg.FILE_SERVLET + "/*");
		
		// Providers are looked up again on every build, and their servlets are added after the
		// built-in ones.
		for(ServletProvider sp : ServiceLoader.load(ServletProvider.class)) {
			for(ServletProvider.ServletData sd : sp.getServletData()) {
				httpRoot.addServlet(new ServletHolder(sd.servlet), sd.path);
			}
		}
	}
	
	private void installMimeTypes() {
		// These two are added first, so a MimeType listing the same extension replaces them.
		httpRoot.getMimeTypes().addMimeMapping("xml", "text/xml");
		httpRoot.getMimeTypes().addMimeMapping("ico", "image/x-icon");
		for (MimeType type : MimeType.values()) {
			for (final String ext : type.getExtensions()) {
				httpRoot.getMimeTypes().addMimeMapping(ext, type.getMimeType());
			}
		}
	}

	/**
	 * Serves both normal stops and failed starts; the bye-bye goes out before UPnP stops so
	 * devices drop the server.
	 */
	private void stopServer() {
		log.debug("Stopping server");
		upnp.sendByeBye();
		upnp.stop();
		renderers.clear();
		stopHttpSafe();
		httpServer = null;
		httpRoot = null;
		db = null;
		dbFactory.shutdown();
	}

	public Db db() {
		// Null whenever the server is stopped.
		return db;
	}

	public MediaBrowser getBrowser() {
		return browser;
	}

	public List<Renderer> getRenderers() {
		return renderers.getRenderers();
	}
	
	public int getRenderersCount() {
		return renderers.getSize();
	}
	
	public Renderer getRenderer(String ip) {
		return renderers.get(ip);
	}
	
	public void reloadRenderer(String ip) {
		renderers.reload(ip);
	}

	public Renderer getRenderer(String ip, String location, RequestHeaders headers) {
		return renderers.get(ip, location, headers);
	}
	
	public void removeRenderer(String ip) {
		renderers.remove(ip);
	}
	
	public void addServerListener(ServerEventListener listener) {
		// The listener list has its own lock, separate from the Server monitor used by setActive.
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeServerEventListener(ServerEventListener listener) {
		synchronized (listeners) {
			// Matches by identity and removes only the first occurrence, so a listener added twice
			// stays registered once.
			for (Iterator<ServerEventListener> it = listeners.iterator(); it.hasNext();) {
				if (it.next() == listener) {
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * Listeners run on the posting thread while the list is locked and iterated; a callback must
	 * not add or remove listeners.
	 */
	public void postEvent(ServerEvent event) {
		synchronized (listeners) {
			for (ServerEventListener l : listeners) {
				l.onServerEvent(event);
			}
		}
	}
	
	public HttpClient getHttpClient() {
		return httpClient;
	}
	
	public PipeFactory getPipeFactory() {
		return pipeFactory;
	}
	
	public void dispose() {
		// The server stops before plugins and the client go away; httpClient is nulled so a second
		// dispose skips it.
		setActive(false);
		plugins.dispose();
		if (httpClient != null) {
			try {
				httpClient.stop();
			} catch (Exception e) {
				log.error("HttpClient stop", e);
			}
			httpClient = null;
		}
		upnp.dispose();
	}

	public String getUSN() {
		// Null until the first activation.
		return USN;
	}
}
