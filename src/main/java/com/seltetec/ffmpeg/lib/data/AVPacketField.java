/*
 * Describes a packet embedded by value in an enclosing struct, such as the one in AVFormatContext.
 * Its width comes from the nested AVPacket layout. get returns a view at the field's offset
 * instead of following a pointer.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVField;
import com.seltetec.ffmpeg.lib.type.AVInt;
import com.seltetec.ffmpeg.lib.type.AVLong;
import com.seltetec.ffmpeg.lib.type.AVPointer;
import com.seltetec.ffmpeg.lib.type.AVStruct;
import com.sun.jna.Pointer;

/**
 * An AVPacket held inside another struct.
 */
public final class AVPacketField extends AVField<AVPacketField.AVPacket> {

    /**
     * The native AVPacket of avcodec-52.
     */
    public static final class AVPacket extends AVStruct {
        /**
         * pts and dts are 64-bit timestamps; only their place in the layout matters here.
         */
        public static final AVLong pts = new AVLong();
        public static final AVLong dts = new AVLong();
        public static final AVPointer data = new AVPointer();
        public static final AVInt size = new AVInt();
        public static final AVInt stream_index = new AVInt();
        public static final AVInt flags = new AVInt();
        public static final AVInt duration = new AVInt();
        public static final AVPointer destruct = new AVPointer();
        public static final AVPointer priv = new AVPointer();
        public static final AVLong pos = new AVLong();
        public static final AVLong convergence_duration = new AVLong();

        static {
            // Must stay below every descriptor: static initializers run in textual order.
            register(AVPacket.class);
        }

        /**
         * Wraps packet memory without copying it.
         */
        public AVPacket(Pointer ptr) {
            super(ptr);
        }
    }

    @Override
    public AVPacket get(AVStruct s) {
        // share gives a view into the enclosing struct's memory at offset, so the packet is read
        // in place and is valid only as long as that memory.
        return new AVPacket(s.pointer.share(offset));
    }

    @Override
    public Class<?> getType() {
        return AVPacket.class;
    }

    @Override
    public int size() {
        // The packet's full registered size, so outer members after it, such as data_offset, land
        // past the whole packet.
        return AVStruct.getSize(AVPacket.class);
    }
}
