/*
 * Shows a video file with several video, audio or subtitle streams as a container holding one item
 * per track combination. customize wraps qualifying video files in a MultiTrackFolder. Items whose
 * Oid starts with "mt$" belong to this plugin, and the rest of the id is parsed by MultiTrackData
 * into the underlying Oid and the chosen tracks. getFileData loads the underlying item through
 * plugins() and then wraps it, returns it as is, or sets its custom tracks. listData builds the
 * child ids by serializing a MultiTrackData.
 */
package com.seltetec.srv.browse.multitrack;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.browse.BrowseRequest;
import com.seltetec.srv.browse.BrowserPluginBase;
import com.seltetec.srv.browse.ListDataVisitor;
import com.seltetec.srv.didl.MediaClass;
import com.seltetec.srv.dlna.DlnaResolver;
import com.seltetec.srv.dlna.DlnaResult;
import com.seltetec.srv.file.CodecType;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.file.StreamData;
import com.seltetec.srv.i18n.SrvMsg;
import com.seltetec.util.Priority;
import com.seltetec.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiTrackPlugin extends BrowserPluginBase {
	
	static final String PREFIX = "mt$";
	
	/**
	 * A language of "und" is treated the same as no language.
	 */
	private static final String UNDEF_LANG = "und";
	private static final String LANG_KEY = "language";
	
	private final SrvMsg msg = Cfg.msg;
	
	@Override
	public String getName() {
		return "MultiTrack";
	}

	@Override
	public FileData getFileData(final Oid oid) throws Exception {
		if (!isMultiTrack(oid)) {
			return null;
		}

		final MultiTrackData md = MultiTrackData.parse(oid.id);
		if (md == null) {
			return null;
		}

		final FileData fd = plugins().getFileData(md.getOid());

		if (fd == null) {
			return null;
		}

		// There are three kinds of id: a container wraps the item, a direct id returns it
		// untouched, and anything else copies the track selection onto it.
		if (md.isContainer()) {
			return new MultiTrackFolder(fd);
		}

		if (md.isDirect()) {
			return fd;
		}

		fd.setCustomVideoTrack(md.getVideoTrack());
		fd.setCustomAudioTrack(md.getAudioTrack());
		fd.setCustomSubTrack(md.getSubTrack());

		return fd;
	}

	@Override
	public boolean saveData(final FileData fd) throws Exception {
		if (!isMultiTrack(fd)) {
			return false;
		}

		final MultiTrackData md = MultiTrackData.parse(fd.getOid().id);
		if (md == null) {
			return false;
		}

		if (!(fd instanceof MultiTrackFolder)) {
			return true;
		}

		final MultiTrackFolder mtf = (MultiTrackFolder) fd;
		final FileData baseData = mtf.unwrap();
		final Oid mtoid = baseData.getOid();

		baseData.setOid(md.getOid());
		plugins().saveFileData(baseData);
		baseData.setOid(mtoid);

		return true;
	}

	private boolean isMultiTrack(final FileData fd) {
		return isMultiTrack(fd.getOid());
	}

	private boolean isMultiTrack(final Oid oid) {
		return oid.startsWith(PREFIX);
	}

	@Override
	public int getChildCount(final FileData fd) throws Exception {
		if (!isMultiTrack(fd))
			return 0;

		final int vt = fd.getVideoStreamsCount(true);

		final int at = fd.getAudioStreamsCount(true);
		// Every subtitle is listed, as in listData.
		final int st = Cfg.SUB.get() ? fd.getSubtitleStreamsCount(true) : 0;

		return vt * (at + (at * st));
	}

	@Override
	public void listData(final BrowseRequest req, final FileData parent, final ListDataVisitor visitor)
	throws Exception {
		if (!isMultiTrack(parent))
			return;

		final MultiTrackData md = MultiTrackData.parse(parent.getOid().id);
		if (md == null)
			return;

		final List<FileData> fdlist = new ArrayList<FileData>();

		// Clears any track selection left on the parent before the renderer is matched and the
		// streams are read.
		parent.resetCustomTracks();

		// When the renderer plays the file without transcoding, the first child is a direct item
		// carrying the full title and the direct tag.
		final DlnaResult dr = DlnaResolver.match(parent, req.rdr);
		if (dr != null && !dr.transcode) {
			final Oid direct = new Oid( new MultiTrackData(md.getOid(), false, true).toString() );
			fdlist.add( cloneData(parent, parent.getOid(), direct,  parent.getTitle() + " [" + msg.tracksDirect() + "]") );
		}

		final List<String> videos = getVideoNames(parent);
		final List<String> audios = getLangNames(parent, CodecType.CODEC_TYPE_AUDIO);
		final List<String> subs = Cfg.SUB.get() ? getLangNames(parent, CodecType.CODEC_TYPE_SUBTITLE) : Collections.<String> emptyList();
		final boolean multiVideo = videos.size() > 1;

		// md is reused and changed in place, and each child's id is taken right after its tracks
		// are set. The sub track is -1 for audio-only items. For each video, all audio-only items
		// come before the audio and subtitle pairs.
		for (int v = 0; v < videos.size(); v++) {
			md.setVideoTrack(v);
			md.setSubTrack(-1);
			for (int a = 0; a < audios.size(); a++) {
				final String title = getAudioTitle(parent, videos.get(v), audios.get(a), multiVideo);
				md.setAudioTrack(a);
				fdlist.add(cloneData(parent, parent.getOid(), new Oid(md.toString()), title));
			}
			if (subs.size() > 0) {
				for (int a = 0; a < audios.size(); a++) {
					for (int s = 0; s < subs.size(); s++) {
						final String title = getAudioSubTitle(parent, videos.get(v), audios.get(a), subs.get(s), multiVideo);
						md.setAudioTrack(a);
						md.setSubTrack(s);
						fdlist.add(cloneData(parent, parent.getOid(), new Oid(md.toString()), title));
					}
				}
			}
		}

		for (final FileData fd : fdlist) {
			visitor.add(fd);
		}
	}
	
	/**
	 * Puts the base title, passed through Strings.max with 20 and "...", in front of a bracketed
	 * label that names the video track only when there are several.
	 */
	private String getAudioTitle(final FileData fd, final String video, final String audio, final boolean multiVideo) {
		return Strings.max(fd.getTitle(), 20, "...") + "  [" + (multiVideo ? msg.audioVideoTrack(video, audio) : msg.audioTrack(audio)) + "]";
	}
	
	private String getAudioSubTitle(final FileData fd, final String video, final String audio, final String sub, final boolean multiVideo) {
		return Strings.max(fd.getTitle(), 20, "...") + "  [" + (multiVideo ? msg.audioVideoSubTrack(video, audio, sub) : msg.audioSubTrack(audio, sub)) + "]";
	}

	/**
	 * Each child is a clone with its own Oid and parent, so the shared parent object is not
	 * changed.
	 */
	private FileData cloneData(final FileData pfd, final Oid poid, final Oid oid, final String title) {
		final FileData fd = pfd.clone();
		fd.setOid(oid);
		fd.setParent(poid);
		if (title != null) {
			fd.setTitle(title);
		}
		return fd;
	}

	/**
	 * Numbering counts only the valid streams of the given type, so a second valid audio stream
	 * with no language is named "2".
	 */
	private List<String> getLangNames(final FileData fd, final CodecType codecType) {
		final List<String> names = new ArrayList<String>(6);

		int index = 1;
		for (final StreamData sd : fd.getStreams()) {
			if (sd.getCodecType() == codecType && sd.isValid()) {
				names.add(getLanguage(sd, index++));
			}
		}

		return names;
	}

	private List<String> getVideoNames(final FileData fd) {
		final List<String> names = new ArrayList<String>(3);

		int index = 1;
		for (final StreamData sd : fd.getStreams()) {
			if (sd.isVideo() && sd.isValid()) {
				names.add(Integer.toString(index++));
			}
		}

		return names;
	}

	/**
	 * Tries the stream's own language, then its "language" metadata, and falls back to the
	 * position index.
	 */
	private String getLanguage(final StreamData sd, final int index) {
		String lang = sd.getLanguage();
		if (Strings.empty(lang) || lang.equals(UNDEF_LANG)) {
			lang = sd.getMetaValue(LANG_KEY);
		}

		return (!Strings.empty(lang) && !lang.equals(UNDEF_LANG)) ? lang : Integer.toString(index);
	}

	@Override
	public FileData customize(final FileData parent, final FileData fd) {
		if (fd == null) {
			return fd;
		}

		if (fd.getMediaClass() != MediaClass.VIDEO || fd.getOid().startsWith(PREFIX)) {
			return fd;
		}

		if (fd.isDirectory()) {
			return fd;
		}

		final int videoTracks = fd.getVideoStreamsCount(true);
		final int audioTracks = fd.getAudioStreamsCount(true);
		final int subTracks = getSubtitleStreamsCount(fd, audioTracks);

		if (videoTracks == 1 && audioTracks == 1 && subTracks == 0) {
			return fd;
		}

		return new MultiTrackFolder(fd);
	}

	/**
	 * With subtitles off the count is zero. A lone subtitle alongside a single audio track, with
	 * SUB_ALWAYS set, also counts as zero, so a 1/1/1 file stays unwrapped.
	 */
	private int getSubtitleStreamsCount(final FileData fd, final int audioCount) {
		if (!Cfg.SUB.get()) {
			return 0;
		}

		int scount = fd.getSubtitleStreamsCount(true);
		if (scount == 1 && Cfg.SUB_ALWAYS.get() && audioCount == 1) {
			scount = 0;
		}

		return scount;
	}

	public Priority getPriority() {
		return Priority.LOWER;
	}

}
