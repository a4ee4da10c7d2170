package com.seltetec.vlc.internal;

import com.sun.jna.PointerType;

/**
 * Opaque native handle of a libvlc media player (libvlc_media_player_t).
 */
public class LibVlcPlayer extends PointerType {
}
