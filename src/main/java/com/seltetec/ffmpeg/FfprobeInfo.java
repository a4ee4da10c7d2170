/*
 * Fills a FileData with container and per-stream details for a media file, and lists the formats
 * the prober can decode. getInfoLib reads the file through the native AVFormatLib and AVCodecLib
 * bindings. getInfo instead runs Ffprobe and parses its bracketed text sections, then marks each
 * stream valid, estimates and splits the bit rate, and adjusts mpegts and matroska results.
 * getFormatInfo parses the Ffprobe format listing into FormatInfo entries.
 */
package com.seltetec.ffmpeg;

import com.seltetec.ffmpeg.lib.AVCodecLib;
import com.seltetec.ffmpeg.lib.AVException;
import com.seltetec.ffmpeg.lib.AVFormatLib;
import com.seltetec.ffmpeg.lib.data.AVCodecContext;
import com.seltetec.ffmpeg.lib.data.AVFormatContext;
import com.seltetec.ffmpeg.lib.data.AVInputFormat;
import com.seltetec.ffmpeg.lib.data.AVStream;
import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.CodecType;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Rational;
import com.seltetec.srv.file.StreamData;
import com.seltetec.srv.plugin.FormatInfo;
import com.seltetec.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FfprobeInfo {

	private static final Logger log = LoggerFactory.getLogger(FfprobeInfo.class);

	/**
	 * Section markers in Ffprobe output; the underscore forms close a section.
	 */
	private static final String STREAM = "[STREAM]";
	private static final String FORMAT = "[FORMAT]";
	private static final String _STREAM = "[/STREAM]";
	private static final String _FORMAT = "[/FORMAT]";

	static boolean getInfoLib(FileData fd) {

		File file = fd.getFile();

		// Directories, missing files, files without an extension and .psd files are rejected
		// before the library is opened.
		if (file == null || file.isDirectory()) return false;

		String ext = Strings.getExtension(file.getPath());

		if (ext == null || ext.equals("psd")) return false;

		AVFormatLib avf = AVFormatLib.get();
		AVCodecLib avc = AVCodecLib.get();
		AVFormatContext ctx = null;

		try {
			ctx = avf.openFile(file);
			avf.readStreamInfo(ctx);

			AVInputFormat iformat = ctx.getInputFormat();

			// A context with no named input format or no streams counts as unreadable, and the
			// finally block still closes it.
			if (iformat == null || Strings.empty(iformat.getName())) return false;
			if (ctx.getStreamCount() == 0) return false;

			avf.convertMetadata(ctx);

			fd.setFormatShort(iformat.getName());
			fd.setFormatLong(iformat.getLongName());
			fd.setDuration(ctx.getDuration());
			fd.setBitRate(ctx.getBitRate());
			fd.addMetaData(avf.getMetaData(ctx.getMetadata()));

			StreamData sd;

			for (AVStream avs : ctx.getStreams()) {
				if (avs == null) continue;

				sd = new StreamData();
				// The stream is attached to fd before its fields are filled, so a stream without a
				// codec context stays listed with the NONE and UNKNOWN defaults set just below.
				fd.addStream(sd);

				sd.setIndex(avs.getIndex());
				sd.setId(avs.getId());
				sd.setStartTime(avs.getStartTime());
				sd.setDuration(avs.getDuration());
				sd.setTimeBase(avs.getTimeBase());
				sd.setLanguage(avs.getLanguage());
				sd.setMetaData(avf.getMetaData(avs.getMetadata()));

				sd.setCodecId(CodecID.CODEC_ID_NONE);
				sd.setCodecType(CodecType.CODEC_TYPE_UNKNOWN);

				AVCodecContext codec = avs.getCodecContext();

				if (codec == null) continue;

				sd.setCodecType(CodecType.find(codec.getCodecType()));
				sd.setCodecId(CodecID.find(codec.getCodecID()));

				sd.setCodecString(avc.getCodecTagString(codec.getCodecTag()));

				sd.setBitRate(codec.getBitRate());

				switch (sd.getCodecType()) {
					case CODEC_TYPE_VIDEO: {

						sd.setFrameRate(avs.getFrameRate());
						sd.setAspectRatio(avs.getAspectRatio());
						sd.setWidth(codec.getWidth());
						sd.setHeight(codec.getHeight());

						break;
					}
					case CODEC_TYPE_AUDIO: {

						sd.setChannels(codec.getChannels());
						sd.setSampleRate(codec.getSampleRate());

						break;
					}
					case CODEC_TYPE_SUBTITLE: {

						// A subtitle stream whose codec did not map to a known ID still gets
						// CODEC_ID_SUBTITLES, so it is not left as NONE.
						if (sd.getCodecId() == CodecID.CODEC_ID_NONE)
							sd.setCodecId(CodecID.CODEC_ID_SUBTITLES);

						break;
					}
				}
			}
		} catch (AVException e) {
			log.debug("AV Exception: " + e.toString() + ": file: " + file.getPath());
			return false;
		} finally {
			avf.close(ctx);
		}

		validate(fd);

		return true;
	}

	private static void validate(FileData fd) {
	}

	static boolean getInfo(FileData fd) {

		File file = fd.getFile();

		if (file == null || file.isDirectory()) return false;

		String ext = Strings.getExtension(file.getPath());

		if (ext == null || ext.equals("psd")) return false;

		Ffprobe ffp = new Ffprobe(Ffprobe.Action.INFO);
		ffp.setInput(file.getPath());

		List<String> lines = ffp.getLines();
		if (lines == null || lines.size() == 0) return false;

		List<StreamParser> slist = new ArrayList<>();
		FormatParser fp = null;
		List<String> plist = new ArrayList<>();

		// Lines between an opening marker and its closing marker build up in plist; the loop stops
		// at the first [/FORMAT], so any stream section after it is ignored.
		for (String line : lines) {
			if (line.equals(STREAM) || line.equals(FORMAT)) {
				plist.clear();
			}
			else if (line.equals(_STREAM)) {
				slist.add(new StreamParser(plist));
			}
			else if (line.equals(_FORMAT)) {
				fp = new FormatParser(plist);
				break;
			}
			else {
				plist.add(line);
			}
		}

		if (fp == null) return false;

		fd.setFormatShort(fp.getFormatName());

		// A format section that yields no format name fails the probe, even after streams were
		// parsed.
		if (fd.getFormatShort() == null) return false;

		fd.setFormatLong(fp.getFormatLong());
		fd.setBitRate(fp.getBitRate());
		fd.setDuration(fp.getDuration());

		fd.addMetaData(fp.getMetaData());

		StreamData sd;

		for (StreamParser p : slist) {

			sd = new StreamData();
			fd.addStream(sd);

			sd.setIndex(p.getIndex());
			sd.setId(p.getID());
			sd.setCodecType(p.getCodecType());
			sd.setCodecId(p.getCodecID());
			sd.setCodecString(p.getCodecString());
			sd.setDuration(p.getDuration());
			sd.setStartTime(p.getStartTime());
			sd.setTimeBase(p.getTimeBase());
			sd.setAspectRatio(p.getAspectRatio());

			if (sd.getCodecString() != null) {
				// An all-zero tag string is treated as no tag at all.
				if (sd.getCodecString().equals("[0][0][0][0]")) {
					sd.setCodecString(null);
				}
			}

			// When no codec ID was found, the tag decides: mp4a maps to AAC and mp4v to MPEG4.
			if (sd.getCodecId() == CodecID.CODEC_ID_NONE && !Strings.empty(sd.getCodecString())) {
				if ("mp4a".equals(sd.getCodecString())) sd.setCodecId(CodecID.CODEC_ID_AAC);
				else if ("mp4v".equals(sd.getCodecString())) sd.setCodecId(CodecID.CODEC_ID_MPEG4);
			}

			switch (sd.getCodecType()) {
				case CODEC_TYPE_VIDEO: {

					sd.setWidth(p.getWidth());
					sd.setHeight(p.getHeight());
					sd.setFrameRate(checkFrameRate(p.getFrameRate()));

					break;
				}
				case CODEC_TYPE_AUDIO: {

					sd.setChannels(p.getChannels());
					sd.setSampleRate(p.getSampleRate());

					if (sd.getCodecId() == CodecID.CODEC_ID_AAC)
					{
						// AAC streams that report zero channels or zero sample rate fall back to
						// stereo at 44100 Hz.
						if (sd.getChannels() == 0) sd.setChannels(2);
						if (sd.getSampleRate() == 0) sd.setSampleRate(44100);
					}

					break;
				}
				case CODEC_TYPE_SUBTITLE: {

					if (sd.getCodecId() == CodecID.CODEC_ID_NONE)
						sd.setCodecId(CodecID.CODEC_ID_SUBTITLES);

					break;
				}
			}

			sd.setLanguage(p.getLanguage());
			sd.setMetaData(p.getMetaData());
		}

		// Audio is valid only with a sample rate and video only with a resolution; teletext or
		// unidentified subtitles are marked invalid, and other types keep their default.
		for (StreamData s : fd.getStreams()) {
			switch (s.getCodecType()) {
				case CODEC_TYPE_AUDIO:

					s.setValid(s.hasSampleRate());
					break;
				case CODEC_TYPE_VIDEO:

					s.setValid(s.hasResolution());
					break;
				case CODEC_TYPE_SUBTITLE:

					if (s.getCodecId() == CodecID.CODEC_ID_DVB_TELETEXT ||
							s.getCodecId() == CodecID.CODEC_ID_NONE) {
						s.setValid(false);
					}
					break;
			}
		}

		fd.setMakeThumb(fd.hasVideoStream(true));

		// For mpegts with invalid video, the container bit rate is zeroed so the estimate below
		// recomputes it, and the duration comes from the first valid video stream with a positive
		// duration.
		if (fd.getFormatShort().toLowerCase().startsWith("mpegts") && fd.hasInvalidVideo()) {
			fd.setBitRate(0);
			for (StreamData s : fd.getStreams()) {
				if (s.isVideo() && s.isValid() && s.getDuration() > 0) {
					fd.setDuration(s.getDuration());
					break;
				}
			}
		}

		// Matroska bit rates are always discarded and re-estimated from size and duration.
		if (fd.getFormatShort().toLowerCase().startsWith("matroska")) fd.setBitRate(0);

		// estimate the bit rate from file size and duration
		if (fd.getBitRate() == 0 && fd.getDuration() > 0) {
			double size = file.length();
			double time = fd.getDuration();
			// Works out as size * 1048576 * 7.65 / time; for example, size 1,000,000 and time
			// 7,650,000 give 1,048,576.
			fd.setBitRate((int) Math.round(size / (time / 1024 / 1024 / 7.65)));
		}

		if (fd.getBitRate() > 0) {

			// vc and ac count only video with a resolution and audio with a sample rate, matching
			// the streams that receive a share below.
			int vc = 0;
			int ac = 0;

			for (StreamData s : fd.getStreams()) {
				switch (s.getCodecType()) {
					case CODEC_TYPE_AUDIO: {

						if (s.hasSampleRate()) ac++;
						break;
					}
					case CODEC_TYPE_VIDEO: {

						if (s.hasResolution()) vc++;
						break;
					}
				}
			}

			if (vc == 0 || Strings.hasExtension(file, new String[]{"m4a", "m4b"})) {
				for (StreamData s : fd.getStreams()) {
					if (s.isAudio() && s.hasSampleRate()) {
						// With no usable video, or for m4a/m4b files, audio streams split the
						// total evenly; ac is at least one whenever this runs. For example,
						// 256,000 across two streams gives 128,000 each.
						s.setBitRate(fd.getBitRate() / ac);
					}
				}
			}
			else {
				int totalAudio = 0;

				for (StreamData s : fd.getStreams()) {
					if (s.isAudio() && s.hasSampleRate()) {
						// Each audio stream is given 64,000 per channel, and the video streams
						// share what remains; for example, a total of 1,000,000 with one stereo
						// track leaves 872,000 for a single video stream.
						s.setBitRate(s.getChannels() * 64 * 1000);
						totalAudio += s.getBitRate();
					}
				}

				for (StreamData s : fd.getStreams()) {
					if (s.isVideo() && s.hasResolution()) {
						s.setBitRate((fd.getBitRate() - totalAudio) / vc);
					}
				}
			}
		}
		return true;
	}

	private static Rational checkFrameRate(Rational frate) {
		if (frate != null) {
			// A rate of 30000/1 becomes 30/1, and any other whole-number rate above 60, such as
			// 90/1, becomes 25/1. Rates with other denominators, such as 30000/1001, and rates up
			// to 60/1 are returned unchanged.
			if (frate.numerator == 30000 && frate.denominator == 1) {
				return new Rational(30, 1);
			}
			else if (frate.denominator == 1 && frate.numerator > 60) {
				return new Rational(25, 1);
			}
		}
		return frate;
	}

	static Collection<FormatInfo> getFormatInfo() {
		List<String> lines = new Ffprobe(Ffprobe.Action.FORMATS).getLines();
		if (lines == null || lines.size() == 0) return null;

		// Entries start on the line after the first "--" line; without that separator the listing
		// is treated as unusable and null is returned.
		int start = -1;

		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).equals("--")) {
				start = i + 1;
				break;
			}
		}

		String line;

		if (start == -1) return null;

		// The capacity is an upper bound, since only decodable entries are added.
		List<FormatInfo> flist = new ArrayList<>(lines.size() - start);

		for (int i = start; i < lines.size(); i++) {

			line = lines.get(i);

			// only formats that can be decoded
			if (line.charAt(0) == 'D') {
				// The name runs from index 3 up to the first space at or after index 4, so "DE mp4
				// MP4 format" gives "mp4" and "MP4 format"; a name alone ("D  libcdio") gets "".
				int pos = line.indexOf(' ', 4);
				if (pos < 0) pos = line.length();
				String name = line.substring(3, pos);
				String info = line.substring(pos).trim();
				flist.add(new FormatInfo(name, info, true, false));
			}
		}

		return flist;
	}
}
