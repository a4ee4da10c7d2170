/*
 * Keeps the process-wide list of usable network interfaces and builds the UDP sockets used on
 * them. start must run first. It fills the list with interfaces that are up, multicast-capable,
 * not loopback, not virtual, not named with the vmnet prefix and holding an IPv4 address, and it
 * throws when none qualify. getSendSockets then opens one sending multicast socket per listed
 * interface, and getReceiveSocket opens one receiving socket joined to the UPnP group on each.
 * Static helpers resolve names and URLs, probe reachability, convert datagram bytes and strings,
 * and pick the local address that shares a subnet with a remote host.
 */
package com.seltetec.srv.upnp;

import com.seltetec.util.Streams;
import com.seltetec.util.Strings;
import com.seltetec.util.UTF8;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose: Network creation and management utilities
 **/
public final class Net {

    private static final Logger log = LoggerFactory.getLogger(Net.class);

    private static final String VMNET = "vmnet";

    /**
     * Charset used to decode incoming datagram text for Message.parse.
     */
    static final Charset ASCII = Charset.forName("US-ASCII");

    private static final Net INSTANCE = new Net();

    /**
     * Filled by start through initNetworkInterfaces, which clears it first, so calling start again
     * replaces the set. The other instance methods read it without synchronization.
     */
    private final List<NetworkInterface> interfaces = new ArrayList<>();

    private Net() {}

    public static Net get() {
        return INSTANCE;
    }

    Net start() throws UpnpException {
        initNetworkInterfaces(interfaces);
        // An empty list is fatal, because every later socket and address method iterates it and
        // would find nothing.
        if(interfaces.size()==0) throw new UpnpException("No suitable network interfaces found");
        return this;
    }

    void stop() {
    }

