/*
 * Parses sink entries into protocol, mime, extra info and named profile, and builds the single
 * entry that describes a file the server sends. Records are immutable. DlnaRecords keeps the
 * parsed ones, and DlnaResolver asks source for the outgoing one.
 */
package com.seltetec.srv.dlna;

/**
 * One protocolInfo entry, "protocol:network:contentFormat:additionalInfo", for example
 * "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3". A renderer's sink lists many; the server describes what
 * it sends with one.
 */
public final class DlnaRecord {

	private static final String HTTP_GET = "http-get";
	private static final String PN = "DLNA.ORG_PN=";
	private static final String ANY = "*";

	/** DLNA.ORG_FLAGS bits: transfer modes, connection stall and DLNA 1.5. */
	private static final int STREAMING_TRANSFER_MODE = 1 << 24;
	private static final int INTERACTIVE_TRANSFER_MODE = 1 << 23;
	private static final int BACKGROUND_TRANSFER_MODE = 1 << 22;
	private static final int CONNECTION_STALL = 1 << 21;
	private static final int DLNA_V15 = 1 << 20;

	private final String protocol;
	private final String mime;
	private final String info;
	/** The DLNA.ORG_PN name, null when the entry names none. */
	private final String pn;
	/** The profile pn names, null when none or unknown. */
	private final DlnaProfile profile;

	private DlnaRecord(final String protocol, final String mime, final String info) {
		this.protocol = protocol;
		this.mime = mime;
		this.info = info;
		this.pn = parsePn(info);
		DlnaProfile pf = null;
		// An unknown or empty name leaves pn set but profile null. Such an entry then matches no
		// profile in DlnaRecords and, through acceptsAny, no mime type either.
		if (pn != null) {
			try {
				pf = DlnaProfile.valueOf(pn);
			} catch (IllegalArgumentException e) {
				// a profile the server does not know
			}
		}
		this.profile = pf;
	}

	/**
	 * Parses one sink entry; null when it has fewer than four fields.
	 */
	static DlnaRecord parse(final String entry) {
		// The limit of 4 keeps any further colons inside the fourth field. The network field is
		// dropped, and toString writes '*' in its place.
		final String[] parts = entry.trim().split(":", 4);
		if (parts.length < 4) {
			return null;
		}
		return new DlnaRecord(parts[0].trim(), parts[2].trim(), parts[3].trim());
	}

	/**
	 * The record for what the server sends: the profile (null for none), the operations
	 * (DLNA.ORG_OP: time seek, byte seek), whether it is converted (DLNA.ORG_CI) and, for photos,
	 * the interactive rather than the streaming transfer mode.
	 */
	static DlnaRecord source(final String mime, final DlnaProfile profile, final boolean timeSeek,
			final boolean byteSeek, final boolean converted, final boolean photo) {
		// Worked value: a stream gets 0x01000000 | 0x00400000 | 0x00200000 | 0x00100000 =
		// 0x01700000, and a photo gets 0x00F00000. The format %08X%024d then writes "01700000"
		// followed by 24 zeros.
		final int flags = (photo ? INTERACTIVE_TRANSFER_MODE : STREAMING_TRANSFER_MODE) | BACKGROUND_TRANSFER_MODE
				| CONNECTION_STALL | DLNA_V15;
		final StringBuilder sb = new StringBuilder();
		if (profile != null) {
			sb.append(PN).append(profile.name()).append(';');
		}
		// The seek flags are written as two digits, time seek first, so both on gives "11".
		sb.append("DLNA.ORG_OP=").append(timeSeek ? '1' : '0').append(byteSeek ? '1' : '0');
		sb.append(";DLNA.ORG_CI=").append(converted ? '1' : '0');
		sb.append(";DLNA.ORG_FLAGS=").append(String.format("%08X%024d", flags, 0));
		return new DlnaRecord(HTTP_GET, mime, sb.toString());
	}

	private static String parsePn(final String info) {
		// The first DLNA.ORG_PN parameter wins, and spaces around parameters are ignored.
		for (final String param : info.split(";")) {
			if (param.trim().startsWith(PN)) {
				return param.trim().substring(PN.length());
			}
		}
		return null;
	}

	String getMime() {
		return mime;
	}

	DlnaProfile getProfile() {
		return profile;
	}

	boolean isHttp() {
		return HTTP_GET.equals(protocol);
	}

	/**
	 * Whether this entry takes any file of type mt: it names no profile and its mime type, without
	 * parameters, is mt's or "*".
	 */
	boolean acceptsAny(final MimeType mt) {
		if (pn != null) {
			return false;
		}
		// Parameters are cut off before comparing, so an entry "audio/L16;rate=44100" is compared
		// as "audio/L16", ignoring case.
		final String base = mime.indexOf(';') > -1 ? mime.substring(0, mime.indexOf(';')) : mime;
		return ANY.equals(base) || base.equalsIgnoreCase(mt.getMimeType());
	}

	/**
	 * With full, the whole entry; else the fourth field alone, the contentFeatures.dlna.org value.
	 */
	public String toString(final boolean full) {
		return full ? protocol + ":*:" + mime + ":" + info : info;
	}

	@Override
	public String toString() {
		return toString(true);
	}
}
