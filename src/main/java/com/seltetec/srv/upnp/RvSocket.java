/*
 * Holds the receiving multicast socket. close returns early when the socket is already closed, so
 * calling it more than once is harmless.
 */
package com.seltetec.srv.upnp;

import java.net.MulticastSocket;

final class RvSocket {
    final MulticastSocket socket;

    RvSocket(MulticastSocket socket) {
        this.socket = socket;
    }

    void close() {
        if(socket.isClosed()) return;
        socket.close();
    }
}
