package com.seltetec.ffmpeg.lib;

public enum AVMediaType {
    
    AVMEDIA_TYPE_UNKNOWN,
    AVMEDIA_TYPE_VIDEO, 
    AVMEDIA_TYPE_AUDIO, 
    AVMEDIA_TYPE_DATA, 
    AVMEDIA_TYPE_SUBTITLE, 
    AVMEDIA_TYPE_ATTACHMENT,
    AVMEDIA_TYPE_NB;
    
    /**
     * Id 1 gives AVMEDIA_TYPE_AUDIO; ids below -1 or above 5 throw.
     */
    public AVMediaType find(int id) {
        if (id == -1) return AVMEDIA_TYPE_UNKNOWN;
        // ids start at -1, so they are offset by one from the ordinals
        return values()[id + 1];
    }
    
    public int id() {
        return ordinal() - 1;
    }
        
}
