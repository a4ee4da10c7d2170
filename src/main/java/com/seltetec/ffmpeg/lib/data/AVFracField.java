/*
 * Reads an inline AVFrac as three consecutive 64-bit values at the field's offset in the enclosing
 * struct.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVField;
import com.seltetec.ffmpeg.lib.type.AVStruct;
import com.sun.jna.Native;

/**
 * The native AVFrac, three int64 members: val, num, den.
 */
public final class AVFracField extends AVField<Long[]> {
    /**
     * 24 bytes: JNA gives 8 for Long, times three members.
     */
    private static final int size = 3 * Native.getNativeSize(Long.class);

    @Override
    public Long[] get(AVStruct s) {
        long[] src = s.pointer.getLongArray(offset, 3);
        // The values are copied into a new array, so later changes to native memory don't show in
        // it.
        return new Long[] {src[0], src[1], src[2]};
    }

    @Override
    public Class<?> getType() {
        return Long.TYPE;
    }

    @Override
    public int size() {
        return size;
    }
}
