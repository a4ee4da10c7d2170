/*
 * Ties each media mime type to the file extensions that carry it, and finds a file's type by
 * scanning the constants in declaration order for one whose extension set holds the file's
 * extension. The sets are fixed when the constants are built and cannot be changed afterward.
 */
package com.seltetec.srv.dlna;

import com.seltetec.util.Maps;
import com.seltetec.util.Strings;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * Mime types of the media the server sends, with the file extensions that carry them. Server also
 * feeds these to Jetty's mime map.
 */
public enum MimeType {
	IMAGE_JPEG("image/jpeg", "jpg", "jpeg", "jpe"),
	IMAGE_PNG("image/png", "png"),
	IMAGE_GIF("image/gif", "gif"),
	IMAGE_BMP("image/bmp", "bmp"),
	IMAGE_TIFF("image/tiff", "tif", "tiff"),

	AUDIO_MPEG("audio/mpeg", "mp3"),
	AUDIO_MP4("audio/mp4", "m4a", "m4b"),
	AUDIO_WMA("audio/x-ms-wma", "wma"),
	AUDIO_WAV("audio/wav", "wav"),
	AUDIO_FLAC("audio/x-flac", "flac"),
	AUDIO_OGG("audio/ogg", "ogg", "oga"),
	AUDIO_AC3("audio/ac3", "ac3"),
	/** Raw 16-bit PCM, only made by transcoding, so no extension. */
	AUDIO_L16("audio/L16"),

	VIDEO_MPEG("video/mpeg", "mpg", "mpeg", "mpe", "m1v", "m2v", "vob", "mod"),
	VIDEO_MPEG_TTS("video/vnd.dlna.mpeg-tts", "ts", "tp", "trp", "m2t", "m2ts", "mts", "tts"),
	VIDEO_MP4("video/mp4", "mp4", "m4v"),
	VIDEO_AVI("video/avi", "avi", "divx", "xvid"),
	VIDEO_WMV("video/x-ms-wmv", "wmv", "asf"),
	VIDEO_MKV("video/x-matroska", "mkv"),
	VIDEO_QUICKTIME("video/quicktime", "mov"),
	VIDEO_3GPP("video/3gpp", "3gp"),
	VIDEO_FLV("video/x-flv", "flv"),
	VIDEO_OGG("video/ogg", "ogv"),
	VIDEO_WEBM("video/webm", "webm");

	private final String mimeType;
	private final Set<String> extensions;

	private MimeType(final String mimeType, final String... extensions) {
		this.mimeType = mimeType;
		// The varargs array becomes an unmodifiable set, so AUDIO_L16, given no extensions, gets
		// an empty set that no lookup ever matches.
		this.extensions = Collections.unmodifiableSet(Maps.hashSet(extensions));
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Lower-case extensions without the dot.
	 */
	public Set<String> getExtensions() {
		return extensions;
	}

	/**
	 * The type a file's extension gives, or null for an extension no type lists.
	 */
	static MimeType find(final File file) {
		// A null file or a name without an extension leaves ext null and skips the scan; otherwise
		// the first constant in declaration order whose set holds the extension wins, for example
		// "jpe" gives IMAGE_JPEG.
		final String ext = file != null ? Strings.getExtension(file.getName()) : null;
		if (ext != null) {
			for (final MimeType mt : values()) {
				if (mt.extensions.contains(ext)) {
					return mt;
				}
			}
		}
		return null;
	}
}
