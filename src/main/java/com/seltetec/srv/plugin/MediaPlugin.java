/*
 * Contract each media plugin fulfils; PluginManager calls getInfo and makeThumb on the plugins in
 * turn, treating a thrown exception like false.
 */
package com.seltetec.srv.plugin;

import com.seltetec.srv.file.FileData;

import java.util.Collection;

/**
 * A media plugin, found by PluginManager through ServiceLoader.
 */
public interface MediaPlugin {

   String getVersionInfo();

   /**
    * Fills fd with the format, duration, bit rate and streams of its file. Returns false when this
    * plugin cannot read the file.
    */
   boolean getInfo(FileData fd) throws Exception;

   /**
    * Makes the thumbnail of fd and keeps it in fd. Returns false when this plugin made none.
    */
   boolean makeThumb(FileData fd) throws Exception;

   /**
    * May return null; PluginManager skips a null collection.
    */
   Collection<FormatInfo> getFormatInfo();

   void dispose();
}
