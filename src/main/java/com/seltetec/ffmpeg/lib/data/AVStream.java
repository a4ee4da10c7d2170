/*
 * Maps a native stream record onto field descriptors, one static descriptor per member, and offers
 * typed getters that read through those descriptors from the wrapped pointer. Rational members go
 * through AVRationalField views and then AVRational.getRational, so any of them can come back
 * null. The codec pointer is wrapped in an AVCodecContext only when it is non-null. Members
 * without a getter stay reachable through their public static descriptors.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVByteString;
import com.seltetec.ffmpeg.lib.type.AVFloat;
import com.seltetec.ffmpeg.lib.type.AVInt;
import com.seltetec.ffmpeg.lib.type.AVLong;
import com.seltetec.ffmpeg.lib.type.AVLongArray;
import com.seltetec.ffmpeg.lib.type.AVPointer;
import com.seltetec.ffmpeg.lib.type.AVPtrString;
import com.seltetec.ffmpeg.lib.type.AVStruct;
import com.seltetec.srv.file.Rational;
import com.sun.jna.Pointer;

public final class AVStream extends AVStruct {
    /**
     * Sizes pts_buffer as MAX_REORDER_DELAY + 1, that is 17 longs held in place.
     */
    private static final int MAX_REORDER_DELAY = 16;

    public static final AVInt index = new AVInt();
    public static final AVInt id = new AVInt();
    public static final AVPointer codec = new AVPointer();
    public static final AVRationalField frame_rate = new AVRationalField();
    public static final AVPointer priv_data = new AVPointer();
    public static final AVLong first_dts = new AVLong();
    public static final AVFracField pts = new AVFracField();
    public static final AVRationalField time_base = new AVRationalField();
    public static final AVInt pts_wrap_bits = new AVInt();
    public static final AVInt stream_copy = new AVInt();
    public static final AVInt discard = new AVInt();
    public static final AVFloat quality = new AVFloat();
    public static final AVLong start_time = new AVLong();
    public static final AVLong duration = new AVLong();
    /**
     * Four bytes are reserved in place for the language code, which getLanguage reads back as a
     * String.
     */
    public static final AVByteString language = new AVByteString(4);
    public static final AVInt need_parsing = new AVInt();
    public static final AVPointer parser = new AVPointer();
    public static final AVLong cur_dts = new AVLong();
    public static final AVInt last_IP_duration = new AVInt();
    public static final AVLong last_IP_pts = new AVLong();
    public static final AVPointer index_entries = new AVPointer();
    public static final AVInt nb_index_entries = new AVInt();
    public static final AVInt index_entries_allocated_size = new AVInt();
    public static final AVLong nb_frames = new AVLong();
    public static final AVLongArray unused = new AVLongArray(5);
    public static final AVPtrString filename = new AVPtrString();
    public static final AVInt disposition = new AVInt();
    public static final AVProbeDataField probe_data = new AVProbeDataField();
    public static final AVLongArray pts_buffer = new AVLongArray(MAX_REORDER_DELAY + 1);
    public static final AVRationalField sample_aspect_ratio = new AVRationalField();
    public static final AVPointer metadata = new AVPointer();
    public static final AVPointer cur_ptr = new AVPointer();
    public static final AVInt cur_len = new AVInt();
    public static final AVPacketField cur_pkt = new AVPacketField();
    public static final AVLong reference_dts = new AVLong();
    public static final AVInt probe_packets = new AVInt();
    public static final AVPointer last_in_packet_buffer = new AVPointer();
    public static final AVRationalField avg_frame_rate = new AVRationalField();
    public static final AVInt codec_info_nb_frames = new AVInt();

    static {
        // Static initializers run in textual order, so this block runs once at class load, after
        // every descriptor above has been created.
        register(AVStream.class);
    }

    public AVStream(Pointer ptr) {
        super(ptr);
    }

    public int getIndex() {
        return index.get(this);
    }

    public int getId() {
        return id.get(this);
    }

    public AVCodecContext getCodecContext() {
        Pointer ptr = codec.get(this);
        // A null codec pointer yields null instead of a wrapper around a null pointer.
        return ptr != null ? new AVCodecContext(ptr) : null;
    }

    public long getStartTime() {
        return start_time.get(this);
    }

    public long getDuration() {
        return duration.get(this);
    }

    public String getLanguage() {
        return language.get(this);
    }

    public Rational getTimeBase() {
        // getRational returns null for a non-positive denominator, so callers of this getter and
        // the two below must handle null.
        return time_base.get(this).getRational();
    }

    public Rational getFrameRate() {
        return frame_rate.get(this).getRational();
    }

    public Rational getAspectRatio() {
        return sample_aspect_ratio.get(this).getRational();
    }

    public Pointer getMetadata() {
        // The metadata pointer is returned raw, with no wrapper type applied.
        return metadata.get(this);
    }
}
