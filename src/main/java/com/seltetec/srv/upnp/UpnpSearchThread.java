/*
 * Daemon thread that searches for MediaRenderer:1 devices by sending a SearchPacket through every
 * sender. It searches once at start, then every ten seconds when constant discovery is configured
 * or no listener exists. Each round waits up to five seconds on a latch sized to the sender count,
 * which is handed to the SearchPacket together with clientFound. After the first round, and after
 * any later round that set clientFound, it announces the server alive if the server is active.
 */
package com.seltetec.srv.upnp;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.util.Strings;
import com.seltetec.util.Threads;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends search packets by multicast to renderers (cycled)
 */
class UpnpSearchThread extends Thread {
	static final Logger log = LoggerFactory.getLogger(UpnpSearchThread.class);

	private static final int DISCOVERY_INTERVAL = 10_000;

	private final Server srv;
	private final Upnp upnp;

	private final AtomicBoolean clientFound = new AtomicBoolean(false);

	private static final byte[] SEARCH_MSG = Net.getAsciiBytes(Strings.concat(
			Upnp.M_SEARCH + ' ' + "* HTTP/1.1",
			Upnp.CRLF,
			Upnp.MSG_HOST,
			Upnp.CRLF,
			"MAN: \"ssdp:discover\"",
			Upnp.CRLF,
			"MX: 1",
			Upnp.CRLF,
			"ST: ",
			Upnp.UPNP_MEDIA_RENDERER_1,
			Upnp.CRLF,
			Upnp.CRLF));

	UpnpSearchThread(Server srv, Upnp upnp) {
		super("UpnpSearchThread");
		this.srv = srv;
		this.upnp = upnp;
		setDaemon(true);
	}

	@Override
	public void run() {
		log.debug("Searching renderers");
		// 1. start discovery at start
		if (!doSearch(/*wait after sending requests for all interfaces*/true)) return;
		log.debug("Search complete");
		sendAlive();

		// 2. continue search
		while (Threads.sleep(DISCOVERY_INTERVAL)) {
			// When a listener is running and constant discovery is off, the round is skipped.
			if (!Cfg.UPNP_CONSTANT_DISCOVERY.get() && !upnp.isInvalidListener()) continue;

			doSearch(true);
			if (isInterrupted()) break;
			if (clientFound.get()) {
				sendAlive();
			}
		}
	}

	private void sendAlive() {
		if (!isInterrupted() && srv.isActive()) {
			upnp.sendAlive();
		}
	}

	private boolean doSearch(boolean wait) {
		// the search packet is sent from all interfaces
		CountDownLatch latch = wait ? new CountDownLatch(upnp.getSendersCount()) : null;
		clientFound.set(false);
		SearchPacket spacket = new SearchPacket(srv, new HashSet<>(), latch, clientFound);
		upnp.send(spacket);

		if (wait) {
			try {
				latch.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				// The interrupt is kept, so it ends the thread without sending alive.
				interrupt();
				return false;
			}
		}
		return true;
	}
}
