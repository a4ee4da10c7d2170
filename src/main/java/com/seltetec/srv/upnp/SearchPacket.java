/*
 * Searches for media renderers on one send socket. It multicasts an M-SEARCH for the media
 * renderer type up to three times and waits up to 400 ms for one reply after each. A reply from a
 * new sender that parses as an HTTP/1.1 response with a LOCATION is passed to the server when no
 * renderer exists yet for that IP, and clientFound is set. The found set and the latch are shared
 * with other instances running on other sockets.
 */
package com.seltetec.srv.upnp;

import com.seltetec.srv.Server;
import com.seltetec.util.Strings;
import com.seltetec.util.Threads;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

final class SearchPacket implements SendPacket {

    /**
     * A reply longer than 1024 bytes is truncated to this size by receive.
     */
    private static final int RV_SIZE = 1024;

    /**
     * Built once for every instance. MX 1 asks responders to answer within one second.
     */
    private static final byte[] SEARCH_MSG = Net.getUTFBytes(Strings.concat(
        "M-SEARCH * HTTP/1.1", CRLF,
        Upnp.MSG_HOST, CRLF,
        "MAN: \"ssdp:discover\"", CRLF,
        "MX: 1", CRLF,
        "ST: ", Upnp.UPNP_MEDIA_RENDERER_1, CRLF, CRLF));

    private final Server srv;
    private final Set<InetAddress> found;
    private final CountDownLatch latch;
    private final AtomicBoolean clientFound;

    SearchPacket(Server srv, Set<InetAddress> found, CountDownLatch latch, AtomicBoolean clientFound) {
        this.srv = srv;
        this.found = found;
        this.latch = latch;
        this.clientFound = clientFound;
    }

    public void send(TxSocket txSocket) throws Exception {
        try {
            search(txSocket);
        } catch (Exception e) {
            UpnpSearchThread.log.error("Search error", e);
        } finally {
            // The latch counts down even after an error, so a failed search never leaves a waiter
            // one count short.
            if(latch!=null) latch.countDown();
        }
    }

    public void search(TxSocket txSocket) throws Exception{

        MulticastSocket socket = txSocket.socket;
        // A 400 ms receive timeout bounds each of the three rounds, so on a silent network one
        // search takes about 1.2 s.
        socket.setSoTimeout(400);

        DatagramPacket spacket = new DatagramPacket(SEARCH_MSG, 0, SEARCH_MSG.length, Upnp.upnpAddress, Upnp.UPNP_PORT);
        DatagramPacket rpacket = new DatagramPacket(new byte[RV_SIZE], 0, RV_SIZE);
        InetAddress remoteAddress;

        // Each round sends one query and reads at most one reply. Extra replies stay in the socket
        // buffer for later rounds' receive calls.
        for(int i = 0; i < 3; i++ ) {

            if(Threads.isInterrupted()) break;

            socket.send(spacket);
            // The length is reset to the full buffer because receive shrinks it to the size of the
            // last datagram.
            rpacket.setLength(RV_SIZE);

            try {
                socket.receive(rpacket);
            } catch(SocketTimeoutException e) {
                continue;
            }

            if(Threads.isInterrupted()) return;

            remoteAddress = rpacket.getAddress();

            // found is shared across threads, so the check and add run under its lock. An address
            // is handled only by the first search that hears it, even if its reply then fails to
            // parse.
            synchronized(found) {
                if(found.contains(remoteAddress)) {
                    continue;
                } else {
                    found.add(remoteAddress);
                }
            }

            Message msg = Message.parse(socket.getLocalAddress(), rpacket);

            if(msg==null || !msg.isHttp11() || Strings.empty(msg.getLocation())) {
                continue;
            }

            String ip = msg.getHost().getHostAddress();

            // The one-argument getRenderer is used as a lookup. The three-argument form gets the
            // IP, the LOCATION value and all reply headers, and it is called only when the lookup
            // returns null.
            if(srv.getRenderer(ip)==null) {
                srv.getRenderer(msg.getHost().getHostAddress(), msg.getLocation(), msg.getHeaders());
                clientFound.set(true);
            }
        }
    }
}
