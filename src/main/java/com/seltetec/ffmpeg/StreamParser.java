/*
 * Reads one stream's values from a [STREAM] section: its identity, codec, timing, and video or
 * audio properties. Missing numbers come back as 0 and missing fractions as null, as Section's
 * readers give them.
 */
package com.seltetec.ffmpeg;

import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.CodecType;
import com.seltetec.srv.file.Rational;

import java.util.List;
import java.util.Locale;

/**
 * One [STREAM] section of ffprobe's output.
 */
final class StreamParser extends Section {

	StreamParser(List<String> lines) {
		super(lines);
	}

	int getIndex() {
		// Also 0 when index is missing, which can't be told apart from the first stream.
		return getInt("index");
	}

	/**
	 * The container's id of the stream, such as an MPEG-TS pid; 0 when it has none.
	 */
	int getID() {
		return getInt("id");
	}

	/**
	 * From codec_type ("video", "audio", "subtitle", ...); CODEC_TYPE_UNKNOWN for any other.
	 */
	CodecType getCodecType() {
		String type = get("codec_type");
		// Locale.ENGLISH keeps the upper-casing fixed, so "subtitle" becomes CODEC_TYPE_SUBTITLE
		// whatever the default locale.
		CodecType ct = type != null ? CodecType.find("CODEC_TYPE_" + type.toUpperCase(Locale.ENGLISH)) : null;
		return ct != null ? ct : CodecType.CODEC_TYPE_UNKNOWN;
	}

	/**
	 * From codec_name, such as "h264"; CODEC_ID_NONE for a name without an id.
	 */
	CodecID getCodecID() {
		return CodecID.find(get("codec_name"));
	}

	/**
	 * The codec tag as text, such as "avc1"; ffprobe writes a tag of 0 as "[0][0][0][0]".
	 */
	String getCodecString() {
		return get("codec_tag_string");
	}

	/**
	 * Microseconds; 0 when unknown.
	 */
	long getStartTime() {
		return getTime("start_time");
	}

	Rational getTimeBase() {
		// Written in "1/90000" form.
		return getRational("time_base");
	}

	Rational getAspectRatio() {
		// ffprobe writes this with a colon, such as "1:1", which getRational accepts.
		return getRational("sample_aspect_ratio");
	}

	int getWidth() {
		return getInt("width");
	}

	int getHeight() {
		return getInt("height");
	}

	Rational getFrameRate() {
		// Such as "30000/1001"; null when written "0/0".
		return getRational("r_frame_rate");
	}

	int getChannels() {
		return getInt("channels");
	}

	int getSampleRate() {
		return getInt("sample_rate");
	}

	/**
	 * The language tag, such as "eng"; null when the stream has none.
	 */
	String getLanguage() {
		return getMetaData().get("language");
	}
}
