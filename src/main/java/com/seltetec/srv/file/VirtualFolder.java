/*
 * Builds in-memory folders with no file, so the title starts null; both forms are directories of
 * size 0, one given a format for its media class, the other an explicit UPnP class.
 */
package com.seltetec.srv.file;

import com.seltetec.srv.didl.UpnpClass;

/**
 * A folder that exists only in memory, such as the root and the photo, music and video top
 * folders. It has no file; its title is set by whoever makes it.
 */
public class VirtualFolder extends FileData {

	private static final long serialVersionUID = 1L;

	/**
	 * A top folder: the format gives its media class.
	 */
	public VirtualFolder(final Oid oid, final Oid parent, final Format format) {
		super(oid, parent, null, format, null);
	}

	public VirtualFolder(final Oid oid, final Oid parent, final UpnpClass upnpClass) {
		super(oid, parent, null, null, upnpClass);
	}
}
