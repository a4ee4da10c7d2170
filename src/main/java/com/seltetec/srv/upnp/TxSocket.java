/*
 * Groups one outgoing multicast socket with the interface it is set to and that interface's first
 * IPv4 address, which MulticastPacket uses in LOCATION. close closes the socket even if it is
 * already closed.
 */
package com.seltetec.srv.upnp;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

final class TxSocket {
    final NetworkInterface networkInterface;
    final InetAddress localAddress;
    final MulticastSocket socket;

    TxSocket(NetworkInterface networkInterface, InetAddress localAddress, MulticastSocket socket) {
        this.networkInterface = networkInterface;
        this.localAddress = localAddress;
        this.socket = socket;
    }

    void close() {
        socket.close();
    }
}
