package com.seltetec.srv.config;

import com.seltetec.srv.renderer.DeviceData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stored data of one renderer, kept as its Java serialized form in Base64, so DeviceData must
 * be Serializable.
 */
public class DeviceConfig extends ConfigValue<DeviceData> {

   private static final Logger log = LoggerFactory.getLogger(DeviceConfig.class);

   public DeviceConfig(Preferences prefs, String name) {
      super(prefs, name);
   }

   /**
    * A stored value that cannot be read back, such as one from another DeviceData version, loads
    * as the default.
    */
   @Override
   protected DeviceData load(DeviceData def) {
      String data = prefs.get(name, null);
      if (data == null) {
         return def;
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
         return (DeviceData) in.readObject();
      } catch (Exception ex) {
         log.warn("Error loading device data: " + name, ex);
         return def;
      }
   }

   @Override
   protected void save() {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
         out.writeObject(value);
      } catch (IOException ex) {
         log.warn("Error saving device data: " + name, ex);
         return;
      }
      prefs.put(name, Base64.getEncoder().encodeToString(bos.toByteArray()));
   }
}
