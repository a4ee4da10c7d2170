/*
 * Describes the native format context as ordered field descriptors whose offsets register derives.
 * Members never read still hold their places, including inline char buffers and an inline packet.
 * The getters give the demuxer, the stream table, duration, bit rate and the metadata pointer, all
 * read live through this struct's pointer. AVInputFormat and AVStream views are built fresh from
 * the pointers found there.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVByteString;
import com.seltetec.ffmpeg.lib.type.AVInt;
import com.seltetec.ffmpeg.lib.type.AVLong;
import com.seltetec.ffmpeg.lib.type.AVPointer;
import com.seltetec.ffmpeg.lib.type.AVPointers;
import com.seltetec.ffmpeg.lib.type.AVStruct;
import com.sun.jna.Pointer;

/**
 * Each static descriptor names one member of the native format context, up to metadata, the last
 * one read.
 */
public final class AVFormatContext extends AVStruct {
    /**
     * Size of the inline stream pointer table. It is part of the layout, so it must match the
     * native array for the members after streams to line up, and it also caps getStreams.
     */
    private static final int MAX_STREAMS = 20;

    public static final AVPointer av_class = new AVPointer();
    public static final AVPointer iformat = new AVPointer();
    public static final AVPointer oformat = new AVPointer();
    public static final AVPointer priv_data = new AVPointer();
    public static final AVPointer pb = new AVPointer();
    public static final AVInt nb_streams = new AVInt();
    /**
     * An inline array of MAX_STREAMS pointers, not a pointer to an array.
     */
    public static final AVPointers streams = new AVPointers(MAX_STREAMS);
    /**
     * Inline char buffers: their byte counts move the offsets below them just as the types do.
     */
    public static final AVByteString filename = new AVByteString(1024);
    public static final AVLong timestamp = new AVLong();
    public static final AVByteString title = new AVByteString(512);
    public static final AVByteString author = new AVByteString(512);
    public static final AVByteString copyright = new AVByteString(512);
    public static final AVByteString comment = new AVByteString(512);
    public static final AVByteString album = new AVByteString(512);
    public static final AVInt year = new AVInt();
    public static final AVInt track = new AVInt();
    public static final AVByteString genre = new AVByteString(32);
    public static final AVInt ctx_flags = new AVInt();
    public static final AVPointer packet_buffer = new AVPointer();
    public static final AVLong start_time = new AVLong();
    public static final AVLong duration = new AVLong();
    public static final AVLong file_size = new AVLong();
    public static final AVInt bit_rate = new AVInt();
    public static final AVPointer cur_st = new AVPointer();
    public static final AVPointer cur_ptr_deprecated = new AVPointer();
    public static final AVInt cur_len_deprecated = new AVInt();
    /**
     * A whole packet embedded inline; its width comes from AVPacket's registered layout.
     */
    public static final AVPacketField cur_pkt_deprecated = new AVPacketField();
    public static final AVLong data_offset = new AVLong();
    public static final AVInt index_built = new AVInt();
    public static final AVInt mux_rate = new AVInt();
    public static final AVInt packet_size = new AVInt();
    public static final AVInt preload = new AVInt();
    public static final AVInt max_delay = new AVInt();
    public static final AVInt loop_output = new AVInt();
    public static final AVInt flags = new AVInt();
    public static final AVInt loop_input = new AVInt();
    public static final AVInt probesize = new AVInt();
    public static final AVInt max_analyze_duration = new AVInt();
    public static final AVPointer key = new AVPointer();
    public static final AVInt keylen = new AVInt();
    public static final AVInt nb_programs = new AVInt();
    public static final AVPointer programs = new AVPointer();
    public static final AVInt video_codec_id = new AVInt();
    public static final AVInt audio_codec_id = new AVInt();
    public static final AVInt subtitle_codec_id = new AVInt();
    public static final AVInt max_index_size = new AVInt();
    public static final AVInt max_picture_buffer = new AVInt();
    public static final AVInt nb_chapters = new AVInt();
    public static final AVPointer chapters = new AVPointer();
    public static final AVInt debug = new AVInt();
    public static final AVPointer raw_packet_buffer = new AVPointer();
    public static final AVPointer raw_packet_buffer_end = new AVPointer();
    public static final AVPointer packet_buffer_end = new AVPointer();
    /**
     * Members after metadata are not described, so only members up to here can be read.
     */
    public static final AVPointer metadata = new AVPointer();

    static {
        // Must stay below every descriptor: static initializers run in textual order.
        register(AVFormatContext.class);
    }

    /**
     * Wraps an existing native context without copying it.
     */
    public AVFormatContext(Pointer ptr) {
        super(ptr);
    }

    /**
     * Returns null when the context has no input format.
     */
    public AVInputFormat getInputFormat() {
        // iformat points to a demuxer, and a new AVInputFormat view is made on each call.
        Pointer ptr = iformat.get(this);
        return ptr != null ? new AVInputFormat(ptr) : null;
    }

    public int getStreamCount() {
        return nb_streams.get(this);
    }

    /**
     * The first nb_streams entries of the stream table; an unset entry stays null.
     */
    public AVStream[] getStreams() {
        // With nb_streams 25, only the first 20 entries come back; with 3, entries 0 to 2.
        int count = Math.min(getStreamCount(), MAX_STREAMS);
        Pointer[] ptrs = streams.get(this);
        AVStream[] list = new AVStream[count];
        for (int i = 0; i < count; i++) {
            // Null table entries stay null in the result, so callers must check each element.
            if (ptrs[i] != null) list[i] = new AVStream(ptrs[i]);
        }
        return list;
    }

    /**
     * Microseconds (AV_TIME_BASE units).
     */
    public long getDuration() {
        // A value of 5000000 means five seconds.
        return duration.get(this);
    }

    public int getBitRate() {
        return bit_rate.get(this);
    }

    public Pointer getMetadata() {
        // A raw pointer that is not walked here; single entries are read through AVMetaTag.
        return metadata.get(this);
    }
}
