/*
 * Gives plugins default info and thumbnail methods that return false, which makes PluginManager
 * move on to the next plugin; dispose does nothing.
 */
package com.seltetec.srv.plugin;

import com.seltetec.srv.file.FileData;

/**
 * Base of the media plugins: reads no media info and makes no thumbnails unless a plugin
 * overrides it.
 */
public abstract class AbstractMediaPlugin implements MediaPlugin {

   @Override
   public boolean getInfo(FileData fd) throws Exception {
      return false;
   }

   @Override
   public boolean makeThumb(FileData fd) throws Exception {
      return false;
   }

   @Override
   public void dispose() {
   }
}
