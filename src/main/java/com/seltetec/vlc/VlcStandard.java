/*
 * Stores the access, mux and dst options of the std module through VlcModule.add, rendered in the
 * order each was first set.
 */
package com.seltetec.vlc;

/**
 * The sout "std" module: where the muxed stream goes, e.g. std{access=file,mux=ps,dst=-}.
 */
class VlcStandard extends VlcModule {

	VlcStandard() {
		super("std");
	}

	public void setAccess(String access) {
		add("access", access);
	}

	public void setMux(String mux) {
		add("mux", mux);
	}

	public void setDst(String dst) {
		add("dst", dst);
	}
}
