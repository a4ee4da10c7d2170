/*
 * Small command-line check that opens one fixed media file through the bindings, reads its streams
 * and prints the context, its input format and its duration.
 */
package com.seltetec.ffmpeg.lib;

import com.seltetec.ffmpeg.lib.data.AVFormatContext;
import com.seltetec.srv.util.Time;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class LibTest {
        
    static final AVCodecLib avc = AVCodecLib.get(); 
    static final AVFormatLib avf = AVFormatLib.get();
    static final AVUtilLib avu = AVUtilLib.get();
      
    
    public static void main(String[] args) throws Exception {
        
        // Only fatal messages from the native library are printed, so the output holds just this
        // program's own lines.
        avu.av_log_set_level(AVUtilLib.AV_LOG_FATAL);
        
        for (int i = 0; i < 1; i++) {
            printFileInfo();
            // run pending finalizers after each pass
            Runtime.getRuntime().runFinalization();
        }
                
    }
    
    private static void printFileInfo() {
        final PointerByReference pref = new PointerByReference();
        // The native call returns a negative code on failure, and then nothing is printed.
        if (avf.av_open_input_file(pref, "/Users/tester/Movies/000/subs.mp4", null, 0, null) > -1) {
            Pointer pctx = pref.getValue();
            AVFormatContext ctx = new AVFormatContext(pctx);
            avf.av_find_stream_info(pctx);
            
            System.out.println(ctx.toString());
            
            System.out.println(ctx.getInputFormat());
            // The context duration is divided by 1000 before Time.getDuration formats it.
            System.out.println("Duration: " + Time.getDuration(ctx.getDuration() / 1000));
            
            avf.av_close_input_file(pctx);
        }
    }
    
    static void out(String val) {
        System.out.println(val);
    }

}
