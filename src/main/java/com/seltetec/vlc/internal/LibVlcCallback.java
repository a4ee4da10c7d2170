/*
 * Native callback type that JNA turns into a function pointer for libvlc_event_attach.
 */
package com.seltetec.vlc.internal;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * libvlc_callback_t: called on a libvlc thread with the event (a libvlc_event_t) and the user
 * data given to libvlc_event_attach.
 */
public interface LibVlcCallback extends Callback {
    void callback(Pointer event, Pointer userData);
}
