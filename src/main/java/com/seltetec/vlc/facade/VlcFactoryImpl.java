/*
 * Forwards every VlcFactory call to libvlc through the LibVlc binding, holding one libvlc instance
 * created in the constructor. Media and player handles come from that instance, and events are
 * routed through the event manager of each handle. isValid reports whether the instance was
 * created, and dispose releases it once.
 */
package com.seltetec.vlc.facade;

import com.seltetec.srv.Cfg;
import com.seltetec.vlc.internal.LibVlc;
import com.seltetec.vlc.internal.LibVlcCallback;
import com.seltetec.vlc.internal.LibVlcEventManager;
import com.seltetec.vlc.internal.LibVlcEventType;
import com.seltetec.vlc.internal.LibVlcInstance;
import com.seltetec.vlc.internal.LibVlcMedia;
import com.seltetec.vlc.internal.LibVlcPlayer;

public class VlcFactoryImpl implements VlcFactory {
    private final LibVlc lib;
    /**
     * Null when libvlc_new failed or after dispose(); not final because dispose clears it.
     */
    private LibVlcInstance vlc;

    /**
     * The options array length is passed with the array. The user agent is set only when the
     * instance was created, so a failed start leaves vlc null without a further native call.
     */
    public VlcFactoryImpl(String[] options) {
        this.lib = LibVlc.INSTANCE;
        this.vlc = this.lib.libvlc_new(options.length, options);
        if (this.vlc != null) {
            this.lib.libvlc_set_user_agent(this.vlc, "selteTec Media Server", Cfg.USER_AGENT);
        }
    }

    public String getVersion() {
        return this.lib.libvlc_get_version();
    }

    public boolean isValid() {
        return this.vlc != null;
    }

    public LibVlcMedia newMedia(String loc) {
        return this.lib.libvlc_media_new_location(this.vlc, loc);
    }

    public LibVlcMedia newMediaFromPath(String path) {
        return this.lib.libvlc_media_new_path(this.vlc, path);
    }

    public void addMediaOption(LibVlcMedia media, String optionName) {
        this.lib.libvlc_media_add_option(media, optionName);
    }

    /**
     * Relies on VlcMediaState declaring its constants in the same order as libvlc numbers its
     * states; for example 3 maps to PLAYING. A number at or beyond values().length would throw
     * ArrayIndexOutOfBoundsException.
     */
    public VlcMediaState getMediaState(LibVlcMedia media) {
        int ord = this.lib.libvlc_media_get_state(media);
        return VlcMediaState.values()[ord];
    }

    /**
     * The event manager is looked up on each call rather than cached. Null is passed as the user
     * data, so the callback must not expect any.
     */
    public void attachMediaCallback(LibVlcMedia media, LibVlcEventType eventType, LibVlcCallback callback) {
        LibVlcEventManager mgr = this.lib.libvlc_media_event_manager(media);
        this.lib.libvlc_event_attach(mgr, eventType.intValue, callback, null);
    }

    /**
     * To remove a registration, pass the same event type and callback that were attached.
     */
    public void detachMediaCallback(LibVlcMedia media, LibVlcEventType eventType, LibVlcCallback callback) {
        LibVlcEventManager mgr = this.lib.libvlc_media_event_manager(media);
        this.lib.libvlc_event_detach(mgr, eventType.intValue, callback, null);
    }

    public void attachPlayerCallback(LibVlcPlayer player, LibVlcEventType eventType, LibVlcCallback callback) {
        LibVlcEventManager mgr = this.lib.libvlc_media_player_event_manager(player);
        this.lib.libvlc_event_attach(mgr, eventType.intValue, callback, null);
    }

    public void detachPlayerCallback(LibVlcPlayer player, LibVlcEventType eventType, LibVlcCallback callback) {
        LibVlcEventManager mgr = this.lib.libvlc_media_player_event_manager(player);
        this.lib.libvlc_event_detach(mgr, eventType.intValue, callback, null);
    }

    public LibVlcPlayer newPlayer(LibVlcMedia media) {
        return this.lib.libvlc_media_player_new_from_media(media);
    }

    public int setVideoTrack(LibVlcPlayer player, int vt) {
        return this.lib.libvlc_video_set_track(player, vt);
    }

    public int play(LibVlcPlayer player) {
        return this.lib.libvlc_media_player_play(player);
    }

    public void stop(LibVlcPlayer player) {
        this.lib.libvlc_media_player_stop(player);
    }

    public void pause(LibVlcPlayer player) {
        this.lib.libvlc_media_player_pause(player);
    }

    public void pause(LibVlcPlayer player, boolean flag) {
        // The native call takes an int, so true is sent as 1 (pause) and false as 0 (resume).
        this.lib.libvlc_media_player_set_pause(player, flag ? 1 : 0);
    }

    public boolean willPlay(LibVlcPlayer player) {
        // Any nonzero native result counts as playable.
        return this.lib.libvlc_media_player_will_play(player) != 0;
    }

    public int setPlayRate(LibVlcPlayer player, float rate) {
        return this.lib.libvlc_media_player_set_rate(player, rate);
    }

    public void setAspectRatio(LibVlcPlayer player, String aspectRatio) {
        this.lib.libvlc_video_set_aspect_ratio(player, aspectRatio);
    }

    public float getPosition(LibVlcPlayer player) {
        return this.lib.libvlc_media_player_get_position(player);
    }

    public void setPosition(LibVlcPlayer player, float position) {
        this.lib.libvlc_media_player_set_position(player, position);
    }

    public long getTime(LibVlcPlayer player) {
        return this.lib.libvlc_media_player_get_time(player);
    }

    public void setTime(LibVlcPlayer player, long time) {
        this.lib.libvlc_media_player_set_time(player, time);
    }

    public void parseMedia(LibVlcMedia media) {
        this.lib.libvlc_media_parse(media);
    }

    /**
     * The null check and reset let dispose be called more than once while releasing the instance
     * only on the first call.
     */
    public void dispose() {
        if (vlc != null) {
            lib.libvlc_release(vlc);
            vlc = null;
        }
    }

    /**
     * A null media is skipped; otherwise its handle is released. Null is always returned so that
     * the caller's reference can be cleared.
     */
    public LibVlcMedia dispose(LibVlcMedia media) {
        if (media != null) {
            lib.libvlc_media_release(media);
        }
        return null;
    }

    /**
     * Works like the media overload: it skips null, releases the player and returns null.
     */
    public LibVlcPlayer dispose(LibVlcPlayer player) {
        if (player != null) {
            lib.libvlc_media_player_release(player);
        }
        return null;
    }

    /*
     * Returns the last libvlc error message of the current thread, clearing it when requested.
     */
    public String getLastError(boolean clear) {
        String err = lib.libvlc_errmsg();
        // Reset happens only when a message exists, so clear=true with no pending error makes no
        // native call.
        if (clear && err != null) {
            this.resetError();
        }
        return err;
    }

    /*
     * Clears the libvlc error status for the current thread, so that a later
     * call to getLastError(boolean) does not return stale error information.
     */
    public void resetError() {
        lib.libvlc_clearerr();
    }
}
