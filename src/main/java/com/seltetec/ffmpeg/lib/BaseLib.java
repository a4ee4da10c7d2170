/*
 * Shared base for the library bindings. It holds the folder where the bundled native libraries are
 * searched for and turns negative return codes into AVException.
 */
package com.seltetec.ffmpeg.lib;

import com.seltetec.srv.Cfg;
import com.seltetec.util.Platform;
import com.sun.jna.NativeLibrary;

import java.io.File;

public class BaseLib {
    
    public static final String LIBPATH = Cfg.APP_DIR.getPath() + File.separator + "ffmpeg" 
            + File.separator + Platform.choose("bin", "lib", "lib");

    static void addSearch(String avlib) {
        NativeLibrary.addSearchPath(avlib, LIBPATH);
    }
        
    static void check(int errno) throws AVException {
        if (errno < 0) throw new AVException(errno);
    }
        
}
