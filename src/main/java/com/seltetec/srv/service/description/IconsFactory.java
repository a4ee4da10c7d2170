/*
 * Builds a fixed table of eight JPEG icon descriptors for sizes 16 to 512, with paths such as
 * /rc/ico/120.jpg, and hands them out as a list.
 */
package com.seltetec.srv.service.description;

import java.util.Arrays;
import java.util.List;

class IconsFactory {

    private static final String ICO_PATH = "/rc/ico/";

    private static Icon png(int size) {
        return new Icon( "image/png", size, size, 24, ICO_PATH + size + ".png");
    }

    private static Icon jpg(int size) {
        return new Icon( "image/jpeg", size, size, 24, ICO_PATH + size + ".jpg");
    }

    private static final Icon[] ICONS = {
            jpg(16),
            jpg(32),
            jpg(48),
            jpg(64),
            jpg(120),
            jpg(128),
            jpg(256),
            jpg(512),
    };

    private IconsFactory() {}

    static List<Icon> getIcons() {
        // The result is a fixed-size view backed by the shared static array, so add and remove
        // throw and set alters it for all callers.
        return Arrays.asList(ICONS);
    }
}
