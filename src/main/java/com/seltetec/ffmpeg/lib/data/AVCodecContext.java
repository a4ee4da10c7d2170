/*
 * Describes the native codec context as a list of field descriptors, so a JNA Pointer to one can
 * be read member by member. No offsets are written here: register derives them from the
 * descriptors. That is why every member up to codec_tag is listed, even those never read, just to
 * hold its place. Getters read live from native memory through each descriptor, so the native
 * context must stay allocated while an instance is in use.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVByteString;
import com.seltetec.ffmpeg.lib.type.AVFloat;
import com.seltetec.ffmpeg.lib.type.AVInt;
import com.seltetec.ffmpeg.lib.type.AVPointer;
import com.seltetec.ffmpeg.lib.type.AVStruct;
import com.sun.jna.Pointer;

/**
 * Each static descriptor names one member of the native codec context, up to codec_tag, the last
 * one read.
 */
public final class AVCodecContext extends AVStruct {
    /**
     * Declaration order is the layout order: adding, removing or resizing any descriptor shifts
     * the offset of every one below it.
     */
    public static final AVPointer av_class = new AVPointer();
    public static final AVInt bit_rate = new AVInt();
    public static final AVInt bit_rate_tolerance = new AVInt();
    public static final AVInt flags = new AVInt();
    public static final AVInt sub_id = new AVInt();
    public static final AVInt me_method = new AVInt();
    public static final AVPointer extradata = new AVPointer();
    public static final AVInt extradata_size = new AVInt();
    /**
     * An inline field whose width comes from AVRationalField rather than from a single int.
     */
    public static final AVRationalField time_base = new AVRationalField();
    public static final AVInt width = new AVInt();
    public static final AVInt height = new AVInt();
    public static final AVInt gop_size = new AVInt();
    public static final AVInt pix_fmt = new AVInt();
    public static final AVInt rate_emu = new AVInt();
    public static final AVPointer draw_horiz_band = new AVPointer();
    public static final AVInt sample_rate = new AVInt();
    public static final AVInt channels = new AVInt();
    public static final AVInt sample_fmt = new AVInt();
    public static final AVInt frame_size = new AVInt();
    public static final AVInt frame_number = new AVInt();
    public static final AVInt real_pict_num = new AVInt();
    public static final AVInt delay = new AVInt();
    public static final AVFloat qcompress = new AVFloat();
    public static final AVFloat qblur = new AVFloat();
    public static final AVInt qmin = new AVInt();
    public static final AVInt qmax = new AVInt();
    public static final AVInt max_qdiff = new AVInt();
    public static final AVInt max_b_frames = new AVInt();
    public static final AVFloat b_quant_factor = new AVFloat();
    public static final AVInt rc_strategy = new AVInt();
    public static final AVInt b_frame_strategy = new AVInt();
    public static final AVInt hurry_up = new AVInt();
    public static final AVPointer codec = new AVPointer();
    public static final AVPointer priv_data = new AVPointer();
    public static final AVInt rtp_payload_size = new AVInt();
    public static final AVPointer rtp_callback = new AVPointer();
    public static final AVInt mv_bits = new AVInt();
    public static final AVInt header_bits = new AVInt();
    public static final AVInt i_tex_bits = new AVInt();
    public static final AVInt p_tex_bits = new AVInt();
    public static final AVInt i_count = new AVInt();
    public static final AVInt p_count = new AVInt();
    public static final AVInt skip_count = new AVInt();
    public static final AVInt misc_bits = new AVInt();
    public static final AVInt frame_bits = new AVInt();
    public static final AVPointer opaque = new AVPointer();
    /**
     * Fixed 32-byte character field.
     */
    public static final AVByteString codec_name = new AVByteString(32);
    /**
     * Follows the 32 inline bytes of codec_name, so a wrong width there would shift codec_type,
     * codec_id and codec_tag.
     */
    public static final AVInt codec_type = new AVInt();
    public static final AVInt codec_id = new AVInt();
    public static final AVInt codec_tag = new AVInt();

    static {
        // Must stay below every descriptor: static initializers run in textual order.
        register(AVCodecContext.class);
    }

    /**
     * Wraps an existing native context; nothing is allocated or copied, so each read shows its
     * current contents.
     */
    public AVCodecContext(Pointer ptr) {
        super(ptr);
    }

    public int getBitRate() {
        return bit_rate.get(this);
    }

    public int getWidth() {
        return width.get(this);
    }

    public int getHeight() {
        return height.get(this);
    }

    public int getSampleRate() {
        return sample_rate.get(this);
    }

    public int getChannels() {
        return channels.get(this);
    }

    /**
     * ffmpeg's media type id, as CodecType.find(int) takes it.
     */
    public int getCodecType() {
        return codec_type.get(this);
    }

    public int getCodecID() {
        return codec_id.get(this);
    }

    public int getCodecTag() {
        // The raw int, a FourCC packed into four bytes, returned with no byte-order change.
        return codec_tag.get(this);
    }
}
