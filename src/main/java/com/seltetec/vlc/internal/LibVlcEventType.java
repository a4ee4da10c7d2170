/*
 * Gives each event the number libvlc uses, passed as eventType to libvlc_event_attach and
 * libvlc_event_detach. The declaration order differs from those numbers, so intValue, never
 * ordinal(), is what goes to native code.
 */
package com.seltetec.vlc.internal;

/**
 * The media and media player events of libvlc 3 (libvlc_event_e); intValue is the native number.
 */
public enum LibVlcEventType {
    MediaMetaChanged(0x0),
    MediaSubItemAdded(0x1),
    MediaDurationChanged(0x2),
    MediaParsedChanged(0x3),
    MediaFreed(0x4),
    MediaStateChanged(0x5),
    MediaSubItemTreeAdded(0x6),

    /**
     * Player events count up from 0x100, so they never collide with the media events below 0x100;
     * MediaPlayerEndReached, for example, is 0x109, which is 265.
     */
    MediaPlayerMediaChanged(0x100),
    MediaPlayerNothingSpecial(0x101),
    MediaPlayerOpening(0x102),
    MediaPlayerBuffering(0x103),
    MediaPlayerPlaying(0x104),
    MediaPlayerPaused(0x105),
    MediaPlayerStopped(0x106),
    MediaPlayerForward(0x107),
    MediaPlayerBackward(0x108),
    MediaPlayerEndReached(0x109),
    MediaPlayerEncounteredError(0x10a),
    MediaPlayerTimeChanged(0x10b),
    MediaPlayerPositionChanged(0x10c),
    MediaPlayerSeekableChanged(0x10d),
    MediaPlayerPausableChanged(0x10e),
    MediaPlayerTitleChanged(0x10f),
    MediaPlayerSnapshotTaken(0x110),
    MediaPlayerLengthChanged(0x111),
    MediaPlayerVout(0x112),
    MediaPlayerScrambledChanged(0x113),
    MediaPlayerESAdded(0x114),
    MediaPlayerESDeleted(0x115),
    MediaPlayerESSelected(0x116),
    MediaPlayerCorked(0x117),
    MediaPlayerUncorked(0x118),
    MediaPlayerMuted(0x119),
    MediaPlayerUnmuted(0x11a),
    MediaPlayerAudioVolume(0x11b),
    MediaPlayerAudioDevice(0x11c),
    MediaPlayerChapterChanged(0x11d);

    /**
     * Fixed per constant by its constructor and never changed afterwards.
     */
    public final int intValue;

    private LibVlcEventType(int intValue) {
        this.intValue = intValue;
    }
}
