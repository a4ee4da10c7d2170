/*
 * Turns native library failures into checked exceptions, using the text AVUtilLib gives for a
 * negative error code.
 */
package com.seltetec.ffmpeg.lib;

/**
 * AV library error
 */
public class AVException extends Exception {
    
    private static final long serialVersionUID = -7395736125981175158L;

    public AVException(int errno) {
        super(getMessage(errno));
    }
    
    public AVException(String message) {
        super(message);
    }
    
    private static String getMessage(int errno) {
        String msg = AVUtilLib.get().getError(errno);
        // Falls back to the bare number when no text is available, so code -2 gives "AV library
        // error: -2".
        return msg != null ? msg : "AV library error: " + errno;
    }
    
}
