/*
 * Builds VLC option sets with VlcNative and VlcWrapper and compares their text: tcd prints the
 * transcode chain, std the output module, and cmd holds the other per-media options. The same
 * setter calls must give the same transcode chain in both, with only the std part differing.
 * ReadThread is tested as a reader that fills a queue of fixed-size buffers, pauses when none come
 * back, and ends the queue with a buffer of length -1.
 */
package com.seltetec.vlc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltetec.srv.dlna.MimeType;
import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.Res;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The sout chain and the per-media options VlcPlugin (Vlc) and VlcPluginProc (VlcWrapper) build, and
 * the reader of VLC's output.
 */
class VlcOptionsTest {

	/**
	 * The chain both tests expect: MPEG-2 video becomes mp2v, AC3 becomes a52, and PAL_SD gives a
	 * 720x576 canvas.
	 */
	private static final String TCD = "transcode{fps=25,vcodec=mp2v,vb=8192,deinterlace,"
			+ "vfilter=canvas{width=720,height=576,aspect=16:9,no-padd},"
			+ "acodec=a52,ab=384,samplerate=44100,audio-sync,soverlay}";

	/** A PAL MPEG-PS with AC3 audio, a 16:9 canvas and an external subtitle, as VlcPlugin sets it. */
	@Test
	void nativeChainAndOptions() {
		// Building options needs no constructor argument here.
		VlcNative v = new VlcNative(null);
		v.setInput("/m/a.avi");
		v.setStartTime(90);
		v.setFileCaching(1000);
		v.setFormat(MimeType.VIDEO_MPEG);
		v.add("sout-ffmpeg-qscale", 10);
		v.setVideoFrameRate(25);
		v.setVideoCodec(CodecID.CODEC_ID_MPEG2VIDEO);
		v.setVideoBitrate(8192);
		v.tcd.setDeinterlace();
		v.setCanvasSize(Res.PAL_SD);
		v.setCanvasAspectRatio("16:9");
		v.getCanvas().add("no-padd", null);
		v.setAudioCodec(CodecID.CODEC_ID_AC3);
		v.setAudioBitrate(384);
		v.tcd.setSampleRate(44100);
		v.tcd.setAudioSync();
		v.setAudioTrack(1);
		v.setSubOverlay();
		v.setSubFile("/m/a.srt");
		v.setSubEncoding("UTF-8");
		v.std.setDst("/tmp/pipe");
		assertEquals(TCD + ":std{access=file,mux=ps,dst=/tmp/pipe}", v.tcd + ":" + v.std);
		// Options outside the chain go to cmd with a leading colon, in call order; setAudioTrack
		// adds :no-sout-all ahead of :audio-track=1.
		assertEquals(Arrays.asList(":start-time=90", ":file-caching=1000", ":sout-ffmpeg-qscale=10",
				":no-sout-all", ":audio-track=1", ":sub-file=/m/a.srt", ":subsdec-encoding=UTF-8"), v.cmd);
	}

	/** The same settings as VlcPluginProc gives them: the same chain, written to stdout. */
	@Test
	void wrapperBuildsTheSameChainToStdout() {
		VlcWrapper w = new VlcWrapper();
		w.setFormat(MimeType.VIDEO_MPEG);
		w.setVideoFrameRate(25);
		w.setVideoCodec(CodecID.CODEC_ID_MPEG2VIDEO);
		w.setVideoBitrate(8192);
		w.tcd.setDeinterlace();
		w.setCanvasSize(Res.PAL_SD);
		w.setCanvasAspectRatio("16:9");
		w.getCanvas().add("no-padd", null);
		w.setAudioCodec(CodecID.CODEC_ID_AC3);
		w.setAudioBitrate(384);
		w.tcd.setSampleRate(44100);
		w.tcd.setAudioSync();
		w.setSubOverlay();
		// Here dst=- sends the stream to stdout, and the keys come in another order than in
		// VlcNative's std.
		assertEquals(TCD + ":std{access=file,dst=-,mux=ps}", w.tcd + ":" + w.std);
	}

	@Test
	void readerHoldsBackUntilDrainedSkipsAndMarksTheEnd() throws Exception {
		// 100000 zero bytes, read in 100-byte buffers.
		ReadThread read = new ReadThread(new ByteArrayInputStream(new byte[100000]), 100);
		read.start();
		Thread.sleep(300);
		// no buffer comes back, so the reader waits once its buffers are filled
		int queued = read.queue.size();
		// Some buffers are queued, but far fewer than the 1000 the input fills, so reading has
		// paused.
		assertTrue(queued > 0 && queued * 100 < 100000, "queued " + queued);
		// drain lets the reader finish, and the queue then holds only the end marker of length -1.
		read.drain();
		read.join(5000);
		assertEquals(1, read.queue.size());
		assertEquals(-1, read.queue.poll().len);

		read = new ReadThread(new ByteArrayInputStream(new byte[1000]), 100);
		// With skip on, run on this thread discards the data and queues only the end marker.
		read.setSkip(true);
		read.run();
		assertEquals(-1, read.queue.poll().len);
		assertNull(read.queue.poll());
	}

	@Test
	void unsupportedFormatsAndCodecsAreRefused() {
		VlcNative v = new VlcNative(null);
		assertThrows(IllegalArgumentException.class, () -> v.setFormat(MimeType.AUDIO_MPEG));
		assertThrows(IllegalArgumentException.class, () -> v.setVideoCodec(CodecID.CODEC_ID_H264));
		assertThrows(IllegalArgumentException.class, () -> v.setAudioCodec(CodecID.CODEC_ID_AAC));
		// Refused settings leave tcd empty and std with the one entry it starts with.
		assertEquals(0, v.tcd.size());
		assertEquals(1, v.std.size());
	}
}
