/*
 * Reads an encoded string kept under one key in two preference nodes, decodes it into a type code,
 * a timestamp and a serial, and exposes these through getType, getSerial and getExpire. The local
 * node takes precedence: at construction its value is copied to the global node when the two
 * differ, and set writes both nodes together. Any decoding failure leaves the fields in their
 * empty state of -1, 0 and null.
 */
package com.seltetec.srv.config;

import com.seltetec.util.Encoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

public final class DataConfig extends ConfigValue<String> {

   public static enum Type {
      DEMO, STARTER, PERSONAL, MULTIROOM
   }

   private final File appDir;
   private final LocaleConfig localeConfig;

   private int type = -1;
   private long stamp = 0;
   private String serial;

   private final Preferences plocal;
   private final Preferences pglobal;

   public DataConfig(Preferences pglobal, Preferences prefs, String name, File appDir, LocaleConfig localeConfig) {
      super(prefs, name);
      this.appDir = appDir;
      this.localeConfig = localeConfig;
      this.plocal = prefs;
      this.pglobal = pglobal;
      update(getPrefValue());
   }

   @Override
   public String get() {
      return null;
   }

   private String getPrefValue() {
      String vglobal = pglobal.get(name, null);
      String vlocal = plocal.get(name, null);
      if (vglobal == null && vlocal == null) {
         return null;
      }
      // Example: if local holds "A" and global is absent, global is set to "A" and flushed, and
      // "A" is returned; a value found only in global is returned without being copied to the
      // local node.
      if (vlocal != null) {
         if (vglobal == null || !vlocal.equals(vglobal)) {
            pglobal.put(name, vlocal);
            flush(pglobal);
         }
         return vlocal;
      }
      return vglobal;
   }

   private boolean update(String encoded) {
      if (encoded == null) {
         type = -1;
         stamp = 0;
         serial = null;
         return true;
      }
      try {
         // The decoding key is the decimal text of the total space of the partition holding
         // appDir.
         String key = Long.toString(appDir.getTotalSpace());
         Encoder enc = new Encoder(key.toCharArray());
         // The decoded array must hold an Integer, a Long and a String in that order; a wrong type
         // or a shorter array throws and ends in the catch.
         Object[] data = (Object[]) enc.decode(encoded);
         this.type = ((Integer) data[0]).intValue();
         this.stamp = ((Long) data[1]).longValue();
         this.serial = (String) data[2];
         return true;
      } catch (Exception ex) {
         type = -1;
         stamp = 0;
         serial = null;
         return false;
      }
   }

   @Override
   public void set(String newValue) {
      // When decoding fails, both nodes keep their previous text, but both are still flushed and
      // listeners are still called with nulls.
      if (update(newValue)) {
         if (newValue != null) {
            plocal.put(name, newValue);
            pglobal.put(name, newValue);
         } else {
            plocal.remove(name);
            pglobal.remove(name);
         }
      }
      flush(plocal);
      flush(pglobal);
      fireValueChange(null, null); // always do it
   }

   @Override
   protected String load(String def) {
      return null;
   }

   @Override
   protected void save() {
   }

   public boolean isData() {
      return type == -1;
   }

   public boolean isMultiroom() {
      return type == 1;
   }

   public Type getType() {
      // Example codes: 0 gives PERSONAL, 1 gives MULTIROOM, 2 gives STARTER, and -1 or any other
      // code gives DEMO.
      switch (type) {
         case 0:
            return Type.PERSONAL;
         case 1:
            return Type.MULTIROOM;
         case 2:
            return Type.STARTER;
         default:
            return Type.DEMO;
      }
   }

   public String getSerial() {
      return serial;
   }

   public String getExpire() {
      if (stamp == 0) {
         return "invalid";
      }
      // The stamp is read as milliseconds since the epoch and formatted with the full month name
      // in the configured locale.
      SimpleDateFormat sdf = new SimpleDateFormat("dd MMMMM yyyy", localeConfig.get());
      return sdf.format(new Date(stamp));
   }
}
