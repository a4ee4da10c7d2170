/*
 * Classifies files by extension into a media class and a UPnP class, and gives the three top
 * folders their class. A single table from extension to constant is built once at class load; the
 * folder constants list no extensions, so find never returns them.
 */
package com.seltetec.srv.file;

import com.seltetec.srv.didl.MediaClass;
import com.seltetec.srv.didl.UpnpClass;
import com.seltetec.util.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Media formats known by file extension, and the three top folders. find gives null for an
 * extension that is none of these.
 */
public enum Format {
	IMAGE_DIR(MediaClass.PHOTO, UpnpClass.STORAGE_FOLDER),
	AUDIO_DIR(MediaClass.MUSIC, UpnpClass.STORAGE_FOLDER),
	VIDEO_DIR(MediaClass.VIDEO, UpnpClass.STORAGE_FOLDER),

	JPEG(MediaClass.PHOTO, UpnpClass.PHOTO, "jpg", "jpeg", "jpe"),
	PNG(MediaClass.PHOTO, UpnpClass.PHOTO, "png"),
	GIF(MediaClass.PHOTO, UpnpClass.PHOTO, "gif"),
	BMP(MediaClass.PHOTO, UpnpClass.PHOTO, "bmp"),
	TIFF(MediaClass.PHOTO, UpnpClass.PHOTO, "tif", "tiff"),

	MP3(MediaClass.MUSIC, UpnpClass.MUSIC_TRACK, "mp3"),
	WMA(MediaClass.MUSIC, UpnpClass.MUSIC_TRACK, "wma"),
	WAV(MediaClass.MUSIC, UpnpClass.MUSIC_TRACK, "wav"),
	M4A(MediaClass.MUSIC, UpnpClass.MUSIC_TRACK, "m4a", "m4b", "aac"),
	AC3(MediaClass.MUSIC, UpnpClass.MUSIC_TRACK, "ac3"),
	FLAC(MediaClass.MUSIC, UpnpClass.MUSIC_TRACK, "flac"),
	OGG(MediaClass.MUSIC, UpnpClass.MUSIC_TRACK, "ogg", "oga"),
	LPCM(MediaClass.MUSIC, UpnpClass.MUSIC_TRACK, "pcm", "lpcm"),

	MPEG(MediaClass.VIDEO, UpnpClass.VIDEO_ITEM, "mpg", "mpeg", "mpe", "m1v", "m2v", "vob", "mod"),
	MPEG_TS(MediaClass.VIDEO, UpnpClass.VIDEO_ITEM, "ts", "tp", "trp", "m2t", "m2ts", "mts", "tts"),
	AVI(MediaClass.VIDEO, UpnpClass.VIDEO_ITEM, "avi", "divx", "xvid"),
	/**
	 * mov and 3gp files are classed under MP4 here, as video items.
	 */
	MP4(MediaClass.VIDEO, UpnpClass.VIDEO_ITEM, "mp4", "m4v", "mov", "3gp"),
	MKV(MediaClass.VIDEO, UpnpClass.VIDEO_ITEM, "mkv"),
	WMV(MediaClass.VIDEO, UpnpClass.VIDEO_ITEM, "wmv", "asf"),
	FLV(MediaClass.VIDEO, UpnpClass.VIDEO_ITEM, "flv"),
	OGV(MediaClass.VIDEO, UpnpClass.VIDEO_ITEM, "ogv"),
	WEBM(MediaClass.VIDEO, UpnpClass.VIDEO_ITEM, "webm");

	/**
	 * Filled in the static block because enum constants are built before this field is set; an
	 * extension listed by two constants would map to the later one.
	 */
	private static final Map<String, Format> BY_EXT = new HashMap<String, Format>();

	static {
		for (final Format f : values())
			for (final String ext : f.extensions)
				BY_EXT.put(ext, f);
	}

	private final MediaClass mediaClass;
	private final UpnpClass upnpClass;
	private final String[] extensions;

	private Format(final MediaClass mediaClass, final UpnpClass upnpClass, final String... extensions) {
		this.mediaClass = mediaClass;
		this.upnpClass = upnpClass;
		// The varargs array is kept as passed and stays private, used only to fill the table.
		this.extensions = extensions;
	}

	public MediaClass getMediaClass() {
		return mediaClass;
	}

	public UpnpClass getUpnpClass() {
		return upnpClass;
	}

	/**
	 * By the file name's extension, in any case; unknown extensions give null.
	 */
	public static Format find(final String name) {
		final String ext = Strings.getExtension(name);
		// A name with no extension skips the table and gives null; otherwise the extension
		// Strings.getExtension returns must equal a listed key, so "movie.mkv" gives MKV.
		return ext == null ? null : BY_EXT.get(ext);
	}
}
