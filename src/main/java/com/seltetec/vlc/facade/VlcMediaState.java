/*
 * Media states, in the order of libvlc's state numbering, from zero.
 */
package com.seltetec.vlc.facade;

public enum VlcMediaState {
    NOTHINGSPECIAL, // 0
    OPENING,
    BUFFERING,
    PLAYING,
    PAUSED,         // 4
    STOPPED,
    ENDED,
    ERROR
}
