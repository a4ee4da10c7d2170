package com.seltetec.vlc.internal;

import com.sun.jna.PointerType;

/**
 * Opaque native handle of the event manager of a libvlc media or player (libvlc_event_manager_t).
 */
public class LibVlcEventManager extends PointerType {
}
