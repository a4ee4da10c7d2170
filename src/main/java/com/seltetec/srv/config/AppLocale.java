/*
 * A locale setting whose fallback is the JVM's default locale.
 */
package com.seltetec.srv.config;

import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * The language of the program: the chosen locale, or the JVM's default while none is chosen.
 */
public class AppLocale extends LocaleConfig {

   public AppLocale(Preferences prefs, String name, Locale def) {
      super(prefs, name, def);
   }

   @Override
   public Locale get() {
      // Locale.getDefault() is evaluated on each call rather than once at construction.
      return nvl(Locale.getDefault());
   }
}
