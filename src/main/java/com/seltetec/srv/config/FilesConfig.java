/*
 * Stores a list of files in one preference key as their paths joined by '|', and loads the text
 * back into a list of File objects.
 */
package com.seltetec.srv.config;

import com.seltetec.util.Maps;
import com.seltetec.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public class FilesConfig extends ConfigValue<List<File>> {

   private static final String DELIM = "|";

   public FilesConfig(Preferences prefs, String name) {
      super(prefs, name);
   }

   @Override
   protected List<File> load(List<File> def) {
      String paths = prefs.get(name, null);
      // Null or empty text gives an empty list and the default is ignored, so value is non-null
      // after loading; size and get(int) fail only after set(null).
      if (paths != null && paths.length() != 0) {

         if (paths.indexOf('|') == -1) {
            return Maps.arrayList(new File(paths));
         } else {
            // Example: "a|b" becomes the files "a" and "b".
            List<String> plist = Strings.fastSplit(paths, '|', false);
            List<File> files = new ArrayList<File>(plist.size());
            for (String path : plist) {
               files.add(new File(path));
            }
            return files;
         }
      }
      return new ArrayList<File>();
   }

   public int size() {
      return value.size();
   }

   public File get(int index) {
      return value.get(index);
   }

   @Override
   protected void save() {
      // An empty list is stored as "", which load reads back as an empty list; a single file is
      // stored as its bare path.
      switch (value.size()) {
         case 0:
            prefs.put(name, "");
            break;
         case 1:
            prefs.put(name, value.get(0).toString());
            break;
         default:
            prefs.put(name, Strings.join(value, DELIM));
      }
   }
}
