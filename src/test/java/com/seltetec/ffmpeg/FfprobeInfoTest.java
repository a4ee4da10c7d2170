/*
 * Builds a video with two audio tracks and a subtitle track, an mp3 tone, an srt file and a jpeg
 * once, using the ffmpeg program, into a temp dir shared by all tests. Each test then wraps one of
 * these files in fresh FileData and checks what FfprobeInfo.getInfo and FfmpegPlugin read from it:
 * the container, the duration in microseconds, each stream's codec, rates, size and language, how
 * the bit rate is split, external subtitles found through SubCache, the demuxer list, and
 * thumbnails. Because each test makes its own FileData, no test depends on another's results; only
 * SubCache is global, and the test that uses it clears it before and after.
 */
package com.seltetec.ffmpeg;

import static org.junit.jupiter.api.Assertions.*;

import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.CodecType;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.file.StreamData;
import com.seltetec.srv.file.SubCache;
import com.seltetec.srv.plugin.FormatInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Media info, the format list and thumbnails through the ffprobe and ffmpeg programs that
 * stubs/appdir lays out under the app dir, on media the test makes with ffmpeg.
 */
class FfprobeInfoTest {

	@TempDir
	static Path dir;
	/**
	 * Set once by makeMedia and only read by the tests.
	 */
	static File video, srt, tone, picture;

