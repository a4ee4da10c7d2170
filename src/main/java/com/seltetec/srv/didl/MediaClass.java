/*
 * The three kinds of media that decide which profiles and transcodes apply.
 */
package com.seltetec.srv.didl;

/**
 * The kind of media a file or top folder holds.
 */
public enum MediaClass {
	PHOTO,
	MUSIC,
	VIDEO
}
