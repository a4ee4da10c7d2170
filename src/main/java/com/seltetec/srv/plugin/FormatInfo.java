/*
 * Immutable description of one format a plugin lists; PluginManager gathers these from all
 * plugins.
 */
package com.seltetec.srv.plugin;

/**
 * One media format a plugin knows: its short name and description. demux tells that files of
 * this format can be read; lib that the entry comes from the bundled ffmpeg libraries rather than
 * from the ffprobe program.
 */
public final class FormatInfo {

   public final String name;
   public final String info;
   public final boolean demux;
   public final boolean lib;

   public FormatInfo(String name, String info, boolean demux, boolean lib) {
      this.name = name;
      this.info = info;
      this.demux = demux;
      this.lib = lib;
   }

   @Override
   public String toString() {
      // For example a name "ogg" and info "Ogg" print as "ogg - Ogg".
      return name + " - " + info;
   }
}
