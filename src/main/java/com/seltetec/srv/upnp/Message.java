/*
 * Turns one SSDP datagram's text into a message. The first word of the first non-empty line
 * selects a NOTIFY, M-SEARCH or HTTP/1.1 response type. Each later line is split on ':' by
 * Strings.fastCharSingleSplit into an upper-cased name and a trimmed value, kept in arrival order.
 * The sender address and port come from the caller or packet, and the local address is attached
 * once parsing succeeds. The getters read common headers such as NT, ST, MX, NTS, USN and LOCATION
 * from that map.
 */
package com.seltetec.srv.upnp;

import com.seltetec.srv.service.RequestHeaders;
import com.seltetec.util.Streams;
import com.seltetec.util.Strings;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

final class Message {

    private static final String LOCATION = "LOCATION";
    private static final String NT       = "NT";
    private static final String ST       = "ST";
    private static final String MX       = "MX";
    private static final String NTS      = "NTS";
    private static final String USN      = "USN";

    public static enum Type {NOTIFY, SEARCH, HTTP_11};

    private InetAddress host;
    private InetAddress local;
    private int port;
    private Type type;

    /**
     * Names are stored upper-cased, so lookups must use upper-case keys like the constants above.
     * A repeated header keeps its first position, but the later value replaces the earlier one.
     */
    private Map<String, String> body = new LinkedHashMap<>();

    private Message() {
    }

    public InetAddress getHost() {
        return host;
    }

    public InetAddress getLocal() {
        return local;
    }

    public int getPort() {
        return port;
    }

    public Type getType() {
        return type;
    }

    public String getNt() {
        return body.get(NT);
    }

    public String getSt() {
        return body.get(ST);
    }

    public String getMx() {
        return body.get(MX);
    }

    public String getNts() {
        return body.get(NTS);
    }

    public String getLocation() {
        return body.get(LOCATION);
    }

    public String getUsn() {
        return body.get(USN);
    }

    public boolean isHttp11() {
        return type!=null && type==Type.HTTP_11;
    }

    public boolean isNotify() {
        return type!=null && type==Type.NOTIFY;
    }

    public boolean isSearch() {
        return type!=null && type==Type.SEARCH;
    }

    /**
     * Returns the live map rather than a copy, so changes by a caller show in later getter
     * results.
     */
    public Map<String, String> getBody() {
        return body;
    }

    public RequestHeaders getHeaders() {
        return new RequestHeaders(body);
    }

    /**
     * Decodes the datagram as US-ASCII through Net.getAsciiString, using only the received region.
     * Host and port are taken from the sender.
     */
    static Message parse(InetAddress local, DatagramPacket packet) {
        return parse(local, packet.getAddress(), packet.getPort(), Net.getAsciiString(packet));
    }

    static Message parse(InetAddress local, InetAddress host, int port, String text) {

        // Null text yields null, and so does text whose start line is not recognised.
        if(text==null) return null;

        BufferedReader br = new BufferedReader(new StringReader(text));
        boolean first = true;
        Message msg = null;
        Type type;

        while(true) {

            String line = Streams.readLine(br);

            if(line==null) break;

            // Blank lines, including the empty line that ends the header block, are skipped, so
            // parsing runs to the end of the text.
            if(line.length()==0) continue;

            if(first) {

                // The token from Strings.firstPart(line, ' ') must exactly match one of three
                // start words, case-sensitive, or the whole text is rejected with null. For
                // example, 'HTTP/1.1 200 OK' gives HTTP_11.
                String hdr = Strings.firstPart(line, ' ');

                if(hdr.equals("NOTIFY")) {
                    type = Type.NOTIFY;
                } else if(hdr.equals("M-SEARCH")) {
                    type = Type.SEARCH;
                } else if(hdr.equals("HTTP/1.1")) {
                    type = Type.HTTP_11;
                } else {
                    return null;
                }

                msg = new Message();
                msg.host = host;
                msg.port = port;
                msg.type = type;

                first = false;
            } else {
                // Header lines reach this branch only after msg exists. The first non-empty line
                // either created it or returned null.
                String[] nv = Strings.fastCharSingleSplit(line, ':');
                msg.body.put(nv[0].toUpperCase(), Strings.trim(nv[1]));
            }
        }
        Streams.close(br);
        // If the text had no non-empty line, msg is still null here and null is returned.
        if(msg!=null) msg.local = local;
        return msg;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        // Prints host, port and type, then each header in arrival order. The local address is not
        // printed.
        sb.append("HOST: ").append(host).append("\n");
        sb.append("PORT: ").append(port).append("\n");
        sb.append("TYPE: ").append(type).append("\n");

        for(String key : body.keySet()) {
            sb.append(key).append(": ").append(body.get(key)).append("\n");
        }
        return sb.toString();
    }
}
