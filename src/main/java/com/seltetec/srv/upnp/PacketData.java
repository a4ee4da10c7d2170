/*
 * Immutable record of one received datagram: its text, the sender's address and port, and a
 * received address. Equality and hash use only the text and the sender address. Identical text
 * from the same host is therefore equal across different ports or received addresses, and a set or
 * map keeps one such entry.
 */
package com.seltetec.srv.upnp;

import java.net.InetAddress;

final class PacketData {

    final InetAddress received;
    final String text;
    final InetAddress host;
    final int port;

    PacketData(String text, InetAddress host, int port, InetAddress received) {
        this.text = text;
        this.host = host;
        this.port = port;
        this.received = received;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PacketData that = (PacketData) o;

        if (!host.equals(that.host)) return false;
        if (!text.equals(that.text)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = text.hashCode();
        result = 31 * result + host.hashCode();
        return result;
    }
}
