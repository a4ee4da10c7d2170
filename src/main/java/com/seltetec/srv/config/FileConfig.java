/*
 * A file setting kept in Preferences as the text of its path.
 */
package com.seltetec.srv.config;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * A file, stored by its path.
 */
public class FileConfig extends ConfigValue<File> {

   public FileConfig(Preferences prefs, String name) {
      super(prefs, name);
   }

   @Override
   protected File load(File def) {
      String path = prefs.get(name, null);
      return path != null ? new File(path) : def;
   }

   @Override
   protected void save() {
      // getPath keeps a relative path relative, so it resolves against whatever working directory
      // is current when the file is used.
      prefs.put(name, value.getPath());
   }
}
