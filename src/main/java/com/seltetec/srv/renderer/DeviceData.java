/*
 * Holds one user setting for a renderer model; the custom name is fixed when the object is built
 * and is only read afterwards.
 */
package com.seltetec.srv.renderer;


/**
 * What the user keeps about a renderer model (a DeviceConfig per model name): so far a name that
 * replaces the friendly name the device reports.
 */
public class DeviceData {

   private final String customName;

   public DeviceData(String customName) {
      this.customName = customName;
   }

   /**
    * Null keeps the reported friendly name.
    */
   public String getCustomName() {
      return customName;
   }
}
