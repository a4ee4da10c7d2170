/*
 * A text setting kept unchanged in Preferences under its name. load returns def when the key is
 * absent.
 */
package com.seltetec.srv.config;

import com.seltetec.util.Strings;

import java.util.prefs.Preferences;

public class StringConfig extends ConfigValue<String> {

   public StringConfig(Preferences prefs, String name) {
      super(prefs, name);
   }

   public StringConfig(Preferences prefs, String name, String def) {
      super(prefs, name, def);
   }

   @Override
   protected String load(String def) {
      return prefs.get(name, def);
   }

   @Override
   protected void save() {
      prefs.put(name, value);
   }

   /**
    * True for no value and for an empty one.
    */
   public boolean isEmpty() {
      // Tests the value held in this object, without reading Preferences again.
      return Strings.empty(value);
   }
}
