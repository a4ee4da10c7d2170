/*
 * Groups the settings for a set of root folders, each stored under the given name plus a suffix: a
 * file list, an alias for each file at the same index, and three flags. addFile and removeFile
 * change the live lists in place and then call set on both values, so they are written, flushed
 * and announced to listeners.
 */
package com.seltetec.srv.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public final class RootFolders {

   public final FilesConfig files;
   public final BoolConfig hide;
   public final BoolConfig flat;
   public final StringsConfig aliases;
   public final BoolConfig empty;

   public RootFolders(Preferences prefs, String name) {
      files = new FilesConfig(prefs, name + "Files");
      hide = new BoolConfig(prefs, name + "Hide", false);
      flat = new BoolConfig(prefs, name + "Flat", false);
      empty = new BoolConfig(prefs, name + "Empty", true);
      aliases = new StringsConfig(prefs, name + "Aliases");
      // keep one alias per file; reset to blank aliases when out of step
      if (files.size() != aliases.size()) {
         List<String> blankAliases = new ArrayList<String>(files.size());
         for (int i = 0; i < files.size(); i++) {
            blankAliases.add("");
         }
         aliases.set(blankAliases);
      }
   }

   public boolean hasFiles() {
      return files.size() > 0;
   }

   public int size() {
      return files.size();
   }

   public void addFile(File file, String alias) {
      // Any add clears the empty flag, and removeFile never sets it back.
      empty.set(false);
      files.get().add(file);
      aliases.get().add(alias);
      save();
   }

   public void removeFile(int index) {
      files.get().remove(index);
      aliases.get().remove(index);
      save();
   }

   public void setAlias(int index, String value) {
      aliases.get().set(index, value);
      aliases.set(aliases.get());
   }

   private void save() {
      // Passing the same list back means listeners receive the same object as both the old and the
      // new value.
      files.set(files.get());
      aliases.set(aliases.get());
   }

   public boolean isHide() {
      return hide.get().booleanValue();
   }

   public boolean isFlat() {
      return flat.get().booleanValue();
   }
}
