/*
 * Sends queued packets through one interface's TxSocket, one at a time in queue order. The loop
 * ends on an interrupt or when it takes the DisposePacket.INSTANCE object, which is checked by
 * identity. Errors from a send are swallowed so that one failure does not stop the thread. Unlike
 * the other UPnP threads, it is not a daemon.
 */
package com.seltetec.srv.upnp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consume outgoing datagrams
 */
final class UpnpSendThread extends Thread {
	private static final Logger log = LoggerFactory.getLogger(UpnpSendThread.class);

	private final BlockingQueue<SendPacket> packets = new LinkedBlockingQueue<>();
	final TxSocket txSocket;

	UpnpSendThread(TxSocket txSocket) {
		super("UpnpSendThread-" + txSocket.networkInterface.getName());
		this.txSocket = txSocket;
	}

	@Override
	public void run() {

		log.debug("Ready on interface: {}", txSocket.networkInterface.getName());
		while (!isInterrupted()) {
			SendPacket packet;
			try {
				packet = packets.take();
			}
			catch (InterruptedException e) {
				break;
			}
			if (packet == DisposePacket.INSTANCE) break;
			try {
				packet.send(txSocket);
			}
			catch (Throwable ignored) {
			}
		}
	}

	void send(SendPacket packet) {
		packets.offer(packet);
	}
}
