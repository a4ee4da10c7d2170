/*
 * Singleton SendPacket whose send ignores the given socket and does nothing.
 */
package com.seltetec.srv.upnp;

class DisposePacket implements SendPacket {

    static final DisposePacket INSTANCE = new DisposePacket();

    private DisposePacket() {
    }

    public void send(TxSocket txSocket)  {
    }
}
