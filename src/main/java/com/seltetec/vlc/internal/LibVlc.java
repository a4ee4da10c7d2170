/*
 * Declares the libvlc entry points that JNA binds by method name, each typed with its own opaque
 * handle class so an instance, a media, a player and an event manager cannot be passed in each
 * other's place. A media needs an instance and a player is made from a media, so handles are
 * created in that order, and each release call frees its matching handle.
 */
package com.seltetec.vlc.internal;

import com.seltetec.util.Platform;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * JNA binding of the libvlc functions the server uses. The library ("libvlc" on Windows, "vlc"
 * elsewhere) is loaded once, at class load, from the paths VlcPlugin registers or the system's.
 */
public interface LibVlc extends Library {

    /**
     * Interface fields are set when the interface is first used; if loading fails, that
     * initialisation fails and every later use of LibVlc throws NoClassDefFoundError.
     */
    public static final LibVlc INSTANCE = Native.loadLibrary(Platform.isWin() ? "libvlc" : "vlc", LibVlc.class);

    // core

    LibVlcInstance libvlc_new(int argc, String[] argv);

    void libvlc_release(LibVlcInstance instance);

    void libvlc_set_user_agent(LibVlcInstance instance, String name, String http);

    String libvlc_get_version();

    /**
     * The message of the last error of the calling thread, or null.
     */
    String libvlc_errmsg();

    /**
     * Clears the calling thread's error, so a later libvlc_errmsg reports only errors raised after
     * this call.
     */
    void libvlc_clearerr();

    // events

    int libvlc_event_attach(LibVlcEventManager manager, int eventType, LibVlcCallback callback, Pointer userData);

    /**
     * Needs the same callback object and userData that were given to attach; JNA keeps a
     * callback's native stub only while the Java object is reachable, so it has to stay referenced
     * until it is detached.
     */
    void libvlc_event_detach(LibVlcEventManager manager, int eventType, LibVlcCallback callback, Pointer userData);

    // media

    LibVlcMedia libvlc_media_new_location(LibVlcInstance instance, String mrl);

    LibVlcMedia libvlc_media_new_path(LibVlcInstance instance, String path);

    /**
     * Options are read when the media is opened, so they have to be added before the player
     * starts.
     */
    void libvlc_media_add_option(LibVlcMedia media, String option);

    /**
     * A libvlc_state_t: 0 nothing special, 1 opening, 2 buffering, 3 playing, 4 paused, 5 stopped,
     * 6 ended, 7 error.
     */
    int libvlc_media_get_state(LibVlcMedia media);

    LibVlcEventManager libvlc_media_event_manager(LibVlcMedia media);

    void libvlc_media_parse(LibVlcMedia media);

    /**
     * Drops this reference only; a player made from the media holds its own reference, so the
     * media can be released once the player exists.
     */
    void libvlc_media_release(LibVlcMedia media);

    // media player

    LibVlcPlayer libvlc_media_player_new_from_media(LibVlcMedia media);

    void libvlc_media_player_release(LibVlcPlayer player);

    LibVlcEventManager libvlc_media_player_event_manager(LibVlcPlayer player);

    /**
     * 0 when playback started, -1 on error.
     */
    int libvlc_media_player_play(LibVlcPlayer player);

    void libvlc_media_player_stop(LibVlcPlayer player);

    void libvlc_media_player_pause(LibVlcPlayer player);

    /**
     * pause: 1 pauses, 0 resumes.
     */
    void libvlc_media_player_set_pause(LibVlcPlayer player, int pause);

    /**
     * 1 when the player is able to play, 0 otherwise.
     */
    int libvlc_media_player_will_play(LibVlcPlayer player);

    int libvlc_media_player_set_rate(LibVlcPlayer player, float rate);

    float libvlc_media_player_get_position(LibVlcPlayer player);

    void libvlc_media_player_set_position(LibVlcPlayer player, float position);

    /**
     * Milliseconds.
     */
    long libvlc_media_player_get_time(LibVlcPlayer player);

    void libvlc_media_player_set_time(LibVlcPlayer player, long time);

    // video

    int libvlc_video_set_track(LibVlcPlayer player, int track);

    void libvlc_video_set_aspect_ratio(LibVlcPlayer player, String aspectRatio);

}
