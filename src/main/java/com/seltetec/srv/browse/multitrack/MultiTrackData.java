/*
 * Builds and reads the string ids of multi-track entries. An id written by toString parses back to
 * the same kind, tracks and file id. Setting any track turns a container or direct entry into a
 * choice of tracks.
 */
package com.seltetec.srv.browse.multitrack;

import com.seltetec.srv.file.Oid;

/**
 * The id of a multi-track entry: the prefix, then "c" for the container, "d" for the direct entry
 * or "video,audio,sub" for one choice of tracks (sub -1 for none), then '$' and the id of the file.
 * Example: "mt$0,1,-1$abc" is the first video with the second audio of file "abc". parse reads
 * back what toString writes.
 */
final class MultiTrackData {

	private static final char SEP = '$';
	private static final String CONTAINER = "c";
	private static final String DIRECT = "d";

	private final Oid oid;
	/**
	 * Not final, because every track setter clears this flag and direct.
	 */
	private boolean container;
	private boolean direct;
	private int videoTrack;
	private int audioTrack;
	/**
	 * Starts at -1, so container and direct entries, which parse no tracks, report no subtitle.
	 */
	private int subTrack = -1;

	MultiTrackData(final Oid oid, final boolean container, final boolean direct) {
		this.oid = oid;
		this.container = container;
		this.direct = direct;
	}

	/**
	 * Null when the id has no prefix, no file id or tracks that are not numbers.
	 */
	static MultiTrackData parse(final String id) {
		if (id == null || !id.startsWith(MultiTrackPlugin.PREFIX)) return null;

		final String rest = id.substring(MultiTrackPlugin.PREFIX.length());
		// The first '$' ends the kind, so a file id may itself contain '$'. For a rest of
		// "0,1,-1$abc", sep is 6, the kind is "0,1,-1" and the file id is "abc".
		final int sep = rest.indexOf(SEP);
		// A sep below 1 rejects both an empty kind and a missing '$'. A '$' as the last character
		// rejects an empty file id.
		if (sep < 1 || sep == rest.length() - 1) return null;

		final String kind = rest.substring(0, sep);
		final Oid oid = new Oid(rest.substring(sep + 1));

		if (kind.equals(CONTAINER)) return new MultiTrackData(oid, true, false);
		if (kind.equals(DIRECT)) return new MultiTrackData(oid, false, true);

		// With limit -1, empty fields are counted, so "0,1," passes the length check and then
		// fails in parseInt on its empty third field.
		final String[] tracks = kind.split(",", -1);
		if (tracks.length != 3) return null;

		final MultiTrackData md = new MultiTrackData(oid, false, false);
		try {
			md.videoTrack = Integer.parseInt(tracks[0]);
			md.audioTrack = Integer.parseInt(tracks[1]);
			md.subTrack = Integer.parseInt(tracks[2]);
		} catch (NumberFormatException e) {
			return null;
		}
		return md;
	}

	Oid getOid() {
		return oid;
	}

	boolean isContainer() {
		return container;
	}

	boolean isDirect() {
		return direct;
	}

	int getVideoTrack() {
		return videoTrack;
	}

	void setVideoTrack(final int videoTrack) {
		this.videoTrack = videoTrack;
		choice();
	}

	int getAudioTrack() {
		return audioTrack;
	}

	void setAudioTrack(final int audioTrack) {
		this.audioTrack = audioTrack;
		choice();
	}

	int getSubTrack() {
		return subTrack;
	}

	void setSubTrack(final int subTrack) {
		this.subTrack = subTrack;
		choice();
	}

	/**
	 * Setting a track makes this one choice of tracks, whatever it was parsed from.
	 */
	private void choice() {
		container = false;
		direct = false;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(MultiTrackPlugin.PREFIX);
		// The container flag wins over direct. Track numbers are written only for a choice of
		// tracks: video 0, audio 1 and no subtitle give "0,1,-1".
		if (container) {
			sb.append(CONTAINER);
		} else if (direct) {
			sb.append(DIRECT);
		} else {
			sb.append(videoTrack).append(',').append(audioTrack).append(',').append(subTrack);
		}
		return sb.append(SEP).append(oid.id).toString();
	}

}
