/*
 * Transcodes video files for DLNA clients through VlcWrapper rather than the libVLC binding, and
 * only when a subtitle is selected. transcode accepts only the VIDEO class; tcodeVideo may
 * auto-pick a single subtitle, builds the wrapper's options from stream data, profile and
 * configuration, then calls stream. stream starts the wrapper, logs its error stream on one
 * thread, reads its output on another, and copies the buffers to the client until end of data or a
 * timeout. Options here carry the ":" prefix written out in each call.
 */
package com.seltetec.vlc;

import com.seltetec.srv.Cfg;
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
import com.seltetec.util.Lang;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlcPluginProc extends AbstractMediaPlugin implements TranscodePlugin {
	private static final Logger log = LoggerFactory.getLogger(VlcPluginProc.class);

	@Override
	public Collection<FormatInfo> getFormatInfo() {
		return Collections.emptyList();
	}

	/**
	 * Only the media path is set; the other arguments are not used.
	 */
	private void commonConfig(VlcWrapper vlc, FileData fd, DlnaProfile pf, TranscodeParams params) {
		vlc.setMedia(fd.getFile().getPath());
	}
	
	private void stream(VlcWrapper vlc, OutputStream out) throws Exception {
		ReadThread read = null;
		VlcErrorLog error = null;
		try {
			int chunkSize = 4096;
			vlc.start();
			
			// The error stream is consumed on its own thread while output is read, and that thread
			// is interrupted during cleanup.
			error = new VlcErrorLog(vlc.getErrorStream(), log);
			error.start();
			
			read = new ReadThread(vlc.getInputStream(), chunkSize);
			read.start();
			log.debug("VLC playing: {}", vlc.getMedia());

			// Up to 10 s is allowed for the first chunk, then 3 s for each later one; a null poll
			// ends the copy.
			long timeout = 10000;
			for(;;) {
				Buf buf = read.queue.poll(timeout, TimeUnit.MILLISECONDS);
				if(buf==null) {
					log.debug("VLC poll() timeout");
					break;
				}
				
				if(buf.len==-1)
					break;
				
				out.write(buf.data, 0, buf.len);
				read.free.offer(buf);
				timeout = 3000;
			}
		} finally {
			// Cleanup order: drain the reader, dispose the wrapper, then interrupt the reader and
			// the error logger.
			if(read!=null)
				read.drain();
			
			vlc.dispose();
			
			if(read!=null) {
				read.interrupt();
			}
			
			if(error!=null) {
				error.interrupt();
			}
			
			log.debug("VLC released for: {}", vlc.getMedia());
		}
	}
	
	private boolean tcodeAudio(FileData fd, DlnaProfile pf, TranscodeParams params, OutputStream out) throws Exception {
		// Only LPCM, as 16-bit big-endian stereo PCM at 44100 Hz, is produced here.
		if(pf!=DlnaProfile.LPCM) return false;

		final VlcWrapper vlc = new VlcWrapper();
		commonConfig(vlc, fd, pf, params);
		if(params.time && params.start>0)
			vlc.setStartTime(params.start/1000);
		vlc.setFormat(pf.getMimeType());
		vlc.setFileCaching(100);
		vlc.add(":no-sout-video");
		
		vlc.setAudioChannels(2);
		vlc.setAudioCodec(CodecID.CODEC_ID_PCM_S16BE);
		vlc.setSampleRate(44100);
		vlc.setAudioBitrate(1024);
		
		stream(vlc, out);
		return true;
	}
	
	private boolean tcodeVideo(FileData fd, DlnaProfile pf, TranscodeParams params, OutputStream out) throws Exception {
		// SUB:
		if((params.subTrack==null || params.subTrack==-1) && Cfg.SUB.get() && Cfg.SUB_ALWAYS.get() && fd.getSubtitleStreamsCount(true)==1)
			params.subTrack = 0;
		
		// only handles videos with a selected subtitle
		if(params.subTrack==null || params.subTrack==-1)
			return false;
		
		final VlcWrapper vlc = new VlcWrapper();
		commonConfig(vlc, fd, pf, params);

		// Seeking here uses a start time, params.start divided by 1000, rather than a position
		// ratio.
		if(params.time && params.start>0)
			vlc.setStartTime(params.start/1000);

		vlc.setFileCaching(1000);
		vlc.setFormat(pf.getMimeType());

		// VIDEO:
		StreamData video = fd.getVideoByRelativeIndex(Lang.nvl(params.videoTrack, 0), true);
		if(video==null)
			return false;
		
		vlc.add(":sout-ffmpeg-keyint", 5);
		
		// Fps
		final Res res = Lang.nvl(video.getResolution(), fd.getResolution(), Res.PAL_SD);
		final Rational fps = Lang.nvl(video.getFrameRate(), DEF_FPS);
		// The numerator 30000 or 30 maps to 30 fps and 24000 or 24 to 24; every other value, e.g.
		// 25 or 50, falls back to 25.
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
				vlc.add(":sout-ffmpeg-qscale", Cfg.TCODE_VQSCALE.get());
		} else
			vlc.add(":sout-ffmpeg-qscale", 1);
		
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
			// The WMV branch resets the frame rate to 25 regardless of the source.
			vlc.setVideoFrameRate(25);
			break;
		default:
			throw new IllegalArgumentException("Unsupported MimeType: " + pf.getMimeType());
		}

		// settings
		if(Cfg.TCODE_DEINTERLACE.get() && res.width < Res.HD.width)
			vlc.tcd.setDeinterlace();

		// size
		final double aspect = res.getAspect();
		// The 16:9 canvas applies only to sources narrower than about 1.8:1, e.g. 4:3 (1.33) is
		// padded but 1.85:1 is left alone.
		if(Cfg.TCODE_16x9.get() && aspect < 1.8) {
			vlc.setCanvasSize(res);
			vlc.setCanvasAspectRatio("16:9");
			vlc.getCanvas().add("no-padd", null);
		}
		
		// AUDIO
		StreamData audio = fd.getAudioByRelativeIndex(Lang.nvl(params.audioTrack, 0), true);
		if(audio!=null) {
			if(audio.getCodecId() == CodecID.CODEC_ID_AC3)
				vlc.add(":no-a52-dynrng");
			
			switch(pf.getMimeType()) {
			case VIDEO_MPEG :
				// Multichannel sources become AC3 at 384; stereo or mono become MP2 stereo at 256.
				if(audio.getChannels() > 2) {
					vlc.setAudioCodec(CodecID.CODEC_ID_AC3);
					vlc.setAudioBitrate(384);
				} else {
					vlc.setAudioCodec(CodecID.CODEC_ID_MP2);
					vlc.setAudioChannels(2);
					vlc.setAudioBitrate(256);
				}
				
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
		if(params.subTrack!=null && params.subTrack > -1) {
			StreamData sub = fd.getStreamByRelativeIndex(CodecType.CODEC_TYPE_SUBTITLE, params.subTrack, true);
			if(sub!=null) {
				vlc.setSubOverlay();
				// An embedded subtitle is chosen by stream index; an external one is loaded from
				// its file with the configured code page, or index 0 when unset.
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
		// Only VIDEO is handled; audio and other classes return false so another plugin may take
		// them.
		switch(pf.getMediaClass()) {
		case VIDEO :
			return tcodeVideo(fd, pf, params, out);
			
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
		return "VLC " + VlcProc.VERSION;
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
}
