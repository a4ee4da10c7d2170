/*
 * Carries the asking renderer from the browse call into each plugin's listData, unchanged for the
 * whole listing.
 */
package com.seltetec.srv.browse;

import com.seltetec.srv.renderer.Renderer;

/**
 * One browse as the plugins see it: rdr is the renderer that asks, whose DLNA records decide what
 * it can play as it is.
 */
public final class BrowseRequest {

	public final Renderer rdr;

	public BrowseRequest(final Renderer rdr) {
		this.rdr = rdr;
	}

}
