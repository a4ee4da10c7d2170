/*
 * Loads the native avcodec library once, when the class is initialised, and shares one instance
 * through get(). The instance wraps two calls: looking up a decoder by id and turning a codec tag
 * into readable text.
 */
package com.seltetec.ffmpeg.lib;

import com.seltetec.util.Platform;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Binding to ffmpeg's avcodec library
 */
public final class AVCodecLib extends BaseLib {
    
    private static final String NAME = Platform.choose("avcodec-52", "avcodec", null);
    private static final AVCodecLib LIB;
    
    static {
        // The search path must be added before Native.register so that registration can find the
        // library in the bundled folder.
        addSearch(NAME);
        Native.register(NAME);
        LIB = new AVCodecLib();
    }
        
    public static AVCodecLib get() {
        return LIB;    
    }

    private AVCodecLib() {
    }

    private static native Pointer avcodec_find_decoder(int id);
    
    private static native void avcodec_init();
    
    private static native void avcodec_register_all();
    
    private static native int av_get_codec_tag_string(byte[] buf, int bufSize, int codec_tag);
    
    static native void av_parser_close(Pointer s);
    
    static native void av_free_packet(Pointer pkt);
    
    public String getCodecTagString(int codec_tag) {
        // A zero tag gives null without any native call.
        if (codec_tag == 0) return null;
        byte[] buf = new byte[128];
        int size = av_get_codec_tag_string(buf, 128, codec_tag);
        if (size == 0) return null;
        // The returned count sets how many bytes are decoded. A zero count, or the text
        // "[0][0][0][0]", is treated as no tag and gives null.
        String ctag = new String(buf, 0, size);
        return ctag.equals("[0][0][0][0]") ? null : ctag;
    }
    
    public Pointer findDecoder(int id) {
        return avcodec_find_decoder(id);
    }
        
}
