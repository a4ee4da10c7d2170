/*
 * A locale setting kept in Preferences as language-tag text.
 */
package com.seltetec.srv.config;

import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * A locale, stored as its IETF language tag such as "ru" or "en-US".
 */
public class LocaleConfig extends ConfigValue<Locale> {

   public LocaleConfig(Preferences prefs, String name, Locale def) {
      super(prefs, name, def);
   }

   @Override
   protected Locale load(Locale def) {
      String tag = prefs.get(name, null);
      // forLanguageTag never returns null. An ill-formed tag keeps only its well-formed leading
      // subtags, which can leave just the root locale.
      return tag != null ? Locale.forLanguageTag(tag) : def;
   }

   @Override
   protected void save() {
      prefs.put(name, value.toLanguageTag());
   }
}
