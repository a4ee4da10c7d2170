/*
 * Maps each kind of DIDL-Lite object this server lists to its upnp:class text: two container
 * kinds, then photo, music track and video items.
 */
package com.seltetec.srv.didl;

/**
 * DIDL-Lite upnp:class values; toString gives the class name written in the listing.
 */
public enum UpnpClass {
	STORAGE_SYSTEM_CONTAINER("object.container.storageSystem"),
	STORAGE_FOLDER("object.container.storageFolder"),
	PHOTO("object.item.imageItem.photo"),
	MUSIC_TRACK("object.item.audioItem.musicTrack"),
	VIDEO_ITEM("object.item.videoItem");

	private final String value;

	private UpnpClass(final String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
