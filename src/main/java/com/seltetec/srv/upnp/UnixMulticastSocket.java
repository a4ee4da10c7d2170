/*
 * Creates a multicast socket with address reuse and SO_REUSEPORT set before it is bound, so more
 * than one process can bind the same port. The static block looks up DatagramSocket's private
 * getImpl method and oldImpl field once through reflection. The constructor uses getSocketOptions,
 * which calls getImpl on this socket, to reach the implementation object, then calls its
 * socketSetOption method before binding. If a lookup finds nothing, the field stays null and any
 * later use of it throws.
 */
package com.seltetec.srv.upnp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends standard {@link MulticastSocket}, added by {@value SO_REUSEPORT} option
 * This allows to subscribe multiple processes to the same ip/port
 */
class UnixMulticastSocket extends MulticastSocket {
	private static final Logger log = LoggerFactory.getLogger(UnixMulticastSocket.class);

	private static final int SO_REUSEPORT = SocketOptions.SO_REUSEPORT;

	private static Method getImpl = null;
	private static Field oldImpl = null;

	static {
		Method[] methods = DatagramSocket.class.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getName().equals("getImpl")) {
				m.setAccessible(true);
				getImpl = m;
				break;
			}
		}

		Field[] fields = DatagramSocket.class.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals("oldImpl")) {
				f.setAccessible(true);
				oldImpl = f;
				break;
			}
		}
	}

	UnixMulticastSocket(int port) throws IOException {
		// A null address gives an unbound socket, so the reuse options below can still take effect
		// before the bind.
		super((SocketAddress) null);
		try {
			setReuseAddress(true);
			SocketOptions socketOptions = getSocketOptions();
			Method[] methods = socketOptions.getClass().getDeclaredMethods();
			// Only the first declared method named socketSetOption is invoked; if the
			// implementation class declares none, the socket is bound without SO_REUSEPORT.
			for (Method m : methods) {
				if (m.getName().equals("socketSetOption")) {
					m.setAccessible(true);
					try {
						// Failures of the call are only logged, so binding goes ahead even when
						// SO_REUSEPORT could not be set.
						m.invoke(socketOptions, SO_REUSEPORT, Boolean.TRUE);
					}
					catch (IllegalAccessException e) {
						log.error(e.toString());
					}
					catch (InvocationTargetException e) {
						log.error(e.getCause().toString());
					}
					break;
				}
			}
			bind(new InetSocketAddress(port));
		}
		catch (IOException | RuntimeException e) {
			// The socket was created above, so it is closed before the failure is passed on.
			close();
			throw e;
		}
	}

	/**
	 * Reads DatagramSocket's private oldImpl flag for this instance; an access failure is rethrown
	 * as a SocketException.
	 */
	private boolean isOldImpl() throws SocketException {
		try {
			return oldImpl.getBoolean(this);
		}
		catch (IllegalAccessException e) {
			throw new SocketException(e.toString());
		}
	}

	/**
	 * An access failure or an exception thrown by getImpl becomes a SocketException that carries
	 * the message text.
	 */
	private SocketOptions getSocketOptions() throws SocketException {
		try {
			return (SocketOptions) getImpl.invoke(this);
		}
		catch (IllegalAccessException e) {
			throw new SocketException(e.toString());
		}
		catch (InvocationTargetException e) {
			throw new SocketException(e.getCause().toString());
		}
	}

	public static void main(String[] args) throws Exception {
		MulticastSocket mc = new UnixMulticastSocket(Upnp.UPNP_PORT);
		mc.joinGroup(Upnp.upnpAddress);
		System.out.println(mc);
		mc.close();
	}
}
