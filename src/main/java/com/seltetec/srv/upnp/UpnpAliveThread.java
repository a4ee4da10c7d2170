/*
 * Daemon thread that calls Upnp.sendAlive every ten minutes for as long as Threads.sleep returns
 * true.
 */
package com.seltetec.srv.upnp;

import com.seltetec.util.Threads;

class UpnpAliveThread extends Thread {
	private static final long NORM_INTERVAL = 10 * 60 * 1000L;

	private final Upnp upnp;

	UpnpAliveThread(Upnp upnp) {
		this.upnp = upnp;
		setName("UpnpAliveThread");
		setDaemon(true);
	}

	@Override
	public void run() {
		while (Threads.sleep(NORM_INTERVAL)) {
			upnp.sendAlive();
		}
	}
}
