/*
 * A boolean setting in Preferences. Stored text other than "true" or "false", ignoring case, loads
 * as def.
 */
package com.seltetec.srv.config;

import java.util.prefs.Preferences;

public class BoolConfig extends ConfigValue<Boolean> {

   public BoolConfig(Preferences prefs, String name, boolean def) {
      super(prefs, name, def);
   }

   @Override
   protected Boolean load(Boolean def) {
      return prefs.getBoolean(name, def);
   }

   @Override
   protected void save() {
      prefs.putBoolean(name, value);
   }
}
