/*
 * Lets the resolver ask a renderer for its sink records, which may be null.
 */
package com.seltetec.srv.dlna;

/**
 * Anything that knows which records a renderer takes.
 */
public interface DlnaRecordsProvider {

	DlnaRecords getDlnaRecords();
}
