/*
 * Describes each DLNA profile the server knows by media class, mime type, largest size, frame-rate
 * family and allowed codecs. The resolver walks values() in order and calls matches to find the
 * first profile a file conforms to. It uses fits, getMaxRes and isNtscRate to pick and size a
 * transcode target. Profiles have only private final fields, and their codec sets are never
 * changed here.
 */
package com.seltetec.srv.dlna;

import static com.seltetec.srv.file.CodecID.*;

import com.seltetec.srv.didl.MediaClass;
import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.Rational;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.file.StreamData;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * DLNA media format profiles (the DLNA.ORG_PN values) with the container, codecs and largest
 * size each allows. Where several profiles fit a file, declaration order decides.
 */
public enum DlnaProfile {
	/**
	 * JPEG sizes go from small to large, so the smallest profile that holds a picture is tried
	 * first. JPEG_TN comes after JPEG_LRG, so a thumbnail-sized JPEG matches JPEG_SM when the
	 * renderer takes that profile.
	 */
	JPEG_SM(MimeType.IMAGE_JPEG, 640, 480),
	JPEG_MED(MimeType.IMAGE_JPEG, 1024, 768),
	JPEG_LRG(MimeType.IMAGE_JPEG, 4096, 4096),
	JPEG_TN(MimeType.IMAGE_JPEG, 160, 160),
	PNG_LRG(MimeType.IMAGE_PNG, 4096, 4096),
	GIF_LRG(MimeType.IMAGE_GIF, 1600, 1200),

	MP3(MimeType.AUDIO_MPEG, null, EnumSet.of(CODEC_ID_MP3)),
	/**
	 * AAC_ISO_320 and AAC_ISO have the same constraints, so AAC_ISO is chosen only when a renderer
	 * takes it but not AAC_ISO_320. WMABASE and WMAFULL work the same way.
	 */
	AAC_ISO_320(MimeType.AUDIO_MP4, null, EnumSet.of(CODEC_ID_AAC)),
	AAC_ISO(MimeType.AUDIO_MP4, null, EnumSet.of(CODEC_ID_AAC)),
	WMABASE(MimeType.AUDIO_WMA, null, EnumSet.of(CODEC_ID_WMAV1, CODEC_ID_WMAV2)),
	WMAFULL(MimeType.AUDIO_WMA, null, EnumSet.of(CODEC_ID_WMAV1, CODEC_ID_WMAV2)),
	/** What the transcoders make of music: stereo 16-bit big-endian at 44100 Hz. */
	LPCM(MimeType.AUDIO_L16, ";rate=44100;channels=2", EnumSet.of(CODEC_ID_PCM_S16BE)),

	MPEG1(MimeType.VIDEO_MPEG, 352, 288, null, EnumSet.of(CODEC_ID_MPEG1VIDEO), EnumSet.of(CODEC_ID_MP2)),
	/**
	 * The ntsc flag makes the two program-stream profiles exclusive: a 30000/1001 stream can match
	 * only MPEG_PS_NTSC, and a 25/1 stream only MPEG_PS_PAL.
	 */
	MPEG_PS_NTSC(MimeType.VIDEO_MPEG, 720, 480, Boolean.TRUE, EnumSet.of(CODEC_ID_MPEG2VIDEO),
			EnumSet.of(CODEC_ID_MP2, CODEC_ID_AC3, CODEC_ID_PCM_S16BE)),
	MPEG_PS_PAL(MimeType.VIDEO_MPEG, 720, 576, Boolean.FALSE, EnumSet.of(CODEC_ID_MPEG2VIDEO),
			EnumSet.of(CODEC_ID_MP2, CODEC_ID_AC3, CODEC_ID_PCM_S16BE)),
	MPEG_TS_SD_EU(MimeType.VIDEO_MPEG_TTS, 720, 576, null, EnumSet.of(CODEC_ID_MPEG2VIDEO),
			EnumSet.of(CODEC_ID_MP2, CODEC_ID_AC3)),
	MPEG_TS_HD_NA(MimeType.VIDEO_MPEG_TTS, 1920, 1080, null, EnumSet.of(CODEC_ID_MPEG2VIDEO),
			EnumSet.of(CODEC_ID_MP2, CODEC_ID_AC3)),
	AVC_TS_MP_HD_AC3(MimeType.VIDEO_MPEG_TTS, 1920, 1080, null, EnumSet.of(CODEC_ID_H264),
			EnumSet.of(CODEC_ID_AC3)),
	AVC_TS_MP_HD_AAC_MULT5(MimeType.VIDEO_MPEG_TTS, 1920, 1080, null, EnumSet.of(CODEC_ID_H264),
			EnumSet.of(CODEC_ID_AAC)),
	AVC_MP4_MP_SD_AAC_MULT5(MimeType.VIDEO_MP4, 720, 576, null, EnumSet.of(CODEC_ID_H264),
			EnumSet.of(CODEC_ID_AAC)),
	AVC_MP4_HP_HD_AAC(MimeType.VIDEO_MP4, 1920, 1080, null, EnumSet.of(CODEC_ID_H264),
			EnumSet.of(CODEC_ID_AAC)),
	WMVMED_FULL(MimeType.VIDEO_WMV, 720, 576, null, EnumSet.of(CODEC_ID_WMV2, CODEC_ID_WMV3, CODEC_ID_VC1),
			EnumSet.of(CODEC_ID_WMAV2, CODEC_ID_WMAPRO)),
	WMVHIGH_FULL(MimeType.VIDEO_WMV, 1920, 1080, null, EnumSet.of(CODEC_ID_WMV2, CODEC_ID_WMV3, CODEC_ID_VC1),
			EnumSet.of(CODEC_ID_WMAV2, CODEC_ID_WMAPRO));

