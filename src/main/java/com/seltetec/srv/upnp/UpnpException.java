/*
 * A checked exception that carries only a message, so callers must catch or declare UPnP failures.
 */
package com.seltetec.srv.upnp;

/**
 * A UPnP network failure, such as no interface to announce on.
 */
public class UpnpException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpnpException(String message) {
        super(message);
    }
}
