package com.seltetec.vlc.internal;

import com.sun.jna.PointerType;

/**
 * Opaque native handle of a libvlc instance (libvlc_instance_t).
 */
public class LibVlcInstance extends PointerType {
}
