/*
 * Chooses, for one file and one renderer, between sending the file unchanged and transcoding it,
 * and builds the DlnaResult with the record that describes what is sent. Only match is public;
 * mustTranscode and transcodeRes feed its two stages.
 */
package com.seltetec.srv.dlna;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.didl.MediaClass;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.file.StreamData;

/**
 * Decides how a file goes to a renderer, from the renderer's records.
 */
public final class DlnaResolver {

	private DlnaResolver() {
	}

	/**
	 * A file goes as it is when a profile it conforms to, or its mime type, is among the
	 * renderer's records, unless tracks or subtitles are chosen for it. Otherwise videos are
	 * transcoded to the MPEG-2 program stream of their frame rate, or to WMV, and music to LPCM,
	 * whichever the renderer takes first. Photos are never transcoded. Null when none of this
	 * works; a provider without records counts as one with the basic records.
	 */
	public static DlnaResult match(final FileData fd, final DlnaRecordsProvider rdr) {
		final DlnaRecords sink = rdr != null && rdr.getDlnaRecords() != null ? rdr.getDlnaRecords()
				: DlnaBasicRecords.get();
		final MediaClass mc = fd.getMediaClass();
		final boolean photo = mc == MediaClass.PHOTO;
		final StreamData video = fd.getVideoByRelativeIndex(0, true);
		final StreamData audio = fd.getAudioByRelativeIndex(0, true);
		final Res res = fd.getResolution();

		if (!mustTranscode(fd, mc)) {
			final MimeType mt = MimeType.find(fd.getFile());
			// Time seek is offered only for non-photos with a positive duration. Byte seek is
			// always offered for a file sent unchanged.
			final boolean timeSeek = !photo && fd.getDuration() > 0;
			// The first profile the file conforms to and the renderer takes wins. Only when none
			// does is the plain mime type tried.
			for (final DlnaProfile pf : DlnaProfile.values()) {
				if (pf.matches(mt, res, video, audio) && sink.accepts(pf)) {
					return new DlnaResult(false, pf, null,
							DlnaRecord.source(pf.getMimeString(), pf, timeSeek, true, false, photo));
				}
			}
			if (mt != null && sink.accepts(mt)) {
				return new DlnaResult(false, null, null,
						DlnaRecord.source(mt.getMimeType(), null, timeSeek, true, false, photo));
			}
		}

		final DlnaProfile[] targets;
		// Example: a 25 fps H.264 file for a renderer that takes only MPEG_PS_PAL fails the direct
		// stage, gets MPEG_PS_PAL by its rate and is transcoded. A photo, or a video without a
		// video stream, ends here with null.
		if (mc == MediaClass.VIDEO && video != null) {
			final DlnaProfile ps = DlnaProfile.isNtscRate(video.getFrameRate()) ? DlnaProfile.MPEG_PS_NTSC
					: DlnaProfile.MPEG_PS_PAL;
			targets = new DlnaProfile[] { ps, DlnaProfile.WMVHIGH_FULL };
		} else if (mc == MediaClass.MUSIC && audio != null) {
			targets = new DlnaProfile[] { DlnaProfile.LPCM };
		} else {
			return null;
		}
		for (final DlnaProfile pf : targets) {
			if (sink.accepts(pf)) {
				// Transcoded output offers time seek but not byte seek, and is marked as
				// converted.
				return new DlnaResult(true, pf, transcodeRes(pf, res),
						DlnaRecord.source(pf.getMimeString(), pf, true, false, true, false));
			}
		}
		return null;
	}

	/**
	 * Chosen tracks, or the one subtitle always shown, only a transcoder can put in.
	 */
	private static boolean mustTranscode(final FileData fd, final MediaClass mc) {
		if (fd.getCustomVideoTrack() != null || fd.getCustomAudioTrack() != null
				|| (fd.getCustomSubTrack() != null && fd.getCustomSubTrack() > -1)) {
			return true;
		}
		return mc == MediaClass.VIDEO && Cfg.SUB.get() && Cfg.SUB_ALWAYS.get() && fd.getSubtitleStreamsCount(true) == 1;
	}

	/**
	 * A video keeps its size unless it is larger than the profile allows, or is unknown, or
	 * upscaling is on: then it takes the profile's size. Music has none.
	 */
	private static Res transcodeRes(final DlnaProfile pf, final Res res) {
		final Res max = pf.getMaxRes();
		if (max == null) {
			return null;
		}
		// Example for MPEG_PS_PAL (720x576): 1280x720 fits in neither orientation and becomes
		// 720x576, while 640x360 is kept unless upscaling is on.
		return res == null || !pf.fits(res) || Cfg.VIDEO_UPSCALE.get() ? max : res;
	}
}
