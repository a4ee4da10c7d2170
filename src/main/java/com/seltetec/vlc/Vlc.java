/*
 * Collects transcode settings and spreads them over three places: plain per-media options go to
 * cmd, codec, rate and filter settings go to tcd, and the container mux goes to std. Codec and
 * MIME values are turned into names through VlcWrapper's static lookups. Subclasses see input and
 * cmd as protected fields.
 */
package com.seltetec.vlc;

import com.seltetec.srv.dlna.MimeType;
import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.Res;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the options of one transcode: the input, the sout chain (tcd and std) and the per-media
 * options in cmd, each written with the given prefix (":" for libvlc media options). The setters
 * give the same options as VlcWrapper's.
 */
abstract class Vlc {
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	private final String prefix;
	/**
	 * Options in the order they were set, each already carrying the prefix.
	 */
	protected final List<String> cmd = new ArrayList<String>();
	protected String input;
	
	public final VlcTranscode tcd = new VlcTranscode();
	public final VlcStandard std = new VlcStandard();
	private VlcCanvas canvas;
	
	protected Vlc(String prefix) {
		this.prefix = prefix;
	}
	
	public void setInput(String input) {
		this.input = input;
	}
	
	public void add(String option) {
		// An option with no value, such as ":no-sout-all" with the ":" prefix.
		cmd.add(prefix + option);
	}
	
	public void add(String option, int value) {
		// Numbers become text, so add("audio-track", 2) gives the prefix plus "audio-track=2".
		add(option, Integer.toString(value));
	}
	
	private void add(String option, String value) {
		cmd.add(prefix + option + "=" + value);
	}
	
	// ******** Start, format **********
	
	public void setStartTime(long seconds) {
		// Whole seconds only, so a 90-second start writes start-time=90.
		add("start-time", Long.toString(seconds));
	}
	
	/**
	 * Only the six MIME types VlcWrapper lists map to a mux; any other throws.
	 */
	public void setFormat(MimeType mimeType) {
		// Unlike the option setters, this changes std and not cmd.
		std.setMux(VlcWrapper.mux(mimeType));
	}
	
	public void setFileCaching(int millis) {
		add("file-caching", millis);
	}
	
	// ******** Video **********
	
	public void setVideoCodec(CodecID codec) {
		tcd.setVcodec(VlcWrapper.videoCodec(codec));
	}
	
	public void setVideoBitrate(int bitrateKbit) {
		tcd.setVb(bitrateKbit);
	}
	
	public void setVideoFrameRate(int frameRate) {
		// The rate is passed as text, so 25 becomes "25".
		tcd.setFps(Integer.toString(frameRate));
	}
	
	// ******** Audio **********
	
	public void setAudioTrack(int track) {
		// VLC streams every track unless told not to, so only the chosen one goes out.
		add("no-sout-all");
		add("audio-track", track);
	}
	
	public void setAudioChannels(int channels) {
		tcd.setChannels(channels);
	}
	
	public void setAudioBitrate(int bitrateKbit) {
		tcd.setAb(bitrateKbit);
	}
	
	public void setAudioCodec(CodecID codec) {
		tcd.setAcodec(VlcWrapper.audioCodec(codec));
	}
	
	public void setSampleRate(int sampleRate) {
		tcd.setSampleRate(sampleRate);
	}
	
	// ******** Subtitles **********
	
	public void setSubTrack(int track) {
		add("sub-track", track);
	}
	
	public void setSubFile(String filePath) {
		// The path is written as given, with no quoting.
		add("sub-file", filePath);
	}
	
	public void setSubEncoding(String enc) {
		add("subsdec-encoding", enc);
	}
	
	public void setSubOverlay() {
		tcd.setSoverlay(true);
	}
	
	// ******** Canvas **********
	
	/**
	 * The canvas becomes the video filter on first use; later calls change the same one.
	 */
	public VlcCanvas getCanvas() {
		if(canvas==null) {
			canvas = new VlcCanvas();
			tcd.setVideoFilter(canvas);
		}
		return canvas;
	}
	
	public void setCanvasSize(Res res) {
		// Both calls return the same canvas, so width and height land on one filter.
		getCanvas().setWidth(res.width);
		getCanvas().setHeight(res.height);
	}
	
	public void setCanvasAspectRatio(String aspectRatio) {
		getCanvas().setAspect(aspectRatio);
	}
}
