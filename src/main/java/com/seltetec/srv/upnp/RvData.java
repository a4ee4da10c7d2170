/*
 * Remembers the last message text and when it was stored. compare is true only for the same text
 * with now minus stamp below lessThan: stamp 1000, now 1400 and lessThan 500 give true. set
 * replaces both values.
 */
package com.seltetec.srv.upnp;

final class RvData {
    private String data;
    private long   stamp;

    RvData(String data, long stamp) {
        this.data = data;
        this.stamp = stamp;
    }

    boolean compare(String msg, long now, long lessThan) {
        return data.equals(msg) && (now - stamp) < lessThan;
    }

    void set(String msg, long now) {
        data = msg;
        stamp = now;
    }
}
