/*
 * Sends SSDP NOTIFY announcements to the UPnP multicast group from the interface a TxSocket is set
 * to, one datagram per notification type in ntary. buildMsg composes each datagram from the
 * socket's local address, the fixed USN and the NTS value. Alive announcements also carry a
 * LOCATION pointing at description.xml on this host's configured HTTP port, plus CACHE-CONTROL and
 * SERVER headers.
 */
package com.seltetec.srv.upnp;

import com.seltetec.srv.Cfg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Purpose: Multicast UPnP packet
 **/
final class MulticastPacket implements SendPacket {

    private final Upnp upnp;
    private final String     usn;
    private final String     message;
    private final String[]   ntary;

    MulticastPacket(Upnp upnp, String usn, String message, String... ntary) {
        this.upnp = upnp;
        this.usn = usn;
        this.message = message;
        this.ntary = ntary;
    }

    public void send(TxSocket txSocket) throws Exception {

        try {
            // Any exception ends the loop silently, so the remaining types in ntary are not sent
            // on this socket.
            for (String nt : ntary) {

                String msg = buildMsg(txSocket.localAddress, usn, nt, message);
                byte[] bytes = Net.getUTFBytes(msg);

                DatagramPacket ssdpPacket = new DatagramPacket(bytes, bytes.length, Upnp.upnpAddress, Upnp.UPNP_PORT);
                txSocket.socket.send(ssdpPacket);
            }
        } catch (Exception e) {
            // ignore all exceptions
        }
    }

    private static String buildMsg(InetAddress localAddress, String usn, String nt, String message) throws IOException {

        StringBuilder sb = new StringBuilder(128);

        sb.append("NOTIFY * HTTP/1.1").append(CRLF);
        sb.append(Upnp.MSG_HOST).append(CRLF);
        sb.append("NT: ").append(nt).append(CRLF);
        sb.append("NTS: ").append(message).append(CRLF);

        // Only the ALIVE value adds LOCATION, CACHE-CONTROL and SERVER. Any other NTS value sends
        // just the start line, HOST, NT, NTS and USN.
        boolean alive = message.equals(Upnp.ALIVE);

        if (alive) {
            sb.append("LOCATION: http://")
                    .append(localAddress.getHostAddress())
                    .append(PORT_DELIM)
                    .append(Cfg.HTTP_PORT.get())
                    .append("/description.xml").append(CRLF);
        }

        sb.append("USN: ").append(usn);

        // When nt equals the USN itself, USN is sent bare. Otherwise it becomes usn::nt, so uuid:x
        // with nt upnp:rootdevice gives uuid:x::upnp:rootdevice.
        if (!nt.equals(usn)) {
            sb.append("::").append(nt);
        }

        sb.append(CRLF);

        if (alive) {
            sb.append("CACHE-CONTROL: max-age=1800")  .append(CRLF);
            sb.append("SERVER: ")    .append(Cfg.USER_AGENT).append(CRLF);
        }
        // The second CRLF forms the blank line that ends the header block.
        sb.append(CRLF);
        return sb.toString();
    }
}
