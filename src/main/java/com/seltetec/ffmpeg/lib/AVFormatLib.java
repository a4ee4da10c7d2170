/*
 * Binds the native avformat library and wraps the calls used to open a media file, read its
 * streams, gather its metadata and list the input formats it knows. Class initialisation loads the
 * library, registers the formats and a custom URL protocol, then shares one instance through
 * get(). Callers open a file with openFile, pass the returned context to readStreamInfo,
 * convertMetadata or getMetaData, and give it to close when done. check turns a negative code from
 * the wrapped native calls into an AVException.
 */
package com.seltetec.ffmpeg.lib;

import com.seltetec.ffmpeg.lib.data.AVFormatContext;
import com.seltetec.ffmpeg.lib.data.AVInputFormat;
import com.seltetec.ffmpeg.lib.data.AVMetaTag;
import com.seltetec.ffmpeg.lib.io.URLCallback;
import com.seltetec.ffmpeg.lib.io.URLProtocol;
import com.seltetec.srv.plugin.FormatInfo;
import com.seltetec.util.Maps;
import com.seltetec.util.Platform;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binding to ffmpeg's avformat library
 */
public final class AVFormatLib extends BaseLib {
    
    private static final Logger log = LoggerFactory.getLogger(AVFormatLib.class);
    
    private static final String NAME = Platform.choose("avformat-52", "avformat", null);
    
    /**
     * The name given to createCustomProtocol below; openFile builds Windows file names with it.
     */
    private static final String SELTETEC_PROTOCOL = "seltetec";
    
    /**
     * This value is read once, when the class loads. It decides whether openFile passes a file
     * through the custom protocol or by its plain path.
     */
    private static final boolean WIN = Platform.isWin();
    
    // kept in a static field so it is not garbage collected
    private static final URLProtocol seltetec;
    
    // metadata flags
    private static final int AV_METADATA_MATCH_CASE = 1;
    private static final int AV_METADATA_IGNORE_SUFFIX = 2;
    private static final int AV_METADATA_DONT_STRDUP_KEY = 4;
    private static final int AV_METADATA_DONT_STRDUP_VAL = 8;
    private static final int AV_METADATA_DONT_OVERWRITE = 16;
    
    // format flags
    private static final int AVFMT_NOFILE = 0x0001;
    
    // media types
    public static final int AVMEDIA_TYPE_UNKNOWN = -1;
    public static final int AVMEDIA_TYPE_VIDEO = 0;
    public static final int AVMEDIA_TYPE_AUDIO = 1;
    public static final int AVMEDIA_TYPE_DATA = 2;
    public static final int AVMEDIA_TYPE_SUBTITLE = 3;
    public static final int AVMEDIA_TYPE_ATTACHMENT = 4;
    public static final int AVMEDIA_TYPE_NB = 5;
    
    // maps ID3 frame names to common tag names
    private static final Map<String, String> TAG_MAP = Maps.hashMap(
            "tit2", "title", "tpe1", "artist", "talb", "album", "tpub", "publisher", 
            "tyer", "date", "tcon", "genre", "trck", "track", "tpe2", "band", "tsse", "encoder", 
            "tlen", "length");
    
    private static final AVFormatLib LIB;
    
    static {
        addSearch(NAME);
        Native.register(NAME);
        // Registration runs once here, when the class loads, before any instance can open a file.
        av_register_all();
        
        // custom url protocol for reading files through Java
        seltetec = URLCallback.createCustomProtocol(SELTETEC_PROTOCOL);
        // A negative result is only logged, not thrown, so the class still loads.
        if (av_register_protocol(seltetec) < 0) {
            log.error("Error registering custom protocol");
        }
        
        LIB = new AVFormatLib();
    }
    
    public static AVFormatLib get() {
        return LIB;    
    }

    private AVFormatLib() {
    }
                  
    private static native void av_register_all();
    
    static native int avformat_version();
    
    private static native String avformat_license();
    
    private static native Pointer av_iformat_next(Pointer f);
    
    private static native int av_register_protocol(URLProtocol protocol);
    
    private static native int av_register_protocol2(URLProtocol protocol, int protocol_size);
    
    static native Pointer avformat_alloc_context();
    
