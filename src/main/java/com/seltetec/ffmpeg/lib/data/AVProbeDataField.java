/*
 * Stands for an inline AVProbeData inside another struct and reads just its file name.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVField;
import com.seltetec.ffmpeg.lib.type.AVStruct;
import com.sun.jna.Pointer;

/**
 * The native AVProbeData: const char *filename, unsigned char *buf, int buf_size. The int is
 * padded to pointer alignment, so the whole takes three pointer widths.
 */
public final class AVProbeDataField extends AVField<String> {

    /**
     * The probed file name, the first member; null when unset.
     */
    @Override
    public String get(AVStruct s) {
        // Only the first pointer is read; buf and buf_size are never looked at.
        Pointer pstr = s.pointer.getPointer(offset);
        // getString reads up to the first NUL byte.
        return pstr != null ? pstr.getString(0) : null;
    }

    @Override
    public Class<?> getType() {
        return Pointer.class;
    }

    @Override
    public int size() {
        // 24 bytes on a 64-bit platform, 12 on a 32-bit one.
        return 3 * Pointer.SIZE;
    }
}
