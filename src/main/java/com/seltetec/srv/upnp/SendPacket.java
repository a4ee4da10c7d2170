/*
 * Contract for work done with one TxSocket, plus the CRLF line ending and port separator that the
 * message builders share.
 */
package com.seltetec.srv.upnp;

interface SendPacket {
    String CRLF = "\r\n";
    char PORT_DELIM = ':';

    void send(TxSocket txSocket) throws Exception;
}
