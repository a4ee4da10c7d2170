package com.seltetec.vlc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltetec.StandInRenderer;
import com.seltetec.StandInRenderer.Response;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.srv.browse.BrowserPlugins;
import com.seltetec.srv.dlna.DlnaProfile;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.plugin.TranscodeParams;
import com.seltetec.util.Digester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /file/<oid> for a renderer whose records take only MPEG video and LPCM: video comes transcoded
 * by libvlc (VlcPlugin), or with its subtitle by the VLC program (VlcPluginProc, the launcher at
 * Cfg.APP_DIR/VLC.app/Contents/MacOS/VLC), music as LPCM; read back by ffprobe. Runs under
 * stubs/run-tests.
 */
class VlcTranscodeTest {
	static final String SINK = "http-get:*:video/mpeg:*,http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM";
	static final Server srv = Server.get();
	@TempDir
	static Path dir;
	static StandInRenderer stub;
	static FileData video, song;

	@BeforeAll
	static void start() throws Exception {
		stub = StandInRenderer.start("--sink", SINK);
		srv.setActive(true);
		// Waits up to 150 × 100 ms = 15 s for the server to find the renderer and read its sink
		// list; it goes on either way, and the fetches fail if the renderer was not found.
		for(int i=0; i<150 && (srv.getRenderer(StandInRenderer.ADDRESS)==null
				|| srv.getRenderer(StandInRenderer.ADDRESS).getNativeSink()==null); i++)
			Thread.sleep(100);
		// Written before ffmpeg runs, because ffmpeg reads a.srt relative to dir.
		Files.writeString(dir.resolve("a.srt"), "1\n00:00:00,000 --> 00:00:06,000\nHello\n");
		// 6 s at 25 fps gives 150 video frames, with the subtitle shown for the whole length.
		video = add(ffmpeg("-f", "lavfi", "-i", "testsrc=size=720x576:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=48000",
				"-i", "a.srt", "-map", "0", "-map", "1", "-map", "2", "-t", "6", "-c:v", "libx264", "-pix_fmt", "yuv420p",
				"-c:a", "aac", "-ac", "2", "-c:s", "srt", "v.mkv"));
		// The song is 48 kHz stereo, so the LPCM output must also be resampled to 44100.
		song = add(ffmpeg("-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "3", "-ac", "2", "s.mp3"));
	}

	@AfterAll
	static void stop() throws Exception {
		stub.close();
		srv.setActive(false);
	}

	@AfterEach
	void subAlwaysOff() {
		// Cfg is shared by the class, so the subtitle setting one test turns on must not reach the
		// next.
		Cfg.SUB_ALWAYS.reset();
	}

	static File ffmpeg(String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = "ffmpeg"; cmd[1] = "-v"; cmd[2] = "error";
		System.arraycopy(args, 0, cmd, 3, args.length);
		assertEquals(0, new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor());
		// The last argument is the output name, resolved in dir, where ffmpeg ran.
		return dir.resolve(args[args.length - 1]).toFile();
	}

	static FileData add(File f) throws Exception {
		// The oid is the digest of the path, with Oid.ROOT as parent; getInfo must succeed, and
		// saveFileData records the file so /file/<oid> can serve it.
		FileData fd = new FileData(new Oid(Digester.digest(f.getPath())), Oid.ROOT, f);
		assertTrue(srv.getPlugins().getInfo(fd));
		BrowserPlugins.get().saveFileData(fd);
		return fd;
	}

	static Response fetch(FileData fd, String... headers) throws Exception {
		String url = "http://" + System.getenv().getOrDefault("SMS_ADDR", "10.77.0.1") + ":" + srv.getActiveHttpPort()
				+ "/file/" + fd.getOid().id;
		Response r = stub.fetch("GET", url, headers);
		// The only header passed is a TimeSeekRange, answered with 206; a whole stream gives 200,
		// and neither carries a Content-Length.
		assertEquals(headers.length > 0 ? 206 : 200, r.status);
		assertNull(r.header("Content-Length"));
		return r;
	}

	/** Checks with ffprobe that the body is MPEG-PS with MPEG-2 video and MP2 or AC3 audio; gives its video frames. */
	static int mpegPsFrames(Response r, String name) throws Exception {
		assertEquals("video/mpeg", r.header("Content-Type"));
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), r.body);
		String p = new String(new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
				"format=format_name:stream=codec_name,nb_read_frames", "-of", "csv=p=0", f.getPath()).start().getInputStream().readAllBytes());
		// ffprobe prints one csv line per stream, such as mpeg2video,150, with the format name
		// last; the match requires mpeg to end the output.
		Matcher m = Pattern.compile("mpeg2video,(\\d+)").matcher(p);
		assertTrue(p.matches("(?s).*\\bmpeg\\s*") && (p.contains("mp2,") || p.contains("ac3,")) && m.find(), p);
		return Integer.parseInt(m.group(1));
	}

	/** The bottom strip, where subtitles go, of the picture at 1 s, in gray. */
	static byte[] bottom(String name) throws Exception {
		// The crop keeps the lowest fifth of the picture, and a frame at 1 s falls within the
		// subtitle's 0 to 6 s.
		return new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "1", "-i", dir.resolve(name).toString(), "-frames:v", "1",
				"-vf", "crop=iw:ih/5:0:ih*4/5,format=gray", "-f", "rawvideo", "-").start().getInputStream().readAllBytes();
	}

	@Test
	void videoComesAsMpegPsWithAndWithoutSubtitleAndFromMidFile() throws Exception {
		// At least 140 of the 150 frames must arrive.
		assertTrue(mpegPsFrames(fetch(video), "a.mpg") >= 140);
		// Seeking to 3 s leaves about 75 of 150 frames; 40 to 110 accepts roughly half and rejects
		// the whole file.
		int frames = mpegPsFrames(fetch(video, "TimeSeekRange.dlna.org: npt=3.0-"), "b.mpg");
		assertTrue(frames > 40 && frames < 110, "frames " + frames);

		// the one subtitle, always shown, goes to the VLC program and into the picture
		Cfg.SUB_ALWAYS.set(true);
		assertTrue(mpegPsFrames(fetch(video), "c.mpg") >= 140);
		byte[] a = bottom("a.mpg"), c = bottom("c.mpg");
		int changed = 0;
		// Counts gray pixels that differ by more than 60 between the frame without and the frame
		// with subtitle; over 300 means text was drawn.
		for(int i=0; i<a.length; i++)
			if(Math.abs((a[i] & 0xff) - (c[i] & 0xff)) > 60)
				changed++;
		assertTrue(a.length > 0 && changed > 300, "subtitle pixels " + changed);
		// Seeking works on the subtitled path as well.
		frames = mpegPsFrames(fetch(video, "TimeSeekRange.dlna.org: npt=3.0-"), "d.mpg");
		assertTrue(frames > 40 && frames < 110, "frames " + frames);
	}

	@Test
	void programDeclinesVideoWithoutSubtitle() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With SUB_ALWAYS reset, VlcPluginProc refuses the video and writes nothing.
		assertFalse(new VlcPluginProc().transcode(video, DlnaProfile.MPEG_PS_PAL, new TranscodeParams(), out));
		assertEquals(0, out.size());
	}

	@Test
	void songComesAsLpcm() throws Exception {
		Response r = fetch(song);
		assertTrue(r.header("Content-Type").startsWith("audio/L16"), r.header("Content-Type"));
		byte[] b = r.body;
		// 3 s of 44100 Hz stereo 16-bit
		assertTrue(Math.abs(b.length - 3 * 44100 * 4) < 44100, "bytes " + b.length);
		// a sine read big-endian changes little from one sample to the next; read little-endian it is noise
		long be = 0, le = 0;
		// Steps by 4 bytes, one stereo frame, comparing each frame's first sample with the
		// previous one, read both big-endian and little-endian.
		for(int i=4; i<b.length; i+=4) {
			be += Math.abs((short)((b[i] << 8) | (b[i+1] & 0xff)) - (short)((b[i-4] << 8) | (b[i-3] & 0xff)));
			le += Math.abs((short)((b[i+1] << 8) | (b[i] & 0xff)) - (short)((b[i-3] << 8) | (b[i-4] & 0xff)));
		}
		// audio/L16 is big-endian, so the big-endian sum must be under a quarter of the
		// little-endian one.
		assertTrue(be * 4 < le, be + " " + le);
	}
}
