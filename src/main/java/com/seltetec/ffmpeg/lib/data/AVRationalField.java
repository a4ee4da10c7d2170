/*
 * Field descriptor that exposes an AVRational embedded in another struct, as a view over the
 * parent's memory at this field's offset.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVField;
import com.seltetec.ffmpeg.lib.type.AVStruct;

public final class AVRationalField extends AVField<AVRational> {
    @Override
    public AVRational get(AVStruct s) {
        // Pointer.share points into the same native memory, so the view reads current values
        // rather than a copy.
        return new AVRational(s.pointer.share(offset));
    }

    @Override
    public Class<?> getType() {
        return AVRational.class;
    }

    @Override
    public int size() {
        return AVStruct.getSize(AVRational.class);
    }

    public static void main(String[] args) {
        System.out.println(AVStruct.getSize(AVRational.class));
    }
}
