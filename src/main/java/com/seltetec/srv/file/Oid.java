/*
 * Wraps a content directory object id string and classifies it once at construction; equality and
 * hashing use only the string, so two Oids of the same id are interchangeable as map keys.
 */
package com.seltetec.srv.file;

import java.io.Serializable;

/**
 * A content directory object id. "0" is the root and "-1" its parent; the photo, music and video
 * top folders have fixed ids. Ids holding '$' belong to browser plugins that mark theirs with a
 * prefix (such as "mt$"); any other id is a file's uid.
 */
public final class Oid implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		ROOT_PARENT,
		ROOT,
		PHOTO,
		MUSIC,
		VIDEO,
		UUID,
		PREFIXED
	}

	private static final char PREFIX_MARK = '$';

	public static final Oid ROOT_PARENT = new Oid("-1");
	public static final Oid ROOT = new Oid("0");
	public static final Oid PHOTO = new Oid("1");
	public static final Oid MUSIC = new Oid("2");
	public static final Oid VIDEO = new Oid("3");

	public final String id;
	private final Type type;

	public Oid(final String id) {
		this.id = id;
		this.type = parse(id);
	}

	private static Type parse(final String id) {
		if (id.equals("-1")) return Type.ROOT_PARENT;
		if (id.equals("0")) return Type.ROOT;
		if (id.equals("1")) return Type.PHOTO;
		if (id.equals("2")) return Type.MUSIC;
		if (id.equals("3")) return Type.VIDEO;
		// Any other id is PREFIXED when it holds '$' anywhere, for example "mt$12", and UUID
		// otherwise; a null id fails at the first equals.
		return id.indexOf(PREFIX_MARK) > -1 ? Type.PREFIXED : Type.UUID;
	}

	public Type getType() {
		return type;
	}

	public boolean startsWith(final String prefix) {
		return id.startsWith(prefix);
	}

	@Override
	public boolean equals(final Object obj) {
		// The type need not be compared, since it follows from the id.
		return obj instanceof Oid && id.equals(((Oid) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