	private final MimeType mimeType;
	private final MediaClass mediaClass;
	private final String mimeParams;
	/**
	 * Null for music, which makes fits true for any size.
	 */
	private final Res max;
	/**
	 * A Boolean rather than a boolean, so that null can mean no rule on the frame rate.
	 */
	private final Boolean ntsc;
	private final Set<CodecID> videoCodecs;
	private final Set<CodecID> audioCodecs;

	/** Photo. */
	private DlnaProfile(final MimeType mimeType, final int width, final int height) {
		// Photos get empty codec sets, since matches never looks at codecs for them.
		this(MediaClass.PHOTO, mimeType, null, new Res(width, height), null, Collections.<CodecID> emptySet(),
				Collections.<CodecID> emptySet());
	}

	/** Music. */
	private DlnaProfile(final MimeType mimeType, final String mimeParams, final Set<CodecID> audioCodecs) {
		this(MediaClass.MUSIC, mimeType, mimeParams, null, null, Collections.<CodecID> emptySet(), audioCodecs);
	}

	/** Video; ntsc null allows any frame rate. */
	private DlnaProfile(final MimeType mimeType, final int width, final int height, final Boolean ntsc,
			final Set<CodecID> videoCodecs, final Set<CodecID> audioCodecs) {
		this(MediaClass.VIDEO, mimeType, null, new Res(width, height), ntsc, videoCodecs, audioCodecs);
	}

	private DlnaProfile(final MediaClass mediaClass, final MimeType mimeType, final String mimeParams,
			final Res max, final Boolean ntsc, final Set<CodecID> videoCodecs, final Set<CodecID> audioCodecs) {
		this.mediaClass = mediaClass;
		this.mimeType = mimeType;
		this.mimeParams = mimeParams;
		this.max = max;
		this.ntsc = ntsc;
		this.videoCodecs = videoCodecs;
		this.audioCodecs = audioCodecs;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public MediaClass getMediaClass() {
		return mediaClass;
	}

	/**
	 * The mime type with the parameters the profile fixes, e.g. "audio/L16;rate=44100;channels=2".
	 */
	String getMimeString() {
		return mimeParams == null ? mimeType.getMimeType() : mimeType.getMimeType() + mimeParams;
	}

	/**
	 * The largest picture the profile allows, null for music.
	 */
	public Res getMaxRes() {
		return max;
	}

	/**
	 * Whether a file of type mt with the given picture size and default video and audio streams
	 * conforms. An unknown size fits; a video without audio conforms when its video does.
	 */
	boolean matches(final MimeType mt, final Res res, final StreamData video, final StreamData audio) {
		// MimeType is compared by identity, so a null mt never matches. A null res passes fits.
		if (mt != mimeType || !fits(res)) {
			return false;
		}
		switch (mediaClass) {
		case PHOTO:
			return true;
		case MUSIC:
			// Music needs a default audio stream with a listed codec. Its size check has already
			// passed, because max is null.
			return audio != null && audioCodecs.contains(audio.getCodecId());
		default:
			// Example: a VIDEO_MP4 file with 1280x720 H.264 and AAC fails AVC_MP4_MP_SD_AAC_MULT5
			// (720x576) on size and then matches AVC_MP4_HP_HD_AAC.
			return video != null && videoCodecs.contains(video.getCodecId())
					&& (audio == null || audioCodecs.contains(audio.getCodecId()))
					&& (ntsc == null || ntsc.booleanValue() == isNtscRate(video.getFrameRate()));
		}
	}

	/**
	 * A picture fits in either orientation, so a 480x640 portrait is as small as 640x480.
	 */
	boolean fits(final Res res) {
		// Example against JPEG_MED (1024x768): 600x800 fails as given, since 800 > 768, but fits
		// when turned, as 600 <= 768 and 800 <= 1024.
		return max == null || res == null || (res.width <= max.width && res.height <= max.height)
				|| (res.width <= max.height && res.height <= max.width);
	}

	/**
	 * The NTSC rates 30 and 24 (also as 30000/1001 and 24000/1001), read by numerator the way the
	 * transcoders choose their output rate; anything else is PAL.
	 */
	static boolean isNtscRate(final Rational fps) {
		if (fps == null) {
			return false;
		}
		// Only the numerator is read, so 24000/1001 and 30/1 count as NTSC while 25/1 and
		// 60000/1001 count as PAL.
		switch (fps.numerator) {
		case 30000:
		case 30:
		case 24000:
		case 24:
			return true;
		default:
			return false;
		}
	}
}
