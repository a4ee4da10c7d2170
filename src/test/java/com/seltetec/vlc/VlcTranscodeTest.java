package com.seltetec.vlc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.srv.dlna.DlnaProfile;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.plugin.TranscodeParams;
import com.seltetec.util.Digester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Real transcodes of short generated media through both plugins (libvlc in process, and the VLC
 * program at Cfg.APP_DIR/VLC.app/Contents/MacOS/VLC), read back by ffprobe. Run through
 * stubs/run-tests.
 */
class VlcTranscodeTest {
	private static Path dir;
	private static FileData video, song;

	@BeforeAll
	static void media() throws Exception {
		// readable by the unprivileged user the VLC launcher runs as
		dir = Files.createTempDirectory("vlc", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
		File srt = dir.resolve("a.srt").toFile();
		Files.writeString(srt.toPath(), "1\n00:00:00,000 --> 00:00:06,000\nHello\n");
		video = info(run("ffmpeg", "-f", "lavfi", "-i", "testsrc=size=720x576:rate=25", "-f", "lavfi", "-i",
				"sine=frequency=440:sample_rate=48000", "-i", srt.getPath(), "-map", "0", "-map", "1", "-map", "2",
				"-t", "6", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2", "-c:s", "srt", "v.mkv"));
		song = info(run("ffmpeg", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", "3", "-ac", "2", "s.mp3"));
	}

	@AfterAll
	static void clean() throws Exception {
		Cfg.SUB_ALWAYS.reset();
		for(File f : dir.toFile().listFiles())
			f.delete();
		Files.delete(dir);
	}

	private static File run(String... cmd) throws Exception {
		File out = dir.resolve(cmd[cmd.length - 1]).toFile();
		cmd[cmd.length - 1] = out.getPath();
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), text);
		return out;
	}

	private static FileData info(File f) {
		FileData fd = new FileData(new Oid(Digester.digest(f.getPath())), Oid.ROOT, f);
		assertTrue(Server.get().getPlugins().getInfo(fd), f.getName());
		return fd;
	}

	/** Checks with ffprobe that the stream is MPEG-PS with MPEG-2 video and MP2 or AC3 audio; gives its video frames. */
	private static int mpegPsFrames(ByteArrayOutputStream out, String name) throws Exception {
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), out.toByteArray());
		String p = new String(new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
				"format=format_name:stream=codec_name,nb_read_frames", "-of", "csv=p=0", f.getPath()).start().getInputStream().readAllBytes());
		Matcher m = Pattern.compile("mpeg2video,(\\d+)").matcher(p);
		assertTrue(p.matches("(?s).*\\bmpeg\\s*") && (p.contains("mp2,") || p.contains("ac3,")) && m.find(), p);
		return Integer.parseInt(m.group(1));
	}

	@Test
	void libvlcGivesMpegPsAndSeeksByPosition() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(new VlcPlugin().transcode(video, DlnaProfile.MPEG_PS_PAL, new TranscodeParams(), out));
		assertTrue(mpegPsFrames(out, "full.mpg") >= 140);

		out = new ByteArrayOutputStream();
		assertTrue(new VlcPlugin().transcode(video, DlnaProfile.MPEG_PS_PAL, new TranscodeParams(3000, -1, true), out));
		int frames = mpegPsFrames(out, "seek.mpg");
		assertTrue(frames > 40 && frames < 110, "frames " + frames);
	}

	@Test
	void programTakesOnlyVideoWithASubtitle() throws Exception {
		VlcPluginProc proc = new VlcPluginProc();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertFalse(proc.transcode(video, DlnaProfile.MPEG_PS_PAL, new TranscodeParams(), out));
		assertEquals(0, out.size());

		// the single subtitle is taken when Cfg.SUB_ALWAYS is on; the start time starts mid-file
		Cfg.SUB_ALWAYS.set(true);
		TranscodeParams params = new TranscodeParams(3000, -1, true);
		assertTrue(proc.transcode(video, DlnaProfile.MPEG_PS_PAL, params, out));
		assertEquals(0, params.subTrack);
		int frames = mpegPsFrames(out, "sub.mpg");
		assertTrue(frames > 40 && frames < 110, "frames " + frames);
	}

	@Test
	void musicComesAsLpcm() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(new VlcPlugin().transcode(song, DlnaProfile.LPCM, new TranscodeParams(), out));
		byte[] b = out.toByteArray();
		// 3 s of 44100 Hz stereo 16-bit
		assertTrue(Math.abs(b.length - 3 * 44100 * 4) < 44100 * 4 / 4, "bytes " + b.length);
		// a sine read big-endian changes little from one sample to the next; read little-endian it is noise
		long be = 0, le = 0;
		for(int i=4; i<b.length; i+=4) {
			be += Math.abs((short)((b[i] << 8) | (b[i+1] & 0xff)) - (short)((b[i-4] << 8) | (b[i-3] & 0xff)));
			le += Math.abs((short)((b[i+1] << 8) | (b[i] & 0xff)) - (short)((b[i-3] << 8) | (b[i-4] & 0xff)));
		}
		assertTrue(be * 4 < le, be + " " + le);
	}
}
