/*
 * Keeps a renderer's custom name in Preferences under that renderer's key.
 */
package com.seltetec.srv.config;

import com.seltetec.srv.renderer.DeviceData;

import java.util.prefs.Preferences;

/**
 * The stored data of one renderer: its custom name.
 */
public class DeviceConfig extends ConfigValue<DeviceData> {

   public DeviceConfig(Preferences prefs, String name) {
      super(prefs, name);
   }

   @Override
   protected DeviceData load(DeviceData def) {
      String customName = prefs.get(name, null);
      // Any stored text, even an empty one, gives a DeviceData. A missing key gives def.
      return customName != null ? new DeviceData(customName) : def;
   }

   @Override
   protected void save() {
      // A null name removes the key, so the next load returns def.
      if (value.getCustomName() != null) {
         prefs.put(name, value.getCustomName());
      } else {
         prefs.remove(name);
      }
   }
}
