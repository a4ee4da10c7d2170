/*
 * Holds a numerator and denominator as given, unreduced; with no equals, two instances compare by
 * identity.
 */
package com.seltetec.srv.file;

import java.io.Serializable;

/**
 * A fraction such as a frame rate (25/1) or a time base (1/90000).
 */
public final class Rational implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int numerator;
	public final int denominator;

	public Rational(final int numerator, final int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}
}
