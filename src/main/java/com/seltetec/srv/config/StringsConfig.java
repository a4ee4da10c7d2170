/*
 * Stores a list of strings in one preference key, joined by newlines with a trailing newline, and
 * splits the text back into a list on load.
 */
package com.seltetec.srv.config;

import com.seltetec.util.Maps;
import com.seltetec.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public class StringsConfig extends ConfigValue<List<String>> {

   private static final String DELIM = "\n";
   private static final char DELIM_CHAR = '\n';

   public StringsConfig(Preferences prefs, String name) {
      super(prefs, name);
   }

   @Override
   protected List<String> load(List<String> def) {
      String strings = prefs.get(name, null);
      // Null or empty text gives an empty list, and text with no newline gives a list of one item.
      if (strings == null || strings.length() == 0) {
         return new ArrayList<String>();
      }

      if (strings.indexOf(DELIM) == -1) {
         return Maps.arrayList(strings);
      }
      return Strings.fastSplit(strings, DELIM_CHAR, true);
   }

   public int size() {
      return value.size();
   }

   public String get(int index) {
      return value.get(index);
   }

   @Override
   protected void save() {
      switch (value.size()) {
         case 0:
            prefs.put(name, "");
            break;
         case 1:
            // The trailing newline keeps the stored text non-empty even for a single "" item, so
            // it is not read back through the empty-text branch as a list of zero items.
            prefs.put(name, value.get(0) + DELIM);
            break;
         default:
            prefs.put(name, Strings.join(value, DELIM) + DELIM);
      }
   }
}
