/*
 * Owns one UpnpSendThread per TxSocket. start creates and starts the threads, sendAll queues a
 * packet on each, and sendFromAddress queues it on the first thread whose socket address matches.
 * stop queues DisposePacket.INSTANCE so each thread finishes the packets ahead of it, joins the
 * threads, then closes the sockets and clears the list that was passed in. Before start, the
 * thread list is empty, so sends do nothing.
 */
package com.seltetec.srv.upnp;

import com.seltetec.util.Threads;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

final class UpnpSenders {
	private final List<UpnpSendThread> threads;
	private final List<TxSocket> sockets;

	UpnpSenders(List<TxSocket> sockets) {
		threads = new ArrayList<>(sockets.size());
		this.sockets = sockets;
	}

	void sendAll(SendPacket packet) {
		for (UpnpSendThread thread : threads) thread.send(packet);
	}

	void sendFromAddress(SendPacket packet, InetAddress localAddress) {
		for (UpnpSendThread thread : threads) {
			if (thread.txSocket.localAddress.equals(localAddress)) {
				thread.send(packet);
				break;
			}
		}
	}

	int size() {
		return threads.size();
	}

	void start() {
		for (TxSocket tx : sockets) {
			UpnpSendThread sendThread = new UpnpSendThread(tx);
			sendThread.start();
			threads.add(sendThread);
		}
	}

	void stop() {
		for (UpnpSendThread thread : threads) thread.send(DisposePacket.INSTANCE);
		for (UpnpSendThread thread : threads) Threads.join(thread);
		threads.clear();
		for (TxSocket tx : sockets) tx.close();
		sockets.clear();
	}
}
