/*
 * Lists pixel formats and converts between a numeric id and its constant. Each constant's id is
 * its position in the list minus one.
 */
package com.seltetec.ffmpeg.lib;

public enum PixelFormat {
    
    /**
     * Order matters: moving, removing or inserting a constant shifts the id of every constant
     * after it.
     */
    PIX_FMT_NONE,
    PIX_FMT_YUV420P,
    PIX_FMT_YUYV422,
    PIX_FMT_RGB24,
    PIX_FMT_BGR24,
    PIX_FMT_YUV422P,
    PIX_FMT_YUV444P,
    PIX_FMT_YUV410P,
    PIX_FMT_YUV411P,
    PIX_FMT_GRAY8,
    PIX_FMT_MONOWHITE,
    PIX_FMT_MONOBLACK,
    PIX_FMT_PAL8,
    PIX_FMT_YUVJ420P,
    PIX_FMT_YUVJ422P,
    PIX_FMT_YUVJ444P,
    PIX_FMT_XVMC_MPEG2_MC, 
    PIX_FMT_XVMC_MPEG2_IDCT,
    PIX_FMT_UYVY422,
    PIX_FMT_UYYVYY411,
    PIX_FMT_BGR8,
    PIX_FMT_BGR4, 
    PIX_FMT_BGR4_BYTE,
    PIX_FMT_RGB8,
    PIX_FMT_RGB4,
    PIX_FMT_RGB4_BYTE,
    PIX_FMT_NV12,
    PIX_FMT_NV21,

    PIX_FMT_ARGB,
    PIX_FMT_RGBA,
    PIX_FMT_ABGR,
    PIX_FMT_BGRA,

    PIX_FMT_GRAY16BE,
    PIX_FMT_GRAY16LE,
    PIX_FMT_YUV440P,
    PIX_FMT_YUVJ440P,
    PIX_FMT_YUVA420P,
    PIX_FMT_VDPAU_H264,
    PIX_FMT_VDPAU_MPEG1,
    PIX_FMT_VDPAU_MPEG2,
    PIX_FMT_VDPAU_WMV3,
    PIX_FMT_VDPAU_VC1,
    PIX_FMT_RGB48BE,
    PIX_FMT_RGB48LE,

    PIX_FMT_RGB565BE,
    PIX_FMT_RGB565LE,
    PIX_FMT_RGB555BE,
    PIX_FMT_RGB555LE,

    PIX_FMT_BGR565BE,
    PIX_FMT_BGR565LE,
    PIX_FMT_BGR555BE,
    PIX_FMT_BGR555LE,

    PIX_FMT_VAAPI_MOCO, 
    PIX_FMT_VAAPI_IDCT, 
    PIX_FMT_VAAPI_VLD,  

    PIX_FMT_YUV420P16LE,
    PIX_FMT_YUV420P16BE,
    PIX_FMT_YUV422P16LE,
    PIX_FMT_YUV422P16BE,
    PIX_FMT_YUV444P16LE,
    PIX_FMT_YUV444P16BE,
    PIX_FMT_VDPAU_MPEG4,
    PIX_FMT_DXVA2_VLD,

    PIX_FMT_RGB444BE,
    PIX_FMT_RGB444LE,
    PIX_FMT_BGR444BE,
    PIX_FMT_BGR444LE,
    PIX_FMT_Y400A,
    
    PIX_FMT_NB;
    
    public static PixelFormat find(int id) {
        // The id -1 maps to PIX_FMT_NONE. Any other id indexes values() one place further on, so
        // id 0 gives PIX_FMT_YUV420P and id 2 gives PIX_FMT_RGB24. An id below -1, or not less
        // than the number of constants minus one, throws ArrayIndexOutOfBoundsException.
        if (id == -1) return PIX_FMT_NONE;
        // ids start at -1, so they are offset by one from the ordinals
        return values()[id + 1];
    }
    
    public int id() {
        // Reverses find: PIX_FMT_RGB24 has ordinal 3 and so id 2, and PIX_FMT_NONE gives -1.
        return ordinal() - 1;
    }
    
}
