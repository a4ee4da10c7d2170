/*
 * A shared singleton of fixed sink records, parsed once by the DlnaRecords constructor.
 */
package com.seltetec.srv.dlna;

/**
 * The records a renderer has until its own are known: the DLNA baseline of JPEG pictures, LPCM
 * and MP3 audio and MPEG-2 program streams.
 */
public final class DlnaBasicRecords extends DlnaRecords {

	private static final DlnaBasicRecords INSTANCE = new DlnaBasicRecords();

	private DlnaBasicRecords() {
		// All entries are http-get and name known profiles, including MPEG_PS_PAL, MPEG_PS_NTSC
		// and LPCM. So the resolver's first transcode target for video or music is always accepted
		// against these records.
		super("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,"
				+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED,"
				+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG,"
				+ "http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM,"
				+ "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,"
				+ "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_PAL,"
				+ "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_NTSC");
	}

	public static DlnaBasicRecords get() {
		return INSTANCE;
	}
}
