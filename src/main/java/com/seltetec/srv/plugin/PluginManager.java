/*
 * Loads every media plugin once at construction and passes calls on to them: info and thumbnail
 * requests go to the plugins in registration order until one succeeds, and transcoding goes to the
 * transcode plugins in priority order. Both lists are fixed after the constructor, and a plugin
 * that also transcodes appears in both.
 */
package com.seltetec.srv.plugin;

import com.seltetec.srv.dlna.DlnaProfile;
import com.seltetec.srv.file.FileData;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the media plugins that ServiceLoader finds (META-INF/services), in the order they are
 * registered there.
 */
public final class PluginManager {

   private static final Logger log = LoggerFactory.getLogger(PluginManager.class);

   private final List<MediaPlugin> plugins = new ArrayList<MediaPlugin>();

   /**
    * Highest priority first; the sort is stable, so plugins of one priority keep their
    * registration order.
    */
   private final List<TranscodePlugin> transcoders = new ArrayList<TranscodePlugin>();

   public PluginManager() {
      // ServiceLoader builds each plugin as the loop reaches it, so a plugin whose construction
      // fails ends the loop here with an error.
      for (MediaPlugin mp : ServiceLoader.load(MediaPlugin.class)) {
         plugins.add(mp);
         if (mp instanceof TranscodePlugin) {
            transcoders.add((TranscodePlugin) mp);
         }
      }
      // Priorities are compared in natural order and reversed, so priority 10 comes before 5.
      transcoders.sort(Comparator.comparing(TranscodePlugin::getTranscodePriority).reversed());
   }

   public List<String> getPluginVersions() {
      List<String> versions = new ArrayList<String>(plugins.size());
      for (MediaPlugin mp : plugins) {
         versions.add(mp.getVersionInfo());
      }
      return versions;
   }

   /**
    * Asks the plugins in turn until one reads the file. A plugin that fails counts as one that
    * could not read it.
    */
   public boolean getInfo(FileData fd) {
      for (MediaPlugin mp : plugins) {
         try {
            if (mp.getInfo(fd)) {
               return true;
            }
         } catch (Exception e) {
            // Logged at debug only; fd is not reset, so whatever the failing plugin already wrote
            // stays for the next plugin to see or overwrite.
            log.debug("Media info error: {}: {}", fd.getFile(), e.toString());
         }
      }
      return false;
   }

   /**
    * Asks the plugins in turn until one makes the thumbnail, which is then kept in fd.
    */
   public boolean makeThumb(FileData fd) {
      for (MediaPlugin mp : plugins) {
         try {
            if (mp.makeThumb(fd)) {
               return true;
            }
         } catch (Exception e) {
            log.debug("Thumbnail error: {}: {}", fd.getFile(), e.toString());
         }
      }
      return false;
   }

   /**
    * The formats of every plugin together.
    */
   public Collection<FormatInfo> getFormatInfo() {
      List<FormatInfo> formats = new ArrayList<FormatInfo>();
      for (MediaPlugin mp : plugins) {
         Collection<FormatInfo> fcol = mp.getFormatInfo();
         if (fcol != null) {
            // A fresh list on each call, in plugin order; duplicates are not removed.
            formats.addAll(fcol);
         }
      }
      return formats;
   }

   /**
    * Asks the transcode plugins in priority order until one takes the file.
    */
   public void transcode(FileData fd, DlnaProfile profile, TranscodeParams params, OutputStream os) throws Exception {
      for (TranscodePlugin tp : transcoders) {
         // Unlike getInfo, an exception from a plugin is not caught and ends the search.
         if (tp.transcode(fd, profile, params, os)) {
            return;
         }
      }
      // Only a warning: the method still returns normally, so the caller gets no sign that nothing
      // was transcoded.
      log.warn("No transcode plugin took {} as {}", fd.getFile(), profile);
   }

   public void dispose() {
      for (MediaPlugin mp : plugins) {
         mp.dispose();
      }
   }
}
