/*
 * Describes one content directory entry: its identity (oid, parent), the disk file with a snapshot
 * of its size and format, a title, the media info a plugin fills in, thumbnail data and
 * per-request track choices. Format and class are fixed at construction, while the rest is filled
 * in later through setters; the stream list and metadata map are handed out live, so callers
 * change this object through them. The stream queries all walk the stream list in order, filtering
 * by codec type and, when asked, by validity.
 */
package com.seltetec.srv.file;

import com.seltetec.srv.didl.MediaClass;
import com.seltetec.srv.didl.UpnpClass;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the server knows of one entry of the content directory: a file or folder of the disk, or a
 * folder that exists only in memory. It is stored in the database by its Oid's id.
 * <p>
 * Durations are in microseconds and bit rates in bits per second. The media info (format,
 * streams, duration, bit rate) is read once by the media plugins, which then mark it loaded. The
 * custom tracks are the video, audio and subtitle choice of one multi-track entry; they belong to
 * the request that set them and are never stored.
 */
public class FileData implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private Oid oid;
	private Oid parent;
	private final File file;
	private final boolean directory;
	private final long size;
	private final Format format;
	private final UpnpClass upnpClass;
	private String title;

	private boolean infoLoaded;
	private String formatShort;
	private String formatLong;
	private long duration;
	private int bitRate;
	private Map<String, String> metaData = new LinkedHashMap<String, String>();
	private List<StreamData> streams = new ArrayList<StreamData>();

	private boolean makeThumb;
	private byte[] thumbData;
	private Res thumbRes;

	/**
	 * Transient, so they are dropped when this object is serialized and come back null.
	 */
	private transient Integer customVideoTrack;
	private transient Integer customAudioTrack;
	private transient Integer customSubTrack;

	/**
	 * An entry of the disk: a directory, or a file whose format its extension gives. The title is
	 * the file name.
	 */
	public FileData(final Oid oid, final Oid parent, final File file) {
		this.oid = oid;
		this.parent = parent;
		this.file = file;
		// Reads the disk now: isDirectory and length are taken once, so later changes to the file
		// are not seen, and a file that does not exist reads as a non-directory of length 0.
		this.directory = file.isDirectory();
		this.size = directory ? 0 : file.length();
		// Directories get no format, so getMediaClass gives null for them and getUpnpClass falls
		// back to STORAGE_FOLDER.
		this.format = directory ? null : Format.find(file.getName());
		this.upnpClass = null;
		this.title = file.getName();
	}

	/**
	 * A folder that is not read from the disk; file may be null. A null upnpClass takes the
	 * format's.
	 */
	protected FileData(final Oid oid, final Oid parent, final File file, final Format format, final UpnpClass upnpClass) {
		this.oid = oid;
		this.parent = parent;
		this.file = file;
		// Always a directory of size 0, whatever file is passed.
		this.directory = true;
		this.size = 0;
		this.format = format;
		this.upnpClass = upnpClass;
		this.title = file != null ? file.getName() : null;
	}

	/**
	 * The copy has its own stream list and metadata map; the streams themselves are shared.
	 */
	@Override
	public FileData clone() {
		try {
			final FileData fd = (FileData) super.clone();
			// Fresh collections so that adding a stream or a metadata entry to the copy leaves the
			// original alone; a StreamData changed through either copy, such as by setValid,
			// changes in both. The custom tracks are carried over by the shallow clone.
			fd.metaData = new LinkedHashMap<String, String>(metaData);
			fd.streams = new ArrayList<StreamData>(streams);
			return fd;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since this class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	public Oid getOid() {
		return oid;
	}

	public void setOid(final Oid oid) {
		this.oid = oid;
	}

	public Oid getParent() {
		return parent;
	}

	public void setParent(final Oid parent) {
		this.parent = parent;
	}

	/**
	 * Null for a folder that only exists in memory.
	 */
	public File getFile() {
		return file;
	}

	public String getPath() {
		return file != null ? file.getPath() : null;
	}

	public boolean isDirectory() {
		return directory;
	}

	/**
	 * In bytes, as the file had when this was made; 0 for a directory.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Null for a plain directory or a file of an unknown extension.
	 */
	public Format getFormat() {
		return format;
	}

	public MediaClass getMediaClass() {
		return format != null ? format.getMediaClass() : null;
	}

	/**
	 * The class given at construction, else a storage folder for a directory, else the format's;
	 * null for a file of an unknown extension.
	 */
	public UpnpClass getUpnpClass() {
		// Order matters: a VirtualFolder made with a format still reports STORAGE_FOLDER, because
		// the directory check comes before the format.
		if (upnpClass != null) return upnpClass;
		if (directory) return UpnpClass.STORAGE_FOLDER;
		return format != null ? format.getUpnpClass() : null;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public boolean isInfoLoaded() {
		return infoLoaded;
	}

	public void setInfoLoaded(final boolean infoLoaded) {
		this.infoLoaded = infoLoaded;
	}

	public String getFormatShort() {
		return formatShort;
	}

	public void setFormatShort(final String formatShort) {
		this.formatShort = formatShort;
	}

	public String getFormatLong() {
		return formatLong;
	}

	public void setFormatLong(final String formatLong) {
		this.formatLong = formatLong;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(final long duration) {
		this.duration = duration;
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(final int bitRate) {
		this.bitRate = bitRate;
	}

	public Map<String, String> getMetaData() {
		// The live map in insertion order; changes made through it are kept.
		return metaData;
	}

	/**
	 * Adds to what is there; a later value replaces one of the same key. Null adds nothing.
	 */
	public void addMetaData(final Map<String, String> meta) {
		// putAll copies the entries, so later changes to meta do not reach this map.
		if (meta != null) metaData.putAll(meta);
	}

	public List<StreamData> getStreams() {
		return streams;
	}

	public void addStream(final StreamData sd) {
		// Appended in the order given; the index-based queries below depend on that order.
		streams.add(sd);
	}

	/**
	 * The size of the first valid video stream that has one (a photo is a one-picture video
	 * stream); null when there is none.
	 */
	public Res getResolution() {
		// For example, with an invalid video stream first and a valid 1920x1080 one second, the
		// second one's size is returned.
		for (final StreamData sd : streams)
			if (sd.isVideo() && sd.isValid() && sd.hasResolution()) return sd.getResolution();
		return null;
	}

	private int getStreamsCount(final CodecType type, final boolean validOnly) {
		int count = 0;
		// With validOnly false, every stream of the type is counted, invalid ones included.
		for (final StreamData sd : streams)
			if (sd.getCodecType() == type && (!validOnly || sd.isValid())) count++;
		return count;
	}

	public int getVideoStreamsCount(final boolean validOnly) {
		return getStreamsCount(CodecType.CODEC_TYPE_VIDEO, validOnly);
	}

	public int getAudioStreamsCount(final boolean validOnly) {
		return getStreamsCount(CodecType.CODEC_TYPE_AUDIO, validOnly);
	}

	public int getSubtitleStreamsCount(final boolean validOnly) {
		return getStreamsCount(CodecType.CODEC_TYPE_SUBTITLE, validOnly);
	}

	public boolean hasVideoStream(final boolean validOnly) {
		return getVideoStreamsCount(validOnly) > 0;
	}

	/**
	 * True when any video stream was marked invalid, even if valid ones exist beside it.
	 */
	public boolean hasInvalidVideo() {
		for (final StreamData sd : streams)
			if (sd.isVideo() && !sd.isValid()) return true;
		return false;
	}

	/**
	 * The index-th (from 0) stream of the type, counting only valid ones when validOnly; null when
	 * there are not that many.
	 */
	public StreamData getStreamByRelativeIndex(final CodecType type, final int index, final boolean validOnly) {
		// For example, with streams video, audio (invalid), audio, index 0 of audio gives the
		// invalid one when validOnly is false and the last one when it is true.
		int i = 0;
		for (final StreamData sd : streams)
			if (sd.getCodecType() == type && (!validOnly || sd.isValid())) {
				if (i == index) return sd;
				i++;
			}
		return null;
	}

	public StreamData getVideoByRelativeIndex(final int index, final boolean validOnly) {
		return getStreamByRelativeIndex(CodecType.CODEC_TYPE_VIDEO, index, validOnly);
	}

	public StreamData getAudioByRelativeIndex(final int index, final boolean validOnly) {
		return getStreamByRelativeIndex(CodecType.CODEC_TYPE_AUDIO, index, validOnly);
	}

	/**
	 * The position (from 0) of sd among all streams of the type, valid or not, as VLC counts
	 * tracks; -1 when sd is not one of them.
	 */
	public int getStreamIndex(final CodecType type, final StreamData sd) {
		// Compares by identity, not equality, and counts invalid streams too, so this position can
		// differ from the relative index above when invalid streams come first.
		int i = 0;
		for (final StreamData s : streams)
			if (s.getCodecType() == type) {
				if (s == sd) return i;
				i++;
			}
		return -1;
	}

	/**
	 * Whether a thumbnail can be made (or is given) for this entry.
	 */
	public boolean isMakeThumb() {
		return makeThumb;
	}

	public void setMakeThumb(final boolean makeThumb) {
		this.makeThumb = makeThumb;
	}

	public boolean isThumbCreated() {
		// Created means thumbData is set; an empty array still counts.
		return thumbData != null;
	}

	public byte[] getThumbData() {
		return thumbData;
	}

	public void setThumbData(final byte[] thumbData) {
		this.thumbData = thumbData;
	}

	/**
	 * The thumbnail's size; null when not known.
	 */
	public Res getThumbRes() {
		return thumbRes;
	}

	public void setThumbRes(final Res thumbRes) {
		this.thumbRes = thumbRes;
	}

	public long getThumbSize() {
		return thumbData != null ? thumbData.length : 0;
	}

	public Integer getCustomVideoTrack() {
		return customVideoTrack;
	}

	public void setCustomVideoTrack(final Integer customVideoTrack) {
		this.customVideoTrack = customVideoTrack;
	}

	public Integer getCustomAudioTrack() {
		return customAudioTrack;
	}

	public void setCustomAudioTrack(final Integer customAudioTrack) {
		this.customAudioTrack = customAudioTrack;
	}

	public Integer getCustomSubTrack() {
		return customSubTrack;
	}

	public void setCustomSubTrack(final Integer customSubTrack) {
		this.customSubTrack = customSubTrack;
	}

	public void resetCustomTracks() {
		// Clears all three choices so the next use starts with none set.
		customVideoTrack = null;
		customAudioTrack = null;
		customSubTrack = null;
	}

}
