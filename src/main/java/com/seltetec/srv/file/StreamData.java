/*
 * Records the facts known about one stream: codec, timing, picture, sound and language, plus
 * metadata and the file an external stream comes from. Fields are filled through setters after
 * construction; FileData uses isVideo, isValid and getResolution to pick and count streams.
 */
package com.seltetec.srv.file;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One stream of a media file. Durations and start times are in microseconds. A stream is valid
 * until told otherwise. getDataFile is the file an external stream (a subtitle file beside the
 * video) comes from, null for a stream inside the media file.
 */
public class StreamData implements Serializable {

	private static final long serialVersionUID = 1L;

	private int index;
	private int id;
	/**
	 * With these defaults an untouched stream is neither audio nor video and has no codec, so
	 * FileData's counts by type skip it.
	 */
	private CodecType codecType = CodecType.CODEC_TYPE_UNKNOWN;
	private CodecID codecId = CodecID.CODEC_ID_NONE;
	private String codecString;
	private long duration;
	private long startTime;
	private Rational timeBase;
	private Rational aspectRatio;
	private Rational frameRate;
	private int width;
	private int height;
	private int channels;
	private int sampleRate;
	private int bitRate;
	private String language;
	private Map<String, String> metaData;
	private boolean valid = true;
	private File dataFile;

	public StreamData() {
	}

	public boolean isAudio() {
		return codecType == CodecType.CODEC_TYPE_AUDIO;
	}

	public boolean isVideo() {
		return codecType == CodecType.CODEC_TYPE_VIDEO;
	}

	public boolean hasResolution() {
		// Both sides must be positive; a width of 720 with height 0 has no resolution.
		return width > 0 && height > 0;
	}

	public boolean hasSampleRate() {
		// A rate of 0, the default, counts as absent.
		return sampleRate > 0;
	}

	/**
	 * Null while width or height is unknown.
	 */
	public Res getResolution() {
		// A new Res on every call, built from the current width and height; callers compare
		// results with equals.
		return hasResolution() ? new Res(width, height) : null;
	}

	public String getMetaValue(final String key) {
		// Null-safe before setMetaData is called, since the map starts null.
		return metaData == null ? null : metaData.get(key);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(final int index) {
		this.index = index;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public CodecType getCodecType() {
		return codecType;
	}

	public void setCodecType(final CodecType codecType) {
		this.codecType = codecType;
	}

	public CodecID getCodecId() {
		return codecId;
	}

	public void setCodecId(final CodecID codecId) {
		this.codecId = codecId;
	}

	public String getCodecString() {
		return codecString;
	}

	public void setCodecString(final String codecString) {
		this.codecString = codecString;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(final long duration) {
		this.duration = duration;
	}

	public void setStartTime(final long startTime) {
		this.startTime = startTime;
	}

	public void setTimeBase(final Rational timeBase) {
		this.timeBase = timeBase;
	}

	public void setAspectRatio(final Rational aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public Rational getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(final Rational frameRate) {
		this.frameRate = frameRate;
	}

	public void setWidth(final int width) {
		this.width = width;
	}

	public void setHeight(final int height) {
		this.height = height;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(final int channels) {
		this.channels = channels;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(final int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(final int bitRate) {
		this.bitRate = bitRate;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(final String language) {
		this.language = language;
	}

	public Map<String, String> getMetaData() {
		// Returns the held copy itself, so changes made through it stick.
		return metaData;
	}

	/**
	 * Copied, so that what is kept can always be stored.
	 */
	public void setMetaData(final Map<String, String> metaData) {
		// The copy keeps the caller's order and stops later changes to the caller's map from
		// reaching this stream; null clears the metadata.
		this.metaData = metaData == null ? null : new LinkedHashMap<String, String>(metaData);
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(final boolean valid) {
		this.valid = valid;
	}

	public File getDataFile() {
		return dataFile;
	}

	public void setDataFile(final File dataFile) {
		this.dataFile = dataFile;
	}
}
