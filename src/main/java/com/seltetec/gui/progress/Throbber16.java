/*
 * Loads the eight frame images, numbered 0 to 7, once through Gui.regImage, and gives every caller
 * the same lazily made instance with a fixed 100 ms between frames.
 */
package com.seltetec.gui.progress;

import com.seltetec.gui.Gui;

import org.eclipse.swt.graphics.Image;

/**
 * The 16 pixel throbber: its animation frames and the delay between them.
 */
public final class Throbber16 {

    private static final int FRAMES = 8;
    private static Throbber16 instance;

    /**
     * Shared by every caller of get; ProgressImage only reads from it.
     */
    private final Image[] frames = new Image[FRAMES];

    private Throbber16() {
        for (int i = 0; i < FRAMES; i++) {
            // Frame files are named by index, 0.png to 7.png.
            frames[i] = Gui.regImage("/com/seltetec/gui/rc/throbber16/" + i + ".png");
        }
    }

    /**
     * Must be called on the display thread; the frames live in the display's image registry.
     */
    public static Throbber16 get() {
        if (instance == null) {
            instance = new Throbber16();
        }
        return instance;
    }

    Image[] getFrames() {
        return frames;
    }

    int getDelay() {
        return 100;
    }
}
