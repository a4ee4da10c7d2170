/*
 * Runs the SSDP side of a media server. start brings up Net and then, in this order, one send
 * thread per send socket, a response thread that parses queued datagrams, an optional listener
 * that fills that queue, a renderer search thread and a periodic alive thread. stop interrupts and
 * joins those threads, then shuts down the senders and Net. The response thread delivers parsed
 * messages to onMessage. NOTIFY messages from MediaRenderer:1 devices add or remove renderers on
 * the Server, and M-SEARCH requests for an advertised target are answered from the matching local
 * address. send and sendFromAddress do nothing while senders is null.
 */
package com.seltetec.srv.upnp;

import com.seltetec.srv.Server;
import com.seltetec.util.Maps;
import com.seltetec.util.Threads;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Upnp {
	static final Logger log = LoggerFactory.getLogger(Upnp.class);

	public static final String SSDP_ALL = "ssdp:all";
	public static final String UPNP_ROOTDEVICE = "upnp:rootdevice";
	public static final String UPNP_CONTENT_DIRECTORY_1 = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String UPNP_MEDIA_SERVER_1 = "urn:schemas-upnp-org:device:MediaServer:1";
	public static final String UPNP_CONNECTION_MANAGER_1 = "urn:schemas-upnp-org:service:ConnectionManager:1";
	public static final String UPNP_MS_RECEIVER_REGISTRATOR_1 = "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1";
	public static final String UPNP_MEDIA_RENDERER_1 = "urn:schemas-upnp-org:device:MediaRenderer:1";
	public static final String UPNP_MEDIA_RENDERER_2 = "urn:schemas-upnp-org:device:MediaRenderer:2";

	public static final String HTTP_11 = "HTTP/1.1";
	public static final String NOTIFY = "NOTIFY";
	public static final String M_SEARCH = "M-SEARCH";
	static final String CRLF = "\r\n";
	private final char PORT_DELIM = ':';

	static final String UPNP_HOST = "239.255.255.250";
	static final InetAddress upnpAddress;

	public static final int UPNP_PORT = 1900;
	static final String MSG_HOST = "HOST: " + UPNP_HOST + ':' + UPNP_PORT;
	public static final String ALIVE = "ssdp:alive";
	public static final String BYEBYE = "ssdp:byebye";

	static {
		try {
			// A failure here aborts loading of the class, so every user of upnpAddress can rely on
			// it being set.
			upnpAddress = InetAddress.getByName(UPNP_HOST);
		}
		catch (UnknownHostException e) {
			log.error("Multicast address failure", e);
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Server srv;

	private UpnpAliveThread aliveThread;
	private UpnpResponseThread responseThread;
	private UpnpSearchThread searchThread;
	private UpnpSenders senders;
	private UpnpListenerThread listenerThread;
	/**
	 * Set when no receive socket could be obtained; the search thread then keeps searching even
	 * when constant discovery is not configured.
	 */
	private boolean invalidListener;

	public Upnp(Server srv) {
		this.srv = srv;
	}

	public void start() throws Exception {
		// Stopping first lets start be called again without leaving the previous threads, senders
		// and sockets running.
		stop();

		Net.get().start();
		RvSocket rvSocket = null;
		try {
			rvSocket = Net.get().getReceiveSocket();
		}
		catch (Exception e) {
			rvSocket = null;
		}
		invalidListener = rvSocket == null;

		senders = new UpnpSenders(Net.get().getSendSockets());
		senders.start();

		responseThread = new UpnpResponseThread(this);
		responseThread.start();
		if (rvSocket != null) {
			// The listener writes into the response thread's queue, so the response thread has to
			// be created first.
			listenerThread = new UpnpListenerThread(rvSocket, responseThread.getQueue());
			listenerThread.start();
		}
		else {
			log.debug("Using constant device discovery mode");
		}

		searchThread = new UpnpSearchThread(srv, this);
		searchThread.start();

		aliveThread = new UpnpAliveThread(this);
		aliveThread.start();
	}

	public void stop() {
		// Every thread is interrupted before any join, so they wind down together. The senders are
		// stopped only after these threads are joined, so nothing queues packets on them
		// afterwards.
		Threads.interrupt(searchThread, aliveThread, listenerThread, responseThread);
		Threads.join(searchThread, aliveThread, listenerThread, responseThread);
		searchThread = null;
		aliveThread = null;
		listenerThread = null;
		responseThread = null;

		if (senders != null) {
			senders.stop();
			senders = null;
		}
		Net.get().stop();
	}

	public InetAddress getUpnpAddress() {
		return upnpAddress;
	}

	public void sendAlive() {
		sendAlive(false);
	}

	/**
	 * With onlyUSN set, only the USN itself is announced. Otherwise the root device, USN, media
	 * server and two services are announced. The packet goes out twice with a PausePacket queued
	 * between the copies on every sender.
	 */
	public void sendAlive(boolean onlyUSN) {
		if (!onlyUSN) log.debug("Sending Alive");
		String usn = srv.getUSN();
		MulticastPacket packet;
		if (onlyUSN) {
			packet = new MulticastPacket(this, usn, ALIVE, usn);
		}
		else {
			packet = new MulticastPacket(this, usn, ALIVE, UPNP_ROOTDEVICE, usn,
					UPNP_MEDIA_SERVER_1, UPNP_CONTENT_DIRECTORY_1, UPNP_CONNECTION_MANAGER_1);
		}
		send(packet);
		send(PausePacket.PAUSE_200);
		send(packet);
	}

	public void sendByeBye() {
		String usn = srv.getUSN();
		MulticastPacket byeBye = new MulticastPacket(this, srv.getUSN(), Upnp.BYEBYE,
				UPNP_ROOTDEVICE, usn,
				UPNP_MEDIA_SERVER_1, UPNP_CONTENT_DIRECTORY_1, UPNP_CONNECTION_MANAGER_1);
		send(byeBye);
		send(PausePacket.PAUSE_200);
		send(byeBye);
	}

	void send(SendPacket packet) {
		if (senders != null) {
			senders.sendAll(packet);
		}
	}

	/**
	 * Only the sender whose socket's local address equals localAddress gets the packet; if none
	 * matches, nothing is sent.
	 */
	void sendFromAddress(SendPacket packet, InetAddress localAddress) {
		if (senders != null) {
			senders.sendFromAddress(packet, localAddress);
		}
	}

	/**
	 * Returns 0 while stopped; the search thread sizes its wait latch with this count.
	 */
	int getSendersCount() {
		return senders != null ? senders.size() : 0;
	}

	boolean isInvalidListener() {
		return invalidListener;
	}

	void onMessage(Message msg) {
		switch (msg.getType()) {
			case SEARCH:
				onSearch(msg);
				break;
			case NOTIFY:
				onNotify(msg);
				break;
			default:
				log.debug("Unknown message type: {}", msg.getType());
		}
	}

	private void onNotify(Message msg) {
		// Only MediaRenderer:1 notifications count, so MediaRenderer:2 announcements are ignored
		// here. An alive notification without a LOCATION is also dropped.
		if (!UPNP_MEDIA_RENDERER_1.equals(msg.getNt())) return;
		if (ALIVE.equals(msg.getNts())) {
			if (msg.getLocation() != null) {
				log.debug("Alive: {}", msg.getLocation());
				srv.getRenderer(msg.getHost().getHostAddress(),
						msg.getLocation(), msg.getHeaders());
			}
		}
		else if (BYEBYE.equals(msg.getNts())) {
			srv.removeRenderer(msg.getHost().getHostAddress());
		}

	}

	private void onSearch(Message msg) {
		String st = msg.getSt();
		// The accepted set is rebuilt for each request from the server's current USN.
		if (!getSearchSet().contains(st)) return;
		log.debug("M-SEARCH: {}, {}", msg.getHost(), msg.getSt());

		InetAddress localAddress = msg.getLocal();
		// The reply has to leave through the interface that received the request, so it is skipped
		// when no local address matched.
		if (localAddress == null) {
			log.warn("Unable to match local address for search request from: {}", msg.getHost());
			return;
		}

		List<String> mlist;
		// For example, ST "ssdp:all" is answered with six targets, while ST equal to the
		// ContentDirectory:1 service falls through to the last branch and is answered with that
		// one target.
		if (st.equals(SSDP_ALL)) {
			mlist = Arrays.asList(UPNP_ROOTDEVICE, srv.getUSN(),
					UPNP_MEDIA_SERVER_1, UPNP_CONTENT_DIRECTORY_1, UPNP_CONNECTION_MANAGER_1,
					UPNP_MS_RECEIVER_REGISTRATOR_1);
		}
		else if (st.equals(UPNP_ROOTDEVICE)) {
			mlist = Arrays.asList(UPNP_ROOTDEVICE);
		}
		else if (st.equals(srv.getUSN())) {
			mlist = Arrays.asList(srv.getUSN());
		}
		else {
			mlist = Arrays.asList(st);
		}

		sendFromAddress(new SearchResponsePacket(this, srv.getUSN(), msg, mlist), localAddress);
	}

	private Set<String> getSearchSet() {
		return Maps.hashSet(
				SSDP_ALL,
				UPNP_ROOTDEVICE,
				UPNP_MEDIA_SERVER_1,
				UPNP_CONTENT_DIRECTORY_1,
				UPNP_CONNECTION_MANAGER_1,
				srv.getUSN());
	}

	public void dispose() {
	}
}
