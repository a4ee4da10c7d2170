/*
 * Gives the container-level values of the [FORMAT] section through the map that Section builds.
 */
package com.seltetec.ffmpeg;

import java.util.List;

/**
 * The [FORMAT] section of ffprobe's output.
 */
final class FormatParser extends Section {

	FormatParser(List<String> lines) {
		super(lines);
	}

	/**
	 * The demuxer's names, such as "mov,mp4,m4a,3gp,3g2,mj2"; null when missing.
	 */
	String getFormatName() {
		return get("format_name");
	}

	String getFormatLong() {
		return get("format_long_name");
	}

	/**
	 * Bits per second; 0 when unknown.
	 */
	int getBitRate() {
		// Also 0 when the value exceeds the int range, since getInt turns any parse failure into
		// 0.
		return getInt("bit_rate");
	}
}
