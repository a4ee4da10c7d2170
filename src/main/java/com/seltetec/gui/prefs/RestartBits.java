/*
 * Holds restart flags, each a separate bit, so several can be combined in one int.
 */
package com.seltetec.gui.prefs;

/**
 * Changes that take effect only after a server restart, as bits of PreferencesPanel's restart
 * mask.
 */
final class RestartBits {

    /**
     * Each flag is its own power of two; the next would be 4.
     */
    static final int HTTP_PORT = 1;
    static final int SERVER_NAME = 2;

    private RestartBits() {
    }
}