    /**
     * Null host yields null. An unknown host is rethrown as a RuntimeException wrapping the
     * UnknownHostException.
     */
    public static InetAddress addressByName(String host) {
        if(host==null) return null;
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null spec yields null. A malformed spec is rethrown as a RuntimeException wrapping the
     * MalformedURLException.
     */
    public static URL url(String spec) {
        if(spec==null) return null;
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An IOException from isReachable counts as unreachable.
     */
    public static boolean ping(InetAddress address, int timeOutMillis) {
        if(address==null) return false;
        try {
            return address.isReachable(timeOutMillis);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True only if the URL opens and yields at least one byte. The timeout applies separately to
     * connecting and to reading, and any exception, timeouts included, gives false.
     */
    public static boolean readable(URL url, int timeOutMillis) {
        if(url==null) return false;
        try {
            URLConnection con = url.openConnection();
            con.setAllowUserInteraction(false);
            con.setDoInput(true);
            con.setConnectTimeout(timeOutMillis);
            con.setReadTimeout(timeOutMillis);
            con.setUseCaches(false);
            InputStream is = con.getInputStream();
            boolean valid;
            try {
                // One byte is enough, since read returns -1 only at end of stream. An empty
                // resource therefore counts as not readable.
                valid = is.read() > -1;
            } finally {
                Streams.close(is);
            }
            return valid;
        } catch (Exception e) {
            return false;
        }
    }


    private void initNetworkInterfaces(List<NetworkInterface> iflist) {

        iflist.clear();

        Enumeration<NetworkInterface> ifenum;

        try {
            ifenum = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            log.error("initNetworkInterfaces()", e);
            return;
        }

        if(ifenum==null || !ifenum.hasMoreElements()) return;

        while(ifenum.hasMoreElements())  {

            NetworkInterface iface = ifenum.nextElement();

            if(checkNetworkInterface(iface)) iflist.add(iface);
        }
    }

    /**
     * A SocketException from any status query rejects that interface rather than aborting the
     * scan.
     */
    private static boolean checkNetworkInterface(NetworkInterface iface) {
        try {
            return
                iface !=null && iface.isUp() && iface.supportsMulticast() && !iface.isLoopback() &&
                !iface.isVirtual() && !iface.getName().startsWith(VMNET) && getIPv4Address(iface) !=null;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, or null. An interface with
     * only IPv6 addresses therefore fails checkNetworkInterface.
     */
    private static InetAddress getIPv4Address(NetworkInterface iface) {

        if(iface==null) return null;

        Enumeration<InetAddress> ipenum = iface.getInetAddresses();

        if(ipenum!=null)
            while(ipenum.hasMoreElements())  {

                InetAddress ip = ipenum.nextElement();

                if(ip!=null && !ip.isLoopbackAddress() && ip instanceof Inet4Address) return ip;
            }
        return null;
    }

    /**
     * Unlike getIPv4Address, this collects every non-loopback IPv4 address of every accepted
     * interface, so an interface with two IPv4 addresses contributes both.
     */
    public List<InetAddress> getBindAddresses() {

        List<InetAddress> iplist = new ArrayList<>(interfaces.size()+2);

        for(NetworkInterface iface : interfaces) {

            Enumeration<InetAddress> ipenum = iface.getInetAddresses();

            if(ipenum==null) continue;

            while(ipenum.hasMoreElements())  {

                InetAddress ip = ipenum.nextElement();

                if(ip!=null && ip instanceof Inet4Address && !ip.isLoopbackAddress()) iplist.add(ip);
            }
        }
        return iplist;
    }

    /**
     * Keeps IPv6 as well as IPv4 addresses and skips only loopback. It works on any interface
     * passed in, not just the accepted list.
     */
    static List<InetAddress> getAllAddresses(NetworkInterface iface)  {

        List<InetAddress> iplist = new ArrayList<>(2);

        Enumeration<InetAddress> ipenum = iface.getInetAddresses();

        if(ipenum==null) return iplist;

        while(ipenum.hasMoreElements())  {

            InetAddress ip = ipenum.nextElement();

            if(ip!=null && !ip.isLoopbackAddress()) iplist.add(ip);
        }
        return iplist;
    }

    /**
     * Opens one socket per accepted interface. A socket that fails to configure is logged, closed
     * and skipped, and the method throws only when no socket at all could be made.
     */
    List<TxSocket> getSendSockets() throws Exception {

        List<TxSocket> slist = new ArrayList<>(interfaces.size());

        for(NetworkInterface iface : interfaces) {

            MulticastSocket socket = null;

            try {

                socket = new MulticastSocket();
                // A TTL of 4 limits how many router hops each multicast may cross.
                socket.setTimeToLive(4);
                socket.setNetworkInterface(iface);
                // Passing true disables loopback, a hint asking that this host not receive its own
                // multicasts.
                socket.setLoopbackMode(true);

                // The local address is the interface's first IPv4 address, which MulticastPacket
                // later uses in LOCATION.
                slist.add(new TxSocket(iface, getIPv4Address(iface), socket));

            } catch(Exception e) {
                log.warn("getSendSockets", e);
                close(socket);
            }
        }
        if(slist.size()== 0)
            throw new UpnpException("Unable to allocate send sockets on the host");

        return slist;
    }

    /**
     * One socket bound to the UPnP port receives for all interfaces. A failed join on one
     * interface only logs, so the socket may end up joined on none. Any other failure closes the
     * socket and rethrows.
     */
    RvSocket getReceiveSocket() throws Exception {

        InetSocketAddress groupAddress = new InetSocketAddress(Upnp.upnpAddress, Upnp.UPNP_PORT);
        MulticastSocket socket = null;

        try {
            socket = new MulticastSocket(Upnp.UPNP_PORT);
            socket.setReceiveBufferSize(32768);
            for (NetworkInterface iface : interfaces) {
                try {
                    socket.joinGroup(groupAddress, iface);
                } catch (IOException e) {
                    log.warn("Unable to join multicast group on interface: {}", iface.getName());
                }
            }
            return new RvSocket(socket);
        } catch(Exception e) {
            close(socket);
            log.error("Error creating multicast socket: {}", e.toString());
            throw e;
        }
    }

    /**
     * Always returns null, so a caller can clear its reference in the same statement.
     */
    static MulticastSocket close(MulticastSocket socket) {
        if(socket!=null) socket.close();
        return null;
    }

    /**
     * Decodes only the bytes from the packet's offset for its length. The backing buffer may still
     * hold bytes from a longer, earlier datagram.
     */
    static String getAsciiString(DatagramPacket packet) {
        return new String(packet.getData(), packet.getOffset(), packet.getLength(), ASCII);
    }

    static byte[] getAsciiBytes(String str) {
        return str.getBytes(ASCII);
    }

    static byte[] getUTFBytes(String str) {
        return str.getBytes(UTF8.CHARSET);
    }

    static String toUTF(DatagramPacket packet) {
        return new String(packet.getData(), packet.getOffset(), packet.getLength(), UTF8.CHARSET);
    }

    InetAddress getLocalAddress(InetAddress remoteAddress) {
        return getBindAddressInSubnetOf(remoteAddress);
    }

     private InetAddress getBindAddressInSubnetOf(InetAddress ip) {
        for(NetworkInterface iface : interfaces) {
            List<InterfaceAddress> ialist = iface.getInterfaceAddresses();
            for (InterfaceAddress ifAddress : ialist) {
                if (isInSubnet(ip.getAddress(), ifAddress.getAddress().getAddress(), ifAddress.getNetworkPrefixLength())) {
                    return ifAddress.getAddress();
                }
            }
        }
        return null;
    }

    private static boolean isInSubnet(byte[] ip, byte[] network, short prefix) {
        if (ip.length != network.length) return false;
        // A prefix longer, in whole bytes, than the address is rejected.
        if ((prefix / 8) > ip.length) return false;

        int i = 0;
        while (prefix >= 8 && i < ip.length) {
            if (ip[i] != network[i]) return false;
            ++i;
            prefix -= 8;
        }
        // full-length prefix: every byte already matched
        if (i == ip.length) return true;
        // At this point 0 <= prefix < 8. A remainder of 0 gives shift 8 and mask 0, which matches
        // any byte.
        int shift = 8 - prefix;
        byte mask = (byte) ((~((1 << shift) - 1)) & 0xff);
        return (ip[i] & mask) == (network[i] & mask);
    }

    /**
     * Returns the first non-loopback IPv4 address of the socket's outgoing interface, or null.
     */
    static InetAddress getLocalAddress(MulticastSocket socket) throws SocketException {
        return getIPv4Address(socket.getNetworkInterface());
    }

    /**
     * Diagnostic entry point that runs interface discovery and prints each accepted interface's
     * name with its hardware address, formatted by Strings.byte2hex.
     */
    public static void main(String[] args) throws Exception  {

        List<NetworkInterface> iflist = Net.get().start().interfaces;

        for(NetworkInterface iface : iflist) {
            System.out.println(iface.getName()+": "+ Strings.byte2hex(iface.getHardwareAddress()));

        }


    }
}
