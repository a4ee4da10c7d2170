/*
 * Typed setters over VlcModule.add for the transcode module: numbers render as their decimal text,
 * flag setters store a null value so only the key is written, and the canvas filter is stored as
 * an object and rendered nested inside this module.
 */
package com.seltetec.vlc;

/**
 * The sout "transcode" module, e.g. transcode{vcodec=mp2v,vb=8192,fps=25,acodec=mp2a,ab=384}.
 */
class VlcTranscode extends VlcModule {

	VlcTranscode() {
		super("transcode");
	}

	public void setVcodec(String codec) {
		add("vcodec", codec);
	}

	/**
	 * kbit/s
	 */
	public void setVb(int bitrate) {
		add("vb", bitrate);
	}

	public void setFps(String fps) {
		add("fps", fps);
	}

	public void setWidth(int width) {
		add("width", width);
	}

	public void setHeight(int height) {
		add("height", height);
	}

	public void setScale(String scale) {
		add("scale", scale);
	}

	public void setDeinterlace() {
		add("deinterlace", null);
	}

	public void setThreads(int threads) {
		add("threads", threads);
	}

	/**
	 * The canvas is rendered into the chain as it is when the chain is built.
	 */
	public void setVideoFilter(VlcCanvas filter) {
		// The canvas renders inside this module's braces, e.g.
		// vfilter=canvas{width=720,height=576}, using whatever options it holds when toString
		// runs.
		add("vfilter", filter);
	}

	public void setAcodec(String codec) {
		add("acodec", codec);
	}

	/**
	 * kbit/s
	 */
	public void setAb(int bitrate) {
		add("ab", bitrate);
	}

	public void setChannels(int channels) {
		add("channels", channels);
	}

	public void setSampleRate(int sampleRate) {
		add("samplerate", sampleRate);
	}

	public void setAudioSync() {
		add("audio-sync", null);
	}

	/**
	 * Burns the chosen subtitle into the picture.
	 */
	public void setSoverlay(boolean overlay) {
		// overlay only picks which of two flag keys is stored, so the chain shows either soverlay
		// or no-soverlay as a bare word.
		add(overlay ? "soverlay" : "no-soverlay", null);
	}
}
