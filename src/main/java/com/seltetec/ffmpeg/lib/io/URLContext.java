package com.seltetec.ffmpeg.lib.io;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA maps these fields onto native memory, so their order and types must match the native
 * context.
 */
public class URLContext extends Structure {
    public Pointer prot;

    public int flags;
    public int is_streamed;  /**< true if streamed (no seek possible), default = false */
    public int max_packet_size;  /**< if non zero, the stream is packetized with this max packet size */
    public Pointer priv_data;
    public String filename; /**< specified URL */
    public int is_connected;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("prot", "flags", "is_streamed", "max_packet_size", "priv_data", "filename", "is_connected");
    }
}
