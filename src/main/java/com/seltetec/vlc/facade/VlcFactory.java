/*
 * Facade over a native VLC library: it creates and configures media, attaches and detaches event
 * callbacks, builds and controls players, and releases native handles. A typical flow is newMedia
 * or newMediaFromPath, then addMediaOption, then newPlayer and play, and finally dispose of the
 * player, the media and the factory.
 */
package com.seltetec.vlc.facade;

import com.seltetec.vlc.internal.LibVlcCallback;
import com.seltetec.vlc.internal.LibVlcEventType;
import com.seltetec.vlc.internal.LibVlcMedia;
import com.seltetec.vlc.internal.LibVlcPlayer;

public interface VlcFactory {
    boolean isValid();

    String getVersion();

    /**
     * When needReset is true, the error state is also cleared, as resetError does.
     */
    String getLastError(boolean needReset);

    void resetError();

    void dispose();

    LibVlcMedia newMedia(String location);

    LibVlcMedia newMediaFromPath(String path);

    void addMediaOption(LibVlcMedia media, String option);

    VlcMediaState getMediaState(LibVlcMedia media);

    void attachMediaCallback(LibVlcMedia media, LibVlcEventType type, LibVlcCallback callback);

    void detachMediaCallback(LibVlcMedia media, LibVlcEventType type, LibVlcCallback callback);

    LibVlcPlayer newPlayer(LibVlcMedia media);

    void attachPlayerCallback(LibVlcPlayer player, LibVlcEventType type, LibVlcCallback callback);

    void detachPlayerCallback(LibVlcPlayer player, LibVlcEventType type, LibVlcCallback callback);

    int setVideoTrack(LibVlcPlayer player, int trackNumber);

    int play(LibVlcPlayer player);

    void stop(LibVlcPlayer player);

    void pause(LibVlcPlayer player);

    void pause(LibVlcPlayer player, boolean pause);

    /**
     * VlcFactoryImpl returns null from both dispose overloads, so callers can write media =
     * factory.dispose(media) to drop the handle.
     */
    LibVlcMedia dispose(LibVlcMedia media);

    LibVlcPlayer dispose(LibVlcPlayer player);

    boolean willPlay(LibVlcPlayer player);

    int setPlayRate(LibVlcPlayer player, float speed);

    void setAspectRatio(LibVlcPlayer player, String aspectRatio);

    float getPosition(LibVlcPlayer player);

    void setPosition(LibVlcPlayer player, float position);

    long getTime(LibVlcPlayer player);

    void setTime(LibVlcPlayer player, long position);

    void parseMedia(LibVlcMedia media);

}
