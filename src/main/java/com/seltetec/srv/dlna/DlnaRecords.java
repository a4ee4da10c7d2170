/*
 * Holds the http-get entries of a renderer's sink list, in their order, and answers whether a
 * given profile or mime type is taken.
 */
package com.seltetec.srv.dlna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a renderer takes over HTTP: the records of its ConnectionManager Sink protocol info.
 */
public class DlnaRecords {

	private final List<DlnaRecord> records;

	/**
	 * Parses a comma separated sink list; entries for other protocols than http-get are left out.
	 */
	public DlnaRecords(final String sink) {
		final List<DlnaRecord> list = new ArrayList<DlnaRecord>();
		// An empty sink yields no entries, since its single empty part has fewer than four fields.
		for (final String entry : sink.split(",")) {
			final DlnaRecord rec = DlnaRecord.parse(entry);
			if (rec != null && rec.isHttp()) {
				list.add(rec);
			}
		}
		this.records = Collections.unmodifiableList(list);
	}

	/**
	 * Whether the renderer takes the profile: an entry names it, or takes any file of its type.
	 */
	boolean accepts(final DlnaProfile pf) {
		for (final DlnaRecord rec : records) {
			// Entries naming a profile the server does not know have a null profile, which never
			// equals pf.
			if (rec.getProfile() == pf || rec.acceptsAny(pf.getMimeType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether an entry takes any file of the type.
	 */
	boolean accepts(final MimeType mt) {
		for (final DlnaRecord rec : records) {
			if (rec.acceptsAny(mt)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return records.toString();
	}
}