	static void ffmpeg(String... args) throws Exception {
		// -v error limits ffmpeg's output to errors, and -y overwrites without asking.
		List<String> cmd = new ArrayList<>(Arrays.asList(Ffprobe.getProgram("ffmpeg"), "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// inheritIO sends ffmpeg's messages to the test output, and a non-zero exit fails the
		// set-up with the full command in the message.
		assertEquals(0, p.waitFor(), "ffmpeg " + cmd);
	}

	/**
	 * Runs once before all tests, because every test reads these files.
	 */
	@BeforeAll
	static void makeMedia() throws Exception {
		srt = dir.resolve("movie.srt").toFile();
		// One cue, from 0 to 1.5 s.
		Files.writeString(srt.toPath(), "1\n00:00:00,000 --> 00:00:01,500\nHello\n\n");
		video = dir.resolve("movie.mkv").toFile();
		// 2 s of 320x240 at 25 fps, a stereo track at 44100 Hz (eng), a mono one at 48000 Hz (rus)
		// and the subtitle file as a third track
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2",
				"-f", "lavfi", "-i", "sine=f=440:d=2:sample_rate=44100",
				"-f", "lavfi", "-i", "sine=f=880:d=2:sample_rate=48000", "-i", srt.getPath(),
				"-map", "0", "-map", "1", "-map", "2", "-map", "3", "-c:v", "mpeg4", "-c:a", "aac",
				"-ac:a:0", "2", "-ac:a:1", "1", "-c:s", "srt",
				"-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=rus", video.getPath());
		tone = dir.resolve("tone.mp3").toFile();
		ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=3", "-c:a", "libmp3lame", "-b:a", "128k", tone.getPath());
		picture = dir.resolve("picture.jpg").toFile();
		// rate=1 with -frames:v 1 writes a single 640x360 frame.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x360:rate=1", "-frames:v", "1", picture.getPath());
	}

	static FileData data(File file) {
		// The file name serves as the object id and "0" as the parent id.
		return new FileData(new Oid(file.getName()), new Oid("0"), file);
	}

	static List<StreamData> streams(FileData fd, CodecType type) {
		List<StreamData> list = new ArrayList<>();
		// Keeps the file's stream order, so index 0 is the first stream of that type.
		for (StreamData sd : fd.getStreams()) if (sd.getCodecType() == type) list.add(sd);
		return list;
	}

	@Test
	void videoWithTwoAudioTracksAndSubtitle() {
		FileData fd = data(video);
		assertTrue(FfprobeInfo.getInfo(fd));
		assertEquals("matroska,webm", fd.getFormatShort());
		// microseconds: the longest track lasts a little over 2 s
		assertTrue(fd.getDuration() >= 2000000 && fd.getDuration() < 2100000, "" + fd.getDuration());
		// One video stream, two audio streams and one subtitle stream.
		assertEquals(4, fd.getStreams().size());

		StreamData v = streams(fd, CodecType.CODEC_TYPE_VIDEO).get(0);
		assertTrue(v.isValid());
		assertEquals(CodecID.CODEC_ID_MPEG4, v.getCodecId());
		assertEquals(25, v.getFrameRate().numerator);
		assertEquals(1, v.getFrameRate().denominator);
		assertEquals(320, v.getResolution().width);
		assertEquals(240, v.getResolution().height);

		List<StreamData> audio = streams(fd, CodecType.CODEC_TYPE_AUDIO);
		assertEquals(2, audio.size());
		assertEquals(CodecID.CODEC_ID_AAC, audio.get(0).getCodecId());
		assertEquals("eng", audio.get(0).getLanguage());
		assertEquals("rus", audio.get(1).getLanguage());
		assertEquals(2, audio.get(0).getChannels());
		assertEquals(48000, audio.get(1).getSampleRate());
		assertTrue(audio.get(0).isValid() && audio.get(1).isValid());

		StreamData sub = streams(fd, CodecType.CODEC_TYPE_SUBTITLE).get(0);
		assertTrue(sub.isValid());
		assertNull(sub.getDataFile());
		assertTrue(fd.isMakeThumb());

		// Matroska's own bit rate is dropped for the size estimate; audio gets 64 kbit/s per
		// channel and the single video stream what remains.
		long expected = Math.round(video.length() / (fd.getDuration() / 1024.0 / 1024 / 7.65));
		// With a duration of 2,000,000 µs the divisor is 2,000,000 / 1,048,576 / 7.65 ≈ 0.2493, so
		// the expected rate is about 4.01 times the file size in bytes.
		assertEquals(expected, fd.getBitRate());
		// Two channels at 64 kbit/s give 128000, the mono track gets 64000, and together they take
		// 192000 out of the video's share.
		assertEquals(128000, audio.get(0).getBitRate());
		assertEquals(64000, audio.get(1).getBitRate());
		assertEquals(fd.getBitRate() - 192000, v.getBitRate());
	}

	@Test
	void toneGetsTheWholeBitRateAndNoThumb() {
		FileData fd = data(tone);
		assertTrue(FfprobeInfo.getInfo(fd));
		assertEquals("mp3", fd.getFormatShort());
		assertTrue(Math.abs(fd.getDuration() - 3000000) < 100000, "" + fd.getDuration());
		// An audio-only file is not marked for a thumbnail.
		assertFalse(fd.isMakeThumb());
		StreamData a = streams(fd, CodecType.CODEC_TYPE_AUDIO).get(0);
		assertEquals(CodecID.CODEC_ID_MP3, a.getCodecId());
		assertTrue(fd.getBitRate() > 0);
		// With a single stream, the file's whole bit rate goes to that stream.
		assertEquals(fd.getBitRate(), a.getBitRate());
	}

	@Test
	void unreadableFile() throws Exception {
		File junk = dir.resolve("junk.avi").toFile();
		Files.writeString(junk.toPath(), "not a video");
		assertFalse(FfprobeInfo.getInfo(data(junk)));
		// A directory also fails, not only a file that cannot be parsed.
		assertFalse(FfprobeInfo.getInfo(data(dir.toFile())));
	}

	@Test
	void externalSubtitleOfTheSameName() throws Exception {
		File other = dir.resolve("other.srt").toFile();
		// other.srt has a different base name, so only movie.srt should be matched to movie.mkv.
		Files.copy(srt.toPath(), other.toPath());
		SubCache.clear();
		// The video itself and the non-matching file are offered too, so the match has to be made
		// by name, not by type alone.
		for (File f : new File[] {video, other, srt}) SubCache.offer(f);

		FileData fd = data(video);
		assertTrue(new FfmpegPlugin().getInfo(fd));
		List<StreamData> subs = streams(fd, CodecType.CODEC_TYPE_SUBTITLE);
		assertEquals(2, subs.size());
		assertEquals(2, fd.getSubtitleStreamsCount(true));
		// The external subtitle comes after the embedded one and points at its file, while the
		// embedded one has no data file.
		assertEquals(srt, subs.get(1).getDataFile());

		// another folder listed: the cache no longer holds it
		SubCache.clear();
		FileData fd2 = data(video);
		assertTrue(new FfmpegPlugin().getInfo(fd2));
		// Once the cache is emptied, only the embedded track is counted.
		assertEquals(1, fd2.getSubtitleStreamsCount(true));
	}

	@Test
	void formatListHoldsOnlyDemuxers() {
		Collection<FormatInfo> formats = new FfmpegPlugin().getFormatInfo();
		List<String> names = new ArrayList<>();
		for (FormatInfo fi : formats) names.add(fi.name);
		assertTrue(names.contains("matroska,webm"), names.toString());
		assertTrue(names.contains("mp3"));
		// "3g2" can only be written
		assertFalse(names.contains("3g2"));
		// a demuxer listed without a description ends the line with its name
		for (FormatInfo fi : formats) {
			// Every entry must be a demuxer whose name is one non-empty word; a description read
			// into the name would bring in spaces.
			assertTrue(fi.demux && !fi.name.isEmpty() && !fi.name.contains(" "), fi.toString());
		}
	}

	@Test
	void thumbnailsAreJpegsKeptInTheData() throws Exception {
		FfmpegPlugin plugin = new FfmpegPlugin();
		for (File f : new File[] {video, picture}) {
			FileData fd = data(f);
			assertTrue(FfprobeInfo.getInfo(fd));
			assertTrue(fd.isMakeThumb());
			assertFalse(fd.isThumbCreated());
			assertTrue(plugin.makeThumb(fd));
			assertTrue(fd.isThumbCreated());
			// The stored size equals the length of the bytes kept in the FileData.
			assertEquals(fd.getThumbData().length, fd.getThumbSize());
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(fd.getThumbData()));
			// fits 160x160 with the picture's own aspect
			assertEquals(160, img.getWidth());
			// 320x240 scales by 0.5 to 160x120, and 640x360 scales by 0.25 to 160x90.
			assertEquals(f == video ? 120 : 90, img.getHeight());
		}
		FileData song = data(tone);
		assertTrue(FfprobeInfo.getInfo(song));
		// The audio-only file gives no picture, so makeThumb returns false.
		assertFalse(plugin.makeThumb(song));
	}
}
