/*
 * Daemon thread that takes received datagrams from its queue, parses each into a Message and hands
 * it to Upnp.onMessage. Datagrams that fail to parse are logged and skipped, and an interrupt
 * during take ends the loop.
 */
package com.seltetec.srv.upnp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consume received datagrams
 */
final class UpnpResponseThread extends Thread {
	private final Logger log = LoggerFactory.getLogger(UpnpResponseThread.class);
	private final Upnp upnp;
	/**
	 * The queue is unbounded, so the listener's offer is never refused.
	 */
	private final BlockingQueue<PacketData> queue = new LinkedBlockingQueue<>();

	UpnpResponseThread(Upnp upnp) {
		super("UpnpResponseThread");
		this.upnp = upnp;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			PacketData data;
			try {
				data = queue.take();
			}
			catch (InterruptedException e) {
				break;
			}
			if (data == null) continue;
			Message msg = Message.parse(data.received, data.host, data.port, data.text);
			if (msg == null) {
				log.debug("Invalid message\n{}", data.text);
				continue;
			}
			upnp.onMessage(msg);
		}
	}

	BlockingQueue<PacketData> getQueue() {
		return queue;
	}
}
