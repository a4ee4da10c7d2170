/*
 * Builds a fixed table of sixteen icon descriptors, PNG and JPEG at the eight sizes 16, 32, 48,
 * 64, 120, 128, 256 and 512. Each entry passes its size twice, then a constant 24, then a path
 * under /rc/ico/ named by size and extension, such as /rc/ico/48.png. The table is handed out as a
 * list.
 */
package com.seltetec.srv.service.description;

import java.util.Arrays;
import java.util.List;

class IconFactory {

    private static final String ICO_PATH = "/rc/ico/";

    private static Icon png(int size) {
        return new Icon( "image/png", size, size, 24, ICO_PATH + size + ".png");
    }

    private static Icon jpg(int size) {
        return new Icon( "image/jpeg", size, size, 24, ICO_PATH + size + ".jpg");
    }

    private static final Icon[] ICONS = {
            png(16),
            png(32),
            png(48),
            png(64),
            png(120),
            png(128),
            png(256),
            png(512),

            jpg(16),
            jpg(32),
            jpg(48),
            jpg(64),
            jpg(120),
            jpg(128),
            jpg(256),
            jpg(512)
    };

    private IconFactory() {}

    static List<Icon> getIcons() {
        // Arrays.asList wraps ICONS without copying, so the list is fixed-size and a set through
        // it changes the shared array for every caller.
        return Arrays.asList(ICONS);
    }
}
