/*
 * Binds the native avutil library for memory release, log levels and error text, and turns error
 * codes into readable messages. One instance is shared through get().
 */
package com.seltetec.ffmpeg.lib;

import com.seltetec.util.Platform;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Binding to ffmpeg's avutil library
 */
public final class AVUtilLib extends BaseLib {
    
    private static final String NAME = Platform.choose("avutil-50", "avutil", null);
    private static final int ERR_BUF_SIZE = 512;
    private static final AVUtilLib LIB;
    
    public static final int AV_LOG_WARNING = 24;
    public static final int AV_LOG_INFO = 32;
    public static final int AV_LOG_VERBOSE = 40;
    public static final int AV_LOG_FATAL = 8;
    public static final int AV_LOG_DEBUG = 48;
    public static final int AV_LOG_ERROR = 16;
    public static final int AV_LOG_PANIC = 0;
    public static final int AV_LOG_QUIET = -8;
    
    static {
        addSearch(NAME);
        Native.register(NAME);
        LIB = new AVUtilLib();
    }
        
    public static AVUtilLib get() {
        return LIB;    
    }

    private AVUtilLib() {
    }

    public native static void av_free(Pointer pointer);
    
    public native static void av_freep(Pointer pointer);
    
    public native static int av_log_get_level();
    
    public native static void av_log_set_level(int level);
        
    public native static int av_strerror(int errnum, byte[] buf, int buflen);     
    
    public static void av_free_safe(Pointer pointer) {
        // Null pointers are skipped, so callers can pass fields that were never allocated.
        if (pointer != null) {
            av_free(pointer);
        }
    }
    
    public static void av_freep_safe(Pointer pointer) {
        if (pointer != null) {
            av_freep(pointer);
        }
    }
    
    public String getError(int errnum) {
        try {
            byte[] buf = new byte[ERR_BUF_SIZE];
            // A negative result from av_strerror means no text was produced. In that case null is
            // returned, and AVException falls back to the bare number.
            if (av_strerror(errnum, buf, ERR_BUF_SIZE) < 0) return null;
            // The text is decoded as UTF-8, up to the first zero byte in the buffer.
            return Native.toString(buf, "UTF-8");
        } catch (Throwable e) {
            return null;
        }
    }
        
}
