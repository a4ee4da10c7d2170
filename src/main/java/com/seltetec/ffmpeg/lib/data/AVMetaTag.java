/*
 * A two-member view of one native metadata entry, wrapped around a pointer to that entry. Each
 * getter follows a char pointer and reads its string from native memory on every call.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVPtrString;
import com.seltetec.ffmpeg.lib.type.AVStruct;
import com.sun.jna.Pointer;

/**
 * The native AVMetadataTag: one key and its value.
 */
public final class AVMetaTag extends AVStruct {
    public static final AVPtrString key = new AVPtrString();
    public static final AVPtrString value = new AVPtrString();

    static {
        // Must stay below the descriptors: static initializers run in textual order.
        register(AVMetaTag.class);
    }

    /**
     * Wraps without copying, so the entry's native memory must outlive this object.
     */
    public AVMetaTag(Pointer ptr) {
        super(ptr);
    }

    public String getKey() {
        return key.get(this);
    }

    public String getValue() {
        return value.get(this);
    }
}