    private static native int url_fclose(Pointer s);
    
    private static native void av_metadata_conv(Pointer ctx, Pointer d_conv, Pointer s_conv);
    
    private static native Pointer av_metadata_get(Pointer m, String key, Pointer prev, int flags);
    
    private static native void av_metadata_free(PointerByReference metadata);
        
    static native int av_open_input_file(PointerByReference ctx, String filename, 
            Pointer fmt, int bufSize, Pointer params); 
    
    static native int av_find_stream_info(Pointer ctx);
    
    static native void av_close_input_file(Pointer ctx);
        
    public AVFormatContext openFile(File file) throws AVException {
        // The native call fills this reference with the new context pointer, which is read once
        // the open succeeds.
        PointerByReference ctxref = new PointerByReference();
        String fileName;
        // On Windows the file is passed under a name that URLCallback builds for the custom
        // protocol. Elsewhere its plain path is used.
        if (WIN) {
            fileName = URLCallback.getFileName(SELTETEC_PROTOCOL, file);
        } else {
            fileName = file.getPath();
        }
        try {
            check(av_open_input_file(ctxref, fileName, null, 0, null));
        } catch (AVException e) {
            // When opening fails, the name built for the custom protocol is removed again, so a
            // failed open leaves no entry behind.
            if (WIN) URLCallback.removeFileName(fileName);
            throw e;
        }
        return new AVFormatContext(ctxref.getValue());
    }
    
    public void readStreamInfo(AVFormatContext ctx) throws AVException {
        // Fills in stream details for a context returned by openFile. A negative result becomes an
        // AVException.
        check(av_find_stream_info(ctx.getPointer()));
    }
    
    private void metaFree(Pointer metadata) {
        if (metadata != null) {
            // The pointer is wrapped in a by-reference holder because the native free call takes
            // the address of the metadata pointer.
            av_metadata_free(new PointerByReference(metadata));
        }
    }
            
    public void close(AVFormatContext ctx) {
        // A null context is ignored, so cleanup code can call close even when openFile failed.
        if (ctx != null) {
            av_close_input_file(ctx.getPointer());
        } 
    }        
    
    public void convertMetadata(AVFormatContext ctx) {
        // Nothing is converted when the context has no metadata. Otherwise the input format's
        // conversion table is the source and the destination is left null.
        if (ctx.getMetadata() != null) {
            av_metadata_conv(ctx.getPointer(), null, ctx.getInputFormat().getMetadataConv());
        }
    }
    
    public Map<String, String> getMetaData(Pointer metadata) {
        // A null pointer gives null, but metadata with no tags gives an empty map.
        if (metadata == null) return null;
        Map<String, String> map = new LinkedHashMap<String, String>();
        Pointer ptag = null;
        // An empty key combined with AV_METADATA_IGNORE_SUFFIX matches every entry. Passing the
        // previous tag back moves the loop forward until the native call returns null.
        while ((ptag = av_metadata_get(metadata, "", ptag, AV_METADATA_IGNORE_SUFFIX)) != null) {
            AVMetaTag tag = new AVMetaTag(ptag);
            // Keys are lower-cased and then renamed through TAG_MAP, so "TIT2" becomes "tit2" and
            // then "title". Keys not in the map stay lower-cased. When two tags end up with the
            // same name, the later value is stored at the first one's place in the map.
            map.put(checkMetaTag(tag.getKey().toLowerCase()), tag.getValue());
        }
        return map;
    }
    
    public int getVersionBuild() {
        return avformat_version();
    }
    
    public Collection<FormatInfo> getFormatInfo() {
        List<FormatInfo> flist = new ArrayList<FormatInfo>();
        Pointer pf = null;
        // Starting from null, each call returns the next registered input format until null ends
        // the list.
        while ((pf = av_iformat_next(pf)) != null) {
            AVInputFormat iformat = new AVInputFormat(pf);
            flist.add(new FormatInfo(iformat.getName(), iformat.getLongName(), true, true));
        }
        return flist;
    }    
        
    private static String checkMetaTag(String tag) {
        // Returns the common name when the key is in TAG_MAP, and the key itself otherwise.
        String name = TAG_MAP.get(tag);
        return name != null ? name : tag;
    }
        
}
