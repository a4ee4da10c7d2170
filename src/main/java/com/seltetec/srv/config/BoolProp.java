/*
 * Reads a JVM system property as a flag. Only the text "true", ignoring case, turns it on.
 */
package com.seltetec.srv.config;

/**
 * A boolean system property, such as -Dcom.seltetec.newdb=true. It is read on each get, so it is
 * false while unset.
 */
public class BoolProp {

   private final String name;

   public BoolProp(String name) {
      this.name = name;
   }

   public boolean get() {
      return Boolean.getBoolean(name);
   }
}
