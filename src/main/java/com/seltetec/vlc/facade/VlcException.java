/*
 * Checked exception that carries only a message describing a VLC failure.
 */
package com.seltetec.vlc.facade;

public class VlcException extends Exception {
    private static final long serialVersionUID = 1798489643539493290L;

    public VlcException(String message) {
        super(message);
    }
}
