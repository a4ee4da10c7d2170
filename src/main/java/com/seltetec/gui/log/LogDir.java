/*
 * A logback property definer: the logging configuration reads the log folder's path from
 * getPropertyValue, which asks Cfg.LOG_DIR each time.
 */
package com.seltetec.gui.log;

import ch.qos.logback.core.PropertyDefinerBase;

import com.seltetec.srv.Cfg;

/**
 * Gives logback.xml the program's log folder, Cfg.LOG_DIR.
 */
public final class LogDir extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        return Cfg.LOG_DIR.getPath();
    }
}
