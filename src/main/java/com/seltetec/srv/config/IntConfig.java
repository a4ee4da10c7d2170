/*
 * An integer setting kept in Preferences. putInt stores it as decimal text, and getInt parses that
 * text back.
 */
package com.seltetec.srv.config;

import java.util.prefs.Preferences;

public class IntConfig extends ConfigValue<Integer> {

   public IntConfig(Preferences prefs, String name, int def) {
      super(prefs, name, def);
   }

   /**
    * A stored value that is not a number loads as the default.
    */
   @Override
   protected Integer load(Integer def) {
      return prefs.getInt(name, def);
   }

   @Override
   protected void save() {
      prefs.putInt(name, value);
   }
}
