package com.seltetec.vlc.internal;

import com.sun.jna.PointerType;

/**
 * Opaque native handle of a libvlc media (libvlc_media_t).
 */
public class LibVlcMedia extends PointerType {
}
