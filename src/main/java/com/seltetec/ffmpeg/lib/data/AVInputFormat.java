/*
 * Describes a native demuxer so its short and long names can be read from a pointer such as the
 * one AVFormatContext.getInputFormat follows. The function-pointer and flag members are never
 * called or read here; they only keep later members, such as metadata_conv, at the right offsets.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVInt;
import com.seltetec.ffmpeg.lib.type.AVPointer;
import com.seltetec.ffmpeg.lib.type.AVPtrString;
import com.seltetec.ffmpeg.lib.type.AVStruct;
import com.sun.jna.Pointer;

/**
 * Each static descriptor names one member of the native input format (a demuxer), up to the
 * metadata conversion table.
 */
public final class AVInputFormat extends AVStruct {
    /**
     * AVPtrString members are char pointers in native memory, read as text on each get.
     */
    public static final AVPtrString name = new AVPtrString();
    public static final AVPtrString long_name = new AVPtrString();
    public static final AVInt priv_data_size = new AVInt();
    public static final AVPointer read_probe = new AVPointer();
    public static final AVPointer read_header = new AVPointer();
    public static final AVPointer read_packet = new AVPointer();
    public static final AVPointer read_close = new AVPointer();
    public static final AVPointer read_seek = new AVPointer();
    public static final AVPointer read_timestamp = new AVPointer();
    public static final AVInt flags = new AVInt();
    public static final AVPtrString extensions = new AVPtrString();
    public static final AVInt value = new AVInt();
    public static final AVPointer read_play = new AVPointer();
    public static final AVPointer read_pause = new AVPointer();
    public static final AVPointer codec_tag = new AVPointer();
    /**
     * The last member described; anything after it can't be read through this class.
     */
    public static final AVPointer metadata_conv = new AVPointer();

    static {
        // Must stay below every descriptor: static initializers run in textual order.
        register(AVInputFormat.class);
    }

    public AVInputFormat(Pointer ptr) {
        super(ptr);
    }

    public String getName() {
        // Read from native memory on every call; nothing is cached.
        return name.get(this);
    }

    public String getLongName() {
        return long_name.get(this);
    }

    public Pointer getMetadataConv() {
        // Returned raw; no table entries are read here.
        return metadata_conv.get(this);
    }
}
