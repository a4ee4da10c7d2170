/*
 * Lets callers open the log window, test whether it has closed, and bring it to the front.
 */
package com.seltetec.gui.log;

/**
 * A window showing the program's log.
 */
public interface ILogWindow {

    int open();

    boolean isClosed();

    /** Brings the open window to the front. */
    void activate();
}
