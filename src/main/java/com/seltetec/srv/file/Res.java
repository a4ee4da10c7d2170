/*
 * Holds a width and height, compares by value, and gives the aspect as width divided by height in
 * double arithmetic.
 */
package com.seltetec.srv.file;

import java.io.Serializable;

/**
 * A picture size in pixels, equal to any other of the same width and height.
 */
public final class Res implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Res PAL_SD = new Res(720, 576);
	public static final Res HD = new Res(1280, 720);

	public final int width;
	public final int height;

	public Res(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Width over height, for example 1.25 for 720x576.
	 */
	public double getAspect() {
		// HD gives 1280 / 720, about 1.78.
		return (double) width / height;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Res)) return false;
		final Res r = (Res) obj;
		return width == r.width && height == r.height;
	}

	@Override
	public int hashCode() {
		// For 720x576 this gives 720 * 31 + 576 = 22896; equal sizes always hash alike.
		return width * 31 + height;
	}
}
