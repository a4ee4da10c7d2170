package com.seltetec.srv.renderer;

import java.io.Serializable;

/**
 * What the user keeps about a renderer model (a DeviceConfig per model name): so far a name that
 * replaces the friendly name the device reports.
 */
public class DeviceData implements Serializable {

   private static final long serialVersionUID = 3418934502938417734L;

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
