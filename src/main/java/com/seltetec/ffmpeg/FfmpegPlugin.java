/*
 * Media plugin that hands probing to FfprobeInfo, then adds external subtitle files to videos,
 * lists formats through FfprobeInfo, and makes thumbnails by running ffmpeg as a child process.
 * Every program call goes through Ffprobe.run, which returns the program's standard output or
 * null. Each method therefore checks for null, or for empty output, before using the result.
 */
package com.seltetec.ffmpeg;

import com.seltetec.srv.didl.MediaClass;
import com.seltetec.srv.dlna.DlnaProfile;
import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.CodecType;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.file.StreamData;
import com.seltetec.srv.file.SubCache;
import com.seltetec.srv.plugin.AbstractMediaPlugin;
import com.seltetec.srv.plugin.FormatInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media info and the format list through the ffprobe program, thumbnails through the ffmpeg
 * program.
 */
public class FfmpegPlugin extends AbstractMediaPlugin {

	private static final Logger log = LoggerFactory.getLogger(FfmpegPlugin.class);

	/**
	 * Thumbnails fit in DLNA's JPEG_TN, 160x160.
	 */
	private static final Res THUMB_SIZE = DlnaProfile.JPEG_TN.getMaxRes();

	@Override
	public String getVersionInfo() {
		// Null from run means the program could not be started or the wait was interrupted; both
		// are reported as not found.
		byte[] out = Ffprobe.run(Ffprobe.getProgram("ffprobe"), "-version");
		if (out == null) return "ffprobe: not found";
		String text = new String(out, StandardCharsets.UTF_8);
		// Only the first line of the -version output is kept; output with no newline is returned
		// whole, trimmed.
		int eol = text.indexOf('\n');
		return (eol > -1 ? text.substring(0, eol) : text).trim();
	}

	/**
	 * A video also gets, as subtitle streams, the subtitle files of its name that SubCache holds.
	 */
	@Override
	public boolean getInfo(FileData fd) throws Exception {
		// When FfprobeInfo fails, fd gets no subtitle streams either.
		if (!FfprobeInfo.getInfo(fd)) return false;

		if (fd.getMediaClass() == MediaClass.VIDEO) {
			// Each subtitle file becomes a valid stream appended after the streams ffprobe found.
			// Its file is kept as the stream's data file instead of a position in the container.
			for (File sub : SubCache.getSubs(fd.getFile())) {
				StreamData sd = new StreamData();
				sd.setCodecType(CodecType.CODEC_TYPE_SUBTITLE);
				sd.setCodecId(CodecID.CODEC_ID_SUBTITLES);
				sd.setValid(true);
				sd.setDataFile(sub);
				fd.addStream(sd);
			}
		}
		return true;
	}

	@Override
	public Collection<FormatInfo> getFormatInfo() {
		return FfprobeInfo.getFormatInfo();
	}

	/**
	 * One frame, a tenth into a video, scaled to fit THUMB_SIZE and kept in fd as JPEG.
	 */
	@Override
	public boolean makeThumb(FileData fd) throws Exception {
		File file = fd.getFile();
		// A thumbnail is made only for a FileData backed by a file whose isMakeThumb flag is set.
		if (file == null || !fd.isMakeThumb()) return false;

		List<String> cmd = new ArrayList<String>();
		cmd.add(Ffprobe.getProgram("ffmpeg"));
		cmd.add("-loglevel");
		cmd.add("quiet");
		// a picture is read from its start: seeking it, even to 0, gives no frame
		if (fd.getMediaClass() == MediaClass.VIDEO && fd.getDuration() > 0) {
			cmd.add("-ss");
			// Duration is taken as microseconds: 120000000 (two minutes) divided by ten is
			// 12000000, and divided by 1000000.0 it gives "12.000" seconds. Locale.ROOT keeps a
			// decimal point in locales that write a comma. Placed before -i, the option seeks the
			// input.
			cmd.add(String.format(Locale.ROOT, "%.3f", fd.getDuration() / 10 / 1000000.0));
		}
		// force_original_aspect_ratio=decrease shrinks the frame to fit inside the box while
		// keeping its shape, so 1920x1080 becomes 160x90. pipe:1 sends the JPEG to standard
		// output, which run captures.
		cmd.addAll(Arrays.asList("-i", file.getPath(), "-frames:v", "1",
				"-vf", "scale=" + THUMB_SIZE.width + ":" + THUMB_SIZE.height + ":force_original_aspect_ratio=decrease",
				"-f", "image2", "-c:v", "mjpeg", "pipe:1"));

		byte[] jpeg = Ffprobe.run(cmd.toArray(new String[cmd.size()]));
		// An empty result is treated like a failed run, so fd keeps no zero-length thumbnail.
		if (jpeg == null || jpeg.length == 0) {
			log.debug("No thumbnail made for {}", file);
			return false;
		}
		fd.setThumbData(jpeg);
		return true;
	}
}
