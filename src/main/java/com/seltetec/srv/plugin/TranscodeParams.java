/*
 * Holds the options for one transcoding request: the range, the target renderer and resolution,
 * and the chosen tracks. A caller fills it and hands it to `TranscodePlugin.transcode`.
 */
package com.seltetec.srv.plugin;

import com.seltetec.srv.file.Res;
import com.seltetec.srv.renderer.Renderer;

public final class TranscodeParams {

   /**
    * -1 marks an unset bound for `start` and `finish`.
    */
   public long start = -1;
   public long finish = -1;
   public boolean time;
   public boolean range;
   public Renderer renderer;
   public Res res;
   public Integer videoTrack;
   public Integer audioTrack;
   public Integer subTrack;
   public boolean hourFormat = false;

   public TranscodeParams() {
   }

   public TranscodeParams(long start, long finish) {
      this.start = start;
      this.finish = finish;
   }

   public TranscodeParams(long start, long finish, boolean time) {
      this.start = start;
      this.finish = finish;
      this.time = time;
   }

   /**
    * With both bounds unset this gives 0; for start 100 and finish 250 it gives 150.
    */
   public long length() {
      return finish - start;
   }

   /**
    * True only when a target resolution is set and differs from `orgRes`; a null `res` means no
    * resize.
    */
   public boolean isResize(Res orgRes) {
      return res != null && !res.equals(orgRes);
   }

   public String getRemoteAddress() {
      return renderer != null ? renderer.getIp() : "";
   }
}
