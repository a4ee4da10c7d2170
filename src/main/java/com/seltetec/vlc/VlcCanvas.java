/*
 * Stores the canvas module's width, height and aspect options through VlcModule.add, so toString
 * renders them in the order each was first set.
 */
package com.seltetec.vlc;

/**
 * The "canvas" video filter: fits the picture into width x height at the given display aspect,
 * e.g. canvas{width=720,height=576,aspect=16:9,no-padd}.
 */
class VlcCanvas extends VlcModule {

	VlcCanvas() {
		super("canvas");
	}

	public void setWidth(int width) {
		add("width", width);
	}

	public void setHeight(int height) {
		add("height", height);
	}

	public void setAspect(String aspect) {
		add("aspect", aspect);
	}
}
