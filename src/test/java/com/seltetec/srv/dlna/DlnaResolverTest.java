/*
 * Builds real media with ffmpeg once per class in a shared temporary directory, reads their info
 * into FileData through FfmpegPlugin, and asks DlnaResolver.match for a DlnaResult. Matching runs
 * against DlnaBasicRecords when the sink is null, or against DlnaRecords parsed from a sink
 * string. Each result is checked for its transcode flag, profile, MIME string and features string.
 * Cfg switches turned on here are reset in finally, so later matches see the defaults.
 */
package com.seltetec.srv.dlna;

import static org.junit.jupiter.api.Assertions.*;

import com.seltetec.ffmpeg.FfmpegPlugin;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How files go to a renderer: as they are, transcoded or not at all. Needs ffmpeg (stubs/run-tests). */
class DlnaResolverTest {

	/**
	 * The flags tail that every streamed audio and video result in these tests ends with.
	 */
	static final String STREAMING = "DLNA.ORG_FLAGS=01700000000000000000000000000000";

	@TempDir
	static File dir;

	/** Makes name in dir with ffmpeg; args are the input and output options. */
	static void make(String name, String args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
		// The arguments are split on single spaces, so no single argument may contain a space.
		cmd.addAll(List.of(args.split(" ")));
		cmd.add(name);
		// Fails with the file name as message unless ffmpeg exits with 0.
		assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor(), name);
	}

	@BeforeAll
	static void media() throws Exception {
		make("small.jpg", "-f lavfi -i color=s=320x240 -frames:v 1");
		make("big.jpg", "-f lavfi -i color=s=1280x720 -frames:v 1");
		make("pic.png", "-f lavfi -i color=s=320x240 -frames:v 1");
		make("song.mp3", "-f lavfi -i sine=d=2");
		make("song.flac", "-f lavfi -i sine=d=2");
		// The shared prefix is one second of sine audio plus a test pattern; each caller completes
		// it with the frame rate, size and codecs.
		String av = "-f lavfi -i sine=d=1 -f lavfi -i testsrc=d=1:r=";
		make("pal.mpg", av + "25:s=720x576 -c:v mpeg2video -c:a mp2 -f vob");
		make("clip.mp4", av + "25:s=320x240 -c:v libx264 -c:a aac");
		make("ntsc.mp4", av + "30000/1001:s=320x240 -c:v libx264 -c:a aac");
		make("hd.mp4", av + "25:s=1280x720 -c:v libx264 -c:a aac");
		// Remuxes clip.mp4, so it must follow that file; sub.mkv in turn needs a.srt written
		// first.
		make("clip.mkv", "-i clip.mp4 -c copy");
		Files.writeString(new File(dir, "a.srt").toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHi\n");
		make("sub.mkv", "-i clip.mp4 -i a.srt -c copy");
	}

	static FileData fd(String name) throws Exception {
		FileData fd = new FileData(new Oid(name), Oid.ROOT, new File(dir, name));
		// Fails here if probing the file gives no info, so match never sees an unread file.
		assertTrue(new FfmpegPlugin().getInfo(fd), name);
		return fd;
	}

	static DlnaResult match(String name, String sink) throws Exception {
		// The records come through a supplier: basic records for a null sink, otherwise the parsed
		// sink.
		return DlnaResolver.match(fd(name), () -> sink == null ? DlnaBasicRecords.get() : new DlnaRecords(sink));
	}

	static void assertResult(DlnaResult r, boolean transcode, DlnaProfile pf, String mime, String features) {
		assertNotNull(r);
		assertEquals(transcode, r.transcode);
		assertSame(pf, r.profile);
		assertEquals(mime, r.getMimeString());
		assertEquals(features, r.record.toString(false));
	}

	@Test
	void basicRecordsTakeJpegMp3AndMpeg2AndTheRestIsTranscoded() throws Exception {
		// photos: the smallest JPEG profile that holds the picture, never transcoded
		assertResult(match("small.jpg", null), false, DlnaProfile.JPEG_SM, "image/jpeg",
				"DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00F00000000000000000000000000000");
		assertSame(DlnaProfile.JPEG_LRG, match("big.jpg", null).profile);
		// PNG fits no basic profile and photos are never transcoded, so there is no result.
		assertNull(match("pic.png", null));
		// music: MP3 as it is with byte and time seek, anything else as LPCM
		assertResult(match("song.mp3", null), false, DlnaProfile.MP3, "audio/mpeg",
				"DLNA.ORG_PN=MP3;DLNA.ORG_OP=11;DLNA.ORG_CI=0;" + STREAMING);
		DlnaResult flac = match("song.flac", null);
		assertResult(flac, true, DlnaProfile.LPCM, "audio/L16;rate=44100;channels=2",
				"DLNA.ORG_PN=LPCM;DLNA.ORG_OP=10;DLNA.ORG_CI=1;" + STREAMING);
		// An audio result has no resolution.
		assertNull(flac.res);
		// video: MPEG-2 PS as it is; others become the PS of their frame rate, at most its size
		assertResult(match("pal.mpg", null), false, DlnaProfile.MPEG_PS_PAL, "video/mpeg",
				"DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=11;DLNA.ORG_CI=0;" + STREAMING);
		DlnaResult clip = match("clip.mp4", null);
		assertResult(clip, true, DlnaProfile.MPEG_PS_PAL, "video/mpeg",
				"DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=10;DLNA.ORG_CI=1;" + STREAMING);
		// By default the 320-pixel width is kept; with VIDEO_UPSCALE on, the same clip is widened
		// to 720.
		assertEquals(320, clip.res.width);
		Cfg.VIDEO_UPSCALE.set(true);
		try {
			assertEquals(720, match("clip.mp4", null).res.width);
		} finally {
			Cfg.VIDEO_UPSCALE.reset();
		}
		// The 30000/1001 frame rate selects the NTSC program stream instead of PAL.
		assertSame(DlnaProfile.MPEG_PS_NTSC, match("ntsc.mp4", null).profile);
		DlnaResult hd = match("hd.mp4", null);
		// The 1280 × 720 clip is scaled down to 720 × 576.
		assertEquals(720, hd.res.width);
		assertEquals(576, hd.res.height);
	}

	@Test
	void narrowerSinkTakesOnlyWhatItNamesOverHttp() throws Exception {
		// Extra spaces around entries, an rtsp-rtp-udp entry and the entry "bogus" must all be
		// tolerated by the parser.
		String sink = " http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM , http-get:*:video/x-matroska:*,"
				+ "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_FULL;DLNA.ORG_OP=01,"
				+ "rtsp-rtp-udp:*:audio/mpeg:DLNA.ORG_PN=MP3,http-get:*:audio/x-flac:DLNA.ORG_PN=FLAC_X,bogus";
		assertSame(DlnaProfile.JPEG_SM, match("small.jpg", sink).profile);
		// Only JPEG_SM is named, and big.jpg needs a larger profile, so it has no match.
		assertNull(match("big.jpg", sink));
		// a type taken whole ("*") needs no profile
		assertResult(match("clip.mkv", sink), false, null, "video/x-matroska",
				"DLNA.ORG_OP=11;DLNA.ORG_CI=0;" + STREAMING);
		// The sink names nothing for MP4, so the clip is transcoded to the one video profile
		// offered over http-get.
		assertResult(match("clip.mp4", sink), true, DlnaProfile.WMVHIGH_FULL, "video/x-ms-wmv",
				"DLNA.ORG_PN=WMVHIGH_FULL;DLNA.ORG_OP=10;DLNA.ORG_CI=1;" + STREAMING);
		// no LPCM, MP3 only over rtsp, and an unknown profile does not take its type whole
		assertNull(match("song.mp3", sink));
		assertNull(match("song.flac", sink));

		// a chosen track only a transcoder can give
		FileData clip = fd("clip.mkv");
		// Choosing audio track 0 forces a transcode even though the sink takes MKV whole;
		// resetCustomTracks takes it back to direct play.
		clip.setCustomAudioTrack(0);
		assertTrue(DlnaResolver.match(clip, () -> new DlnaRecords(sink)).transcode);
		clip.resetCustomTracks();
		assertFalse(DlnaResolver.match(clip, () -> new DlnaRecords(sink)).transcode);
		// so is the one subtitle shown always
		assertFalse(match("sub.mkv", sink).transcode);
		Cfg.SUB_ALWAYS.set(true);
		try {
			// With SUB_ALWAYS on, the same file needs a transcode.
			assertTrue(match("sub.mkv", sink).transcode);
		} finally {
			Cfg.SUB_ALWAYS.reset();
		}
	}
}
