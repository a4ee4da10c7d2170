/*
 * Names codecs and maps both a numeric library id and a textual codec name back to a constant. Two
 * lookup tables are filled once from the constants; both lookups fall back to CODEC_ID_NONE, so
 * callers never get null.
 */
package com.seltetec.srv.file;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Codec ids. id is the libavcodec 52 (ffmpeg 0.5/0.6) enum value that find(int) maps back, or -1
 * for codecs that library has no id for and for CODEC_ID_SUBTITLES, which stands for any
 * subtitle codec. The codec name ffprobe prints (codec_name) is the constant name without
 * "CODEC_ID_" in lower case, which find(String) maps back.
 */
public enum CodecID {

	CODEC_ID_NONE(0),

	CODEC_ID_MPEG1VIDEO(1),
	CODEC_ID_MPEG2VIDEO(2),
	CODEC_ID_H261(4),
	CODEC_ID_H263(5),
	CODEC_ID_RV10(6),
	CODEC_ID_RV20(7),
	CODEC_ID_MJPEG(8),
	CODEC_ID_MJPEGB(9),
	CODEC_ID_LJPEG(10),
	CODEC_ID_JPEGLS(12),
	CODEC_ID_MPEG4(13),
	CODEC_ID_RAWVIDEO(14),
	CODEC_ID_MSMPEG4V1(15),
	CODEC_ID_MSMPEG4V2(16),
	CODEC_ID_MSMPEG4V3(17),
	CODEC_ID_WMV1(18),
	CODEC_ID_WMV2(19),
	CODEC_ID_H263P(20),
	CODEC_ID_H263I(21),
	CODEC_ID_FLV1(22),
	CODEC_ID_SVQ1(23),
	CODEC_ID_SVQ3(24),
	CODEC_ID_DVVIDEO(25),
	CODEC_ID_HUFFYUV(26),
	CODEC_ID_H264(28),
	CODEC_ID_VP3(30),
	CODEC_ID_THEORA(31),
	CODEC_ID_PNG(64),
	CODEC_ID_RV30(71),
	CODEC_ID_RV40(72),
	CODEC_ID_VC1(73),
	CODEC_ID_WMV3(74),
	CODEC_ID_BMP(81),
	CODEC_ID_VP6(94),
	CODEC_ID_VP6F(95),
	CODEC_ID_TIFF(99),
	CODEC_ID_GIF(100),
	CODEC_ID_DIRAC(122),
	CODEC_ID_VP8(-1),
	CODEC_ID_VP9(-1),
	CODEC_ID_HEVC(-1),
	CODEC_ID_AV1(-1),

	CODEC_ID_PCM_S16LE(0x10000),
	CODEC_ID_PCM_S16BE(0x10001),
	CODEC_ID_PCM_U16LE(0x10002),
	CODEC_ID_PCM_U16BE(0x10003),
	CODEC_ID_PCM_S8(0x10004),
	CODEC_ID_PCM_U8(0x10005),
	CODEC_ID_PCM_MULAW(0x10006),
	CODEC_ID_PCM_ALAW(0x10007),
	CODEC_ID_PCM_S32LE(0x10008),
	CODEC_ID_PCM_S32BE(0x10009),
	CODEC_ID_PCM_S24LE(0x1000c),
	CODEC_ID_PCM_S24BE(0x1000d),
	CODEC_ID_PCM_DVD(0x10013),
	CODEC_ID_PCM_F32LE(0x10015),
	CODEC_ID_PCM_BLURAY(0x10018),
	CODEC_ID_ADPCM_IMA_WAV(0x11001),
	CODEC_ID_ADPCM_MS(0x11006),
	CODEC_ID_AMR_NB(0x12000),
	CODEC_ID_AMR_WB(0x12001),

	CODEC_ID_MP2(0x15000),
	CODEC_ID_MP3(0x15001),
	CODEC_ID_AAC(0x15002),
	CODEC_ID_AC3(0x15003),
	CODEC_ID_DTS(0x15004),
	CODEC_ID_VORBIS(0x15005),
	CODEC_ID_WMAV1(0x15007),
	CODEC_ID_WMAV2(0x15008),
	CODEC_ID_FLAC(0x1500e),
	CODEC_ID_ALAC(0x15012),
	CODEC_ID_COOK(0x15016),
	CODEC_ID_WAVPACK(0x1501b),
	CODEC_ID_MLP(0x1501f),
	CODEC_ID_APE(0x15023),
	CODEC_ID_WMAPRO(0x15028),
	CODEC_ID_WMALOSSLESS(0x15029),
	CODEC_ID_EAC3(0x1502b),
	CODEC_ID_MP1(0x1502d),
	CODEC_ID_TRUEHD(0x1502f),
	CODEC_ID_OPUS(-1),

	CODEC_ID_DVD_SUBTITLE(0x17000),
	CODEC_ID_DVB_SUBTITLE(0x17001),
	CODEC_ID_TEXT(0x17002),
	CODEC_ID_XSUB(0x17003),
	CODEC_ID_SSA(0x17004),
	CODEC_ID_MOV_TEXT(0x17005),
	CODEC_ID_HDMV_PGS_SUBTITLE(0x17006),
	CODEC_ID_DVB_TELETEXT(0x17007),
	CODEC_ID_SUBRIP(-1),
	CODEC_ID_ASS(-1),
	CODEC_ID_WEBVTT(-1),
	CODEC_ID_SUBTITLES(-1);

	private static final String PREFIX = "CODEC_ID_";
	/**
	 * Filled in the static block rather than in the constructor, because enum constants are built
	 * before the static fields of their enum are set.
	 */
	private static final Map<Integer, CodecID> BY_ID = new HashMap<Integer, CodecID>();
	private static final Map<String, CodecID> BY_NAME = new HashMap<String, CodecID>();

	static {
		for (final CodecID c : values()) {
			// Constants with id -1 are left out, so find(-1) gives CODEC_ID_NONE rather than one
			// of the many codecs sharing that marker; a repeated id would keep the last constant.
			if (c.id != -1) BY_ID.put(c.id, c);
			// Strips the nine-character prefix and lower-cases with a fixed locale so the key does
			// not depend on the default locale: CODEC_ID_H264 becomes "h264",
			// CODEC_ID_HDMV_PGS_SUBTITLE becomes "hdmv_pgs_subtitle".
			BY_NAME.put(c.name().substring(PREFIX.length()).toLowerCase(Locale.ENGLISH), c);
		}
	}

	public final int id;

	private CodecID(final int id) {
		this.id = id;
	}

	/**
	 * Never null: an id not listed gives CODEC_ID_NONE.
	 */
	public static CodecID find(final int id) {
		final CodecID c = BY_ID.get(id);
		// For example find(28) gives CODEC_ID_H264, while find(3), listed by no constant, gives
		// CODEC_ID_NONE, as does find(0) through its own entry.
		return c != null ? c : CODEC_ID_NONE;
	}

	/**
	 * By ffprobe's codec_name, in any case. Never null: null or an unlisted name gives
	 * CODEC_ID_NONE.
	 */
	public static CodecID find(final String name) {
		if (name == null) return CODEC_ID_NONE;
		// The name is lower-cased the same way as the keys, so "H264" and "h264" both give
		// CODEC_ID_H264.
		final CodecID c = BY_NAME.get(name.toLowerCase(Locale.ENGLISH));
		return c != null ? c : CODEC_ID_NONE;
	}
}
