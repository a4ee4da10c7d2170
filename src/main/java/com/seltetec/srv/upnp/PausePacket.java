/*
 * SendPacket that ignores the socket and calls Threads.sleep with its fixed pause. PAUSE_200 is a
 * shared instance whose pause is 200.
 */
package com.seltetec.srv.upnp;

import com.seltetec.util.Threads;

final class PausePacket implements SendPacket {

    static final PausePacket PAUSE_200 = new PausePacket(200);

    private final long pause;

    PausePacket(long pause) {
        this.pause = pause;
    }

    public void send(TxSocket txSocket)  {
        Threads.sleep(pause);
    }

}
