/*
 * The resolver's immutable answer: whether to transcode, to which profile and size, and the record
 * sent along with the file.
 */
package com.seltetec.srv.dlna;

import com.seltetec.srv.file.Res;

/**
 * How a file goes to a renderer: as it is or transcoded to profile, and the record describing
 * what is sent.
 */
public final class DlnaResult {

	/**
	 * Thumbnails: JPEG_TN pictures made by the server, sent whole.
	 */
	public static final DlnaResult THUMB_RESULT = new DlnaResult(false, DlnaProfile.JPEG_TN, null,
			DlnaRecord.source(DlnaProfile.JPEG_TN.getMimeString(), DlnaProfile.JPEG_TN, false, false, true, true));

	/**
	 * False for THUMB_RESULT, since thumbnails are sent whole.
	 */
	public final boolean transcode;
	/** The profile sent; null for a file a renderer takes by its mime type alone. */
	public final DlnaProfile profile;
	/** The picture size to transcode to; null when sent as it is. */
	public final Res res;
	public final DlnaRecord record;

	DlnaResult(final boolean transcode, final DlnaProfile profile, final Res res, final DlnaRecord record) {
		this.transcode = transcode;
		this.profile = profile;
		this.res = res;
		this.record = record;
	}

	/**
	 * The mime type comes from the record, so it carries a profile's fixed parameters, such as the
	 * rate of LPCM.
	 */
	public String getMimeString() {
		return record.getMime();
	}

	@Override
	public String toString() {
		return (transcode ? "transcode " : "direct ") + record;
	}
}
