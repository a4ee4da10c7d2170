/*
 * Holds one typed setting stored under a single key in a java.util.prefs node, and subclasses
 * decide how the value is read and written. The constructor loads the stored value once through
 * load, and after that get returns the copy held in memory. set replaces that copy, writes or
 * removes the key, flushes the node, and then notifies the registered listeners in the order they
 * were added.
 */
package com.seltetec.srv.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigValue<T> {

   private static final Logger log = LoggerFactory.getLogger(ConfigValue.class);

   protected final Preferences prefs;
   protected final String name;

   private List<ConfigListener<T>> list;
   private final T defValue;
   protected T value;

   public ConfigValue(Preferences prefs, String name) {
      this(prefs, name, null);
   }

   public ConfigValue(Preferences prefs, String name, T def) {
      this.prefs = prefs;
      this.name = name;
      this.defValue = def;
      // prefs and name are assigned before load is called, so a subclass's load can read the node,
      // but load runs before any subclass field is assigned.
      value = load(def);
   }

   public T get() {
      return value;
   }

   public T getDefault() {
      return defValue;
   }

   public void reset() {
      set(getDefault());
   }

   public void set(T newValue) {
      set(newValue, true);
   }

   public void set(T newValue, boolean fireChangeEvent) {
      T oldValue = value;
      value = newValue;

      // A null value removes the key instead of storing it, so reset with a null default clears
      // the setting.
      if (value != null) {
         save();
      } else {
         delete();
      }

      // A failed flush is only logged, and the value in memory stays changed either way.
      flush();

      if (fireChangeEvent) {
         fireValueChange(oldValue, value);
      }
   }

   public T nvl(T def) {
      return value != null ? value : def;
   }

   public boolean isNull() {
      return value == null;
   }

   protected abstract T load(T def);

   protected abstract void save();

   protected void delete() {
      prefs.remove(name);
   }

   protected void flush() {
      flush(prefs);
   }

   protected void flush(Preferences preferences) {
      try {
         preferences.flush();
      } catch (BackingStoreException ex) {
         log.warn("Error saving preference: " + name, ex);
      }
   }

   protected void fireValueChange(T oldValue, T newValue) {
      if (list != null) {
         for (ConfigListener<T> listener : list) {
            listener.onValueChange(oldValue, newValue);
         }
      }
   }

   public void addListener(ConfigListener<T> listener) {
      // The list is created on the first add, and until then fireValueChange does nothing; the
      // same listener can be added twice.
      if (list == null) {
         list = new ArrayList<>(5);
      }
      list.add(listener);
   }

   public void removeListener(ConfigListener<T> listener) {
      if (list != null) {
         // Listeners are matched by identity and only the first match is removed, so a listener
         // added twice stays registered once.
         for (Iterator<ConfigListener<T>> it = list.iterator(); it.hasNext();) {
            if (it.next() == listener) {
               it.remove();
               break;
            }
         }
      }
   }
}
