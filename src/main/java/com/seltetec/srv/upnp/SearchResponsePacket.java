/*
 * Answers an M-SEARCH with one unicast HTTP/1.1 200 response per search target in mlist, sent to
 * the searcher's address and port. It first rewrites each mlist entry in place into the full
 * response text. LOCATION in that text is built from the local address the search arrived on. If
 * MX parses, it sleeps a random time within the clamped MX window before sending.
 */
package com.seltetec.srv.upnp;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.util.Time;
import com.seltetec.util.Strings;
import com.seltetec.util.Threads;

import java.net.DatagramPacket;
import java.util.Date;
import java.util.List;

/**
 * Purpose: Search response UPnP packet
 **/
class SearchResponsePacket implements SendPacket {

    private Upnp upnp;
    private String myusn;
    private Message search;
    private List<String> mlist;

    SearchResponsePacket(Upnp upnp, String usn, Message search, List<String> mlist) {
        this.upnp = upnp;
        this.myusn= usn;
        this.search = search;
        this.mlist = mlist;
    }

    public void send(TxSocket txSocket) throws Exception {

        String message = Strings.concat(
            "HTTP/1.1 200 OK", CRLF,
            "CACHE-CONTROL: max-age=1200", CRLF,
            "DATE: ", Time.getGmtServerFormat(new Date()), " GMT", CRLF,
             "LOCATION: http://", search.getLocal().getHostAddress(), PORT_DELIM, Cfg.HTTP_PORT.get(), "/description.xml",CRLF,
                    "SERVER: ", Cfg.USER_AGENT, CRLF,
                    "EXT: ", CRLF,
                    "Content-Length: 0", CRLF);

        String mst;

        for(int i = 0; i < mlist.size(); i++) {

            mst = mlist.get(i);

            // USN is bare when the target equals the device USN. Otherwise it is usn::target, so
            // uuid:x with target upnp:rootdevice gives uuid:x::upnp:rootdevice.
            String usn = mst.equals(myusn) ? myusn : myusn + "::" + mst;

            // mlist is overwritten in place. Sending this packet a second time would wrap the
            // already-built responses again.
            mlist.set(i, Strings.concat(
                message,
                "USN: ", usn, CRLF,
                "ST: ", mst, CRLF,
                CRLF));
        }

        Integer mx = Strings.parseInt(search.getMx());

        if(mx!=null) {

            // An MX of 0 or 120 is clamped to 5. A null from Strings.parseInt skips the delay
            // entirely.
            if(mx < 1 || mx > 5) {
                mx = 5;
            }

            // A false return from Threads.sleep ends send without any response going out.
            if(!Threads.sleep(Threads.getRandomInt(mx*1000))) return; // random sleep up to mx seconds
        }

        for(int i=0; i<mlist.size();i++) {

            // An interrupt stops sending the remaining responses.
            if(Threads.isInterrupted()) break;

            byte[] bytes = Net.getUTFBytes(mlist.get(i));
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, search.getHost(), search.getPort());
            txSocket.socket.send(packet);
        }
    }
}
