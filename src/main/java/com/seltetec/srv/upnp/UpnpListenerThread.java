/*
 * Daemon thread that reads SSDP datagrams from the receive socket and queues their text, with the
 * sender and the matching local address, for the response thread. A repeat of the last message
 * from the same host within one second is dropped. interrupt closes the socket so a blocked
 * receive ends. waitStartup lets a caller wait up to five seconds until the loop is about to start
 * receiving.
 */
package com.seltetec.srv.upnp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for device alive notifications and search requests
 */
class UpnpListenerThread extends Thread {
	private static final Logger log = LoggerFactory.getLogger(UpnpListenerThread.class);
	private static final int BUF_SIZE = 1024;

	private final BlockingQueue<PacketData> queue;
	private RvSocket rvSocket;

	private final CountDownLatch latch;
	/**
	 * Keeps only the last message and its time for each remote host. It gains one entry per
	 * distinct host and is used only by this thread.
	 */
	private final Map<InetAddress/*remote addr*/, RvData> cache = new HashMap<>();

	private int errcnt = 0;

	UpnpListenerThread(RvSocket rvSocket, BlockingQueue<PacketData> queue) {
		super("UpnpListenerThread");
		this.queue = queue;
		this.rvSocket = rvSocket;
		latch = new CountDownLatch(1);
		setDaemon(true);
	}

	@Override
	public void run() {
		receive();
		closeSocket();
	}

	@Override
	public void interrupt() {
		// Closing first makes a blocked DatagramSocket.receive return, because that call does not
		// react to a thread interrupt.
		closeSocket();
		super.interrupt();
	}

	private void closeSocket() {
		rvSocket.close();
	}

	void waitStartup() {
		// wait until the thread starts receiving
		try {
			latch.await(5, TimeUnit.SECONDS);
		}
		catch (InterruptedException ignored) {
		}
	}

	private void receive() {
		// A datagram longer than 1024 bytes is truncated to that size by DatagramPacket.
		byte[] buf = new byte[BUF_SIZE];
		DatagramPacket packet = new DatagramPacket(buf, BUF_SIZE);
		latch.countDown();
		while (!isInterrupted()) {
			// receive shrinks the packet length to the last datagram's size, so the length is
			// reset each time or later datagrams would be cut short.
			packet.setLength(BUF_SIZE);
			try {
				rvSocket.socket.receive(packet);
			}
			catch (Exception e) {
				if (isInterrupted()) break;
				if (rvSocket.socket.isClosed()) break;
				log.error("Receive error", e);
				// The counter is never reset after a successful receive. Because of the
				// post-increment, values 0 to 10 pass, so the socket is replaced on the twelfth
				// error since the last reset.
				if (errcnt++ > 10) {
					errcnt = 0;
					log.error("Too many receive errors. Recreating receive socket.");
					rvSocket.close();
					try {
						rvSocket = Net.get().getReceiveSocket();
					}
					catch (Exception ex) {
						// If no new socket can be obtained, the thread ends.
						break;
					}
				}
				continue;
			}
			if (isInterrupted()) break;
			postMessage(packet);
		}
	}

	private void postMessage(DatagramPacket packet) {
		InetAddress remoteAddress = packet.getAddress();
		InetAddress localAddress = Net.get().getLocalAddress(remoteAddress);
		// A datagram that matches no local interface cannot be answered, so it is dropped.
		if (localAddress == null) {
			log.error("Error getting local address for remote: {}", remoteAddress);
			return;
		}
		String msg = Net.toUTF(packet);
		long now = System.currentTimeMillis();
		RvData rd = cache.get(remoteAddress);
		// skip a repeated message from the same host within a second
		if (rd != null && rd.compare(msg, now, 1_000)) {
			return;
		}
		if (rd == null) {
			cache.put(remoteAddress, new RvData(msg, now));
		}
		else {
			rd.set(msg, now);
		}
		PacketData data = new PacketData(msg, packet.getAddress(), packet.getPort(), localAddress);
		queue.offer(data);
	}
}
