/*
 * Transcodes media files for DLNA clients through the in-process libVLC binding. transcode picks
 * the audio or video path by media class; each path builds a VlcNative, sets codecs, rates,
 * quality, canvas, audio and subtitle options from the file's stream data, the profile and
 * configuration, then calls stream. stream points VLC's output at a server pipe, starts playback,
 * and copies the buffers that a ReadThread pulls from the pipe into the client's OutputStream
 * until end of data or a timeout. One VlcFactory is shared by every transcode and is created
 * lazily on first use.
 */
package com.seltetec.vlc;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.srv.dlna.DlnaProfile;
import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.CodecType;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Rational;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.file.StreamData;
import com.seltetec.srv.file.SubCache;
import com.seltetec.srv.plugin.AbstractMediaPlugin;
import com.seltetec.srv.plugin.FormatInfo;
import com.seltetec.srv.plugin.PluginPriority;
import com.seltetec.srv.plugin.TranscodeParams;
import com.seltetec.srv.plugin.TranscodePlugin;
import com.seltetec.srv.util.Pipe;
import com.seltetec.util.Lang;
import com.seltetec.util.Maps;
import com.seltetec.util.Platform;
import com.seltetec.util.Streams;
import com.seltetec.vlc.facade.VlcFactory;
import com.seltetec.vlc.facade.VlcFactoryImpl;
import com.sun.jna.NativeLibrary;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlcPlugin extends AbstractMediaPlugin implements TranscodePlugin {
	private static final Logger log = LoggerFactory.getLogger(VlcPlugin.class);
	private static final String vlcDir;
	static {
		// The VLC folder under the application directory is the native library search path: its
		// lib subfolder on Mac, the folder itself otherwise; the library name differs on Windows.
		vlcDir = Platform.isMac() ? Cfg.APP_DIR + "/vlc" : Cfg.APP_DIR + "\\vlc";
		String libPath = Platform.isMac() ? vlcDir + "/lib" : vlcDir;
		NativeLibrary.addSearchPath(Platform.isWin() ? "libvlc" : "vlc", libPath);
	}
	
	/**
	 * Holder class: the JVM initializes it, and so builds the factory with its libVLC arguments,
	 * only on the first access to Factory.factory.
	 */
	private static final class Factory {
		static final VlcFactory factory = new VlcFactoryImpl(getVlcArgs());
	}
	
	private static String[] getVlcArgs() {
		List<String> args = Maps.arrayList("--no-interact", "--no-keyboard-events", "--no-mouse-events", "--no-stats",
				"--ignore-config", "--no-media-library", "--album-art=0", "--ipv4",
				"--quiet-synchro", "--no-color", "--no-osd", "--no-sub-autodetect-file", "--avi-index=2");
		
		args.add("--quiet");
		
		return args.toArray(new String[args.size()]); 
	}
	
	@Override
	public Collection<FormatInfo> getFormatInfo() {
		return Collections.emptyList();
	}

	private VlcNative makeVlc() {
		return new VlcNative(Factory.factory);
	}
	
	/**
	 * Only the input path is set here; the profile and parameters are not used.
	 */
	private void commonConfig(VlcNative vlc, FileData fd, DlnaProfile pf, TranscodeParams params) {
		vlc.setInput(fd.getFile().getPath());
	}
	
	private void stream(VlcNative vlc, OutputStream out) throws Exception {
		Pipe pipe = Server.get().getPipeFactory().getPipe();
		InputStream is = null;
		ReadThread read = null;
		try {
			int chunkSize = 4096;

			// On Windows the pipe path is given an extra leading backslash.
			vlc.std.setDst(Platform.isWin() ? "\\" + pipe.path : pipe.path);
			
			vlc.start();
			
			is = pipe.getInputStream();
			read = new ReadThread(is, chunkSize);
			// With a start position, the reader is told to skip data while playback is
			// repositioned, and is switched back once adjustPosition has run.
			if(vlc.hasPosition())
				read.setSkip(true);
			read.start();
			if(vlc.hasPosition()) {
				vlc.adjustPosition();
				read.setSkip(false);
			}
			
			// The first chunk may take up to 10 s while VLC starts; after data flows, each later
			// chunk must arrive within 3 s or the copy stops.
			long timeout = 10000, total = 0;
			for(;;) {
				Buf buf = read.queue.poll(timeout, TimeUnit.MILLISECONDS);
				if(buf==null) {
					log.debug("VLC poll() timeout after {} bytes", total);
					break;
				}
				
				// A buffer of length -1 marks end of stream from the reader.
				if(buf.len==-1)
					break;
				
				total += buf.len;
				out.write(buf.data, 0, buf.len);
				// The buffer is returned to the reader's free pool for reuse once its bytes are
				// written.
				read.free.offer(buf);
				timeout = 3000;
			}
		} finally {
			// Cleanup order: drain the reader's queue, dispose VLC, interrupt the reader, close
			// the pipe stream, then release the pipe.
			if(read!=null)
				read.drain();
			
			vlc.dispose();
			
			if(read!=null) {
				read.interrupt();
			}
			
			Streams.close(is);
			pipe.dispose();
			
			log.debug("Pipe released: {}", pipe.path);
		}
	}
	
	private boolean tcodeAudio(FileData fd, DlnaProfile pf, TranscodeParams params, OutputStream out) throws Exception {
		// Only LPCM is produced: 16-bit big-endian PCM, stereo, 44100 Hz.
		if(pf!=DlnaProfile.LPCM) return false;

		final VlcNative vlc = makeVlc();
		commonConfig(vlc, fd, pf, params);
		if(params.time && params.start>0)
			vlc.setStartTime(params.start/1000);
		vlc.setFormat(pf.getMimeType());
		vlc.setFileCaching(100);
		vlc.add("no-sout-video");
		
		vlc.setAudioChannels(2);
		vlc.setAudioCodec(CodecID.CODEC_ID_PCM_S16BE);
		vlc.setSampleRate(44100);
		vlc.setAudioBitrate(1024);
		
		stream(vlc, out);
		return true;
	}
	
	private boolean tcodeVideo(FileData fd, DlnaProfile pf, TranscodeParams params, OutputStream out) throws Exception {
		final VlcNative vlc = makeVlc();
		commonConfig(vlc, fd, pf, params);
		// A position is set only when a start is requested and the file reports a positive
		// duration.
		if(params.time && params.start>0 && fd.getDuration() > 0) {
			float mspos = params.start;
			float msdur = fd.getDuration()/1000;
			vlc.setPosition(mspos / msdur);
		}
		
		vlc.setFileCaching(1000);
		vlc.setFormat(pf.getMimeType());

		// VIDEO:
		StreamData video = fd.getVideoByRelativeIndex(Lang.nvl(params.videoTrack, 0), true);
		if(video==null)
			return false;
		
		// The track index is set only when the file holds more than one video stream; otherwise
		// VLC's default is used.
		if(fd.getVideoStreamsCount(false) > 1)
			vlc.setVideoTrack(fd.getStreamIndex(CodecType.CODEC_TYPE_VIDEO, video));

		vlc.add("sout-ffmpeg-keyint", 5);
		
		// Fps
		final Res res = Lang.nvl(video.getResolution(), fd.getResolution(), Res.PAL_SD);
		final Rational fps = Lang.nvl(video.getFrameRate(), DEF_FPS);
		// Only the numerator is checked: 30000 (e.g. 30000/1001) or 30 gives 30 fps, 24000 or 24
		// gives 24, anything else such as 25 or 60 gives 25.
		switch(fps.numerator) {
		case 30000:
		case 30:
			vlc.setVideoFrameRate(30);
			break;
		case 24000: 
		case 24: 
			vlc.setVideoFrameRate(24);
			break;
		default :
			vlc.setVideoFrameRate(25);
		}
		
		// quality
		if(res.width > Res.HD.width) {
			if(Cfg.TCODE_VQSCALE.get() > 0)
				vlc.add("sout-ffmpeg-qscale", Cfg.TCODE_VQSCALE.get());
		} else
			vlc.add("sout-ffmpeg-qscale", 1);
		
		// CODEC
		switch(pf.getMimeType()) {
		case VIDEO_MPEG :
			vlc.setVideoCodec(CodecID.CODEC_ID_MPEG2VIDEO);
			vlc.setVideoBitrate(8192);
			vlc.tcd.setThreads(4);
			break;
		case VIDEO_WMV :
			vlc.setVideoCodec(CodecID.CODEC_ID_WMV2);
			vlc.setVideoBitrate(8192);
			// WMV overrides the frame rate chosen above with 25.
			vlc.setVideoFrameRate(25);
			break;
		default:
			throw new IllegalArgumentException("Unsupported MimeType: " + pf.getMimeType());
		}

		// settings
		if(Cfg.TCODE_DEINTERLACE.get() && res.width < Res.HD.width)
			vlc.tcd.setDeinterlace();

		// size
		if(Cfg.TCODE_16x9.get()) {
			vlc.setCanvasSize(res);
			vlc.setCanvasAspectRatio("16:9");
			vlc.getCanvas().add("no-padd", null);
		}
		
		// AUDIO
		StreamData audio = fd.getAudioByRelativeIndex(Lang.nvl(params.audioTrack, 0), true);
		if(audio!=null) {
			if(audio.getCodecId() == CodecID.CODEC_ID_AC3)
				vlc.add("no-a52-dynrng");
			
			switch(pf.getMimeType()) {
			case VIDEO_MPEG :
				// More than two source channels gives AC3; otherwise MP2 downmixed to stereo.
				// Either way the bitrate is 384, and sources below 44100 Hz are resampled to
				// 44100.
				if(audio.getChannels() > 2)
					vlc.setAudioCodec(CodecID.CODEC_ID_AC3);
				else {
					vlc.setAudioCodec(CodecID.CODEC_ID_MP2);
					vlc.setAudioChannels(2);
				}
				vlc.setAudioBitrate(384);
				if(audio.getSampleRate()<44100)
					vlc.tcd.setSampleRate(44100);
				break;
				
			case VIDEO_WMV :
				vlc.setAudioCodec(CodecID.CODEC_ID_WMAV2);
				vlc.setAudioBitrate(128);
				vlc.setAudioChannels(2);
				vlc.tcd.setSampleRate(44100);
				break;
				
			default:
				throw new IllegalArgumentException("Unsupported Audio MimeType: " + pf.getMimeType());
			}
			
			vlc.tcd.setAudioSync();
			
			if(fd.getAudioStreamsCount(false) > 1)
				vlc.setAudioTrack(fd.getStreamIndex(CodecType.CODEC_TYPE_AUDIO, audio));
		}
		
		
		// SUB:
		if((params.subTrack==null || params.subTrack==-1) && Cfg.SUB.get() && Cfg.SUB_ALWAYS.get() && fd.getSubtitleStreamsCount(true)==1)
			params.subTrack = 0;
		
		if(params.subTrack!=null && params.subTrack > -1) {
			StreamData sub = fd.getStreamByRelativeIndex(CodecType.CODEC_TYPE_SUBTITLE, params.subTrack, true);
			if(sub!=null) {
				vlc.setSubOverlay();
				// Subtitles embedded in the file are picked by stream index; external ones are
				// loaded from their file with the configured code page, index 0 when unset.
				if(sub.getDataFile()==null) {
					vlc.setSubTrack(fd.getStreamIndex(CodecType.CODEC_TYPE_SUBTITLE, sub));
				} else {
					vlc.setSubFile(sub.getDataFile().getPath());
					vlc.setSubEncoding(SubCache.SUB_CP[Cfg.SUB_CP.nvl(0)]);
				}
			}
		}
		
		stream(vlc, out);
		return true;
	}
	
	@Override
	public boolean transcode(FileData fd, DlnaProfile pf, TranscodeParams params, OutputStream out) throws Exception {
		// VIDEO and MUSIC go to their transcoders; any other class returns false so another plugin
		// can handle it.
		switch(pf.getMediaClass()) {
		case VIDEO :
			return tcodeVideo(fd, pf, params, out);
			
		case MUSIC :
			return tcodeAudio(fd, pf, params, out);
			
		default:
			return false;
		}
	}

	private static final Rational DEF_FPS = new Rational(25,1);
	@Override
	public PluginPriority getTranscodePriority() {
		return PluginPriority.HIGH;
	}
	
	@Override
	public String getVersionInfo() {
		return "LibVlc " + Factory.factory.getVersion();
	}
	
	@Override
	public void dispose() {
		// Disposes the shared factory, initializing it first if it was never used.
		Factory.factory.dispose();
		super.dispose();
	}
	
}
