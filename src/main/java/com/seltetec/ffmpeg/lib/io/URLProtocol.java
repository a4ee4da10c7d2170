/*
 * Lets Java code act as an input protocol inside the native library. The five callback fields are
 * Java implementations that native code calls with its URLContext to open, read, write, seek and
 * close. JNA writes this object into native memory in the order getFieldOrder gives.
 */
package com.seltetec.ffmpeg.lib.io;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The native URLProtocol that av_register_protocol takes. JNA maps these fields onto native
 * memory, so their order and types must match it; the members after url_close are left null.
 */
public class URLProtocol extends Structure {

    /**
     * Gets the native context, the file name and the open flags, and returns an int status.
     */
    public interface URLOpen extends Callback {
        int callback(URLContext h, String filename, int flags);
    }

    public interface URLRead extends Callback {
        int callback(URLContext h, Pointer buf, int size);
    }

    public interface URLWrite extends Callback {
        int callback(URLContext h, Pointer buf, int size);
    }

    public interface URLSeek extends Callback {
        long callback(URLContext h, long pos, int whence);
    }

    public interface URLClose extends Callback {
        int callback(URLContext h);
    }

    /**
     * JNA maps a String field to a native char pointer when the structure is written.
     */
    public String name;
    /**
     * The structure keeps these callback objects referenced, so it must stay reachable for as long
     * as native code may call them.
     */
    public URLOpen url_open;
    public URLRead url_read;
    public URLWrite url_write;
    public URLSeek url_seek;
    public URLClose url_close;
    public Pointer next;
    public Pointer url_read_pause;
    public Pointer url_read_seek;
    public Pointer url_get_file_handle;

    @Override
    protected List<String> getFieldOrder() {
        // Must name every public field in native order: JNA lays the memory out from this list,
        // not from declaration order.
        return Arrays.asList("name", "url_open", "url_read", "url_write", "url_seek", "url_close", "next",
                "url_read_pause", "url_read_seek", "url_get_file_handle");
    }
}
