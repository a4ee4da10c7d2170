/*
 * Models one playback device found on the network, keyed only by its IP address. It holds the
 * descriptive data a loader fills in from the device description, the DLNA records it accepts, and
 * per-model settings. `Renderers` creates and initializes it, and `RendererLoader` updates it with
 * parsed description data. The DLNA sink starts as the basic records and is replaced when the
 * device reports its own.
 */
package com.seltetec.srv.renderer;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.config.DeviceConfig;
import com.seltetec.srv.dlna.DlnaBasicRecords;
import com.seltetec.srv.dlna.DlnaRecords;
import com.seltetec.srv.dlna.DlnaRecordsProvider;
import com.seltetec.srv.service.RequestHeaders;
import com.seltetec.srv.upnp.Net;
import com.seltetec.util.Digester;
import com.seltetec.util.Strings;

import java.net.InetAddress;
import java.net.URL;
import java.util.List;

public final class Renderer implements DlnaRecordsProvider {

   /**
    * Decides the initialization, description loading and liveness checks used for this device.
    */
   private final RendererProvider provider;

   private final String ip;
   private final InetAddress address;
   /**
    * Creation time in milliseconds, fixed when the object is built.
    */
   private final long stamp;

   private String location;
   private URL locationURL;
   private String friendlyName;
   private String manufacturer;
   private String manufacturerURL;
   private String modelName;
   private String UDN;
   private String nativeSink;

   /**
    * `volatile` because `Renderers` reads it to decide, once, who initializes a new renderer.
    */
   private volatile boolean ready = false;

   /**
    * Read by request threads while a loader thread may replace it, hence `volatile`.
    */
   private volatile DlnaRecords dlnaSink;
   private String description;
   /**
    * Per-model settings store, rebuilt whenever the model name changes; it stays null until a
    * model name is set.
    */
   private DeviceConfig devcfg;
   private List<RendererIcon> icons;
   private String curTitle;
   private int curCount;

   public Renderer(String ip, String location, RendererProvider provider) {
      this.ip = ip;
      this.location = location;
      this.provider = provider;
      this.locationURL = Net.url(location);
      this.address = Net.addressByName(ip);
      this.dlnaSink = DlnaBasicRecords.get();
      this.stamp = System.currentTimeMillis();
   }

   public boolean isReady() {
      return ready;
   }

   void setReady() {
      this.ready = true;
   }

   public DlnaRecords getDlnaSink() {
      return dlnaSink;
   }

   public void setDlnaSink(DlnaRecords sink) {
      this.dlnaSink = sink;
   }

   @Override
   public DlnaRecords getDlnaRecords() {
      return dlnaSink;
   }

   public String getIp() {
      return ip;
   }

   public String getLocation() {
      return location;
   }
   
   /**
    * Gives a renderer without a description a usable identity. The UDN is a digest of the IP, and
    * the client name is used when present, otherwise the IP. The friendly name is cut to 60
    * characters with "...". Setting the model name also creates the device config.
    */
   public void initFromIp(RequestHeaders headers) {
      String name = headers.getClientName();
      setUDN(Digester.digest(ip));
      setFriendlyName(Strings.empty(name) ? ip : Strings.max(name, 60, "..."));
      setModelName(Strings.empty(name) ? ip : name);           
   }

   public void setLocation(String location) {
      this.location = location;
      this.locationURL = Net.url(location);
   }

   public URL getLocationURL() {
      return locationURL;
   }

   public InetAddress getAddress() {
      return address;
   }

   public long getStamp() {
      return stamp;
   }

   public List<RendererIcon> getIcons() {
      return icons;
   }

   public void setIcons(List<RendererIcon> icons) {
      this.icons = icons;
   }

   /**
    * A custom name from the device settings takes precedence over the reported friendly name.
    */
   public String getFriendlyName() {
      return getData() != null && getData().getCustomName() != null ? getData().getCustomName() : friendlyName;
   }

   public void setFriendlyName(String friendlyName) {
      this.friendlyName = friendlyName;
   }

   public String getManufacturer() {
      return manufacturer;
   }

   public String getManufacturer(boolean withIP) {
      if (withIP) {
         return !Strings.empty(manufacturer) ? manufacturer + " (" + ip + ")" : ip;
      }
      return manufacturer;
   }

   public void setManufacturer(String manufacturer) {
      this.manufacturer = manufacturer;
   }

   public String getManufacturerURL() {
      return manufacturerURL;
   }

   public void setManufacturerURL(String manufacturerURL) {
      this.manufacturerURL = manufacturerURL;
   }

   public String getModelName() {
      return modelName;
   }

   /**
    * Model names that produce the same digest share device settings, because the config key is
    * that digest.
    */
   public void setModelName(String modelName) {
      this.modelName = modelName;
      this.devcfg = Cfg.newDeviceConfig(Digester.digest(modelName));
   }

   public DeviceData getData() {
      return devcfg != null ? devcfg.get() : null;
   }

   /**
    * Requires that a model name was set first, since only that creates `devcfg`.
    */
   public void setData(DeviceData data) {
      if (devcfg == null) {
         throw new NullPointerException("DeviceConfig is null");
      }
      devcfg.set(data);
   }

   public String getUDN() {
      return UDN;
   }

   public void setUDN(String UDN) {
      this.UDN = UDN;
   }

   public RendererProvider getProvider() {
      return provider;
   }

   public String getNativeSink() {
      return nativeSink;
   }

   public void setNativeSink(String nativeSink) {
      this.nativeSink = nativeSink;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * Picks an icon of the given MIME type by comparing width plus height. An exact sum match
    * returns at once. Otherwise the last smaller matching icon in list order wins. Requesting
    * 48x48 (sum 96) from 32x32 and 120x120 PNGs returns the 32x32 one. `mime` must be non-null.
    */
   public RendererIcon findIcon(String mime, int width, int height) {
      if (icons == null || icons.size() == 0) {
         return null;
      }
      int index = -1;
      int sum = width + height;
      for (int i = 0; i < icons.size(); i++) {
         RendererIcon icon = icons.get(i);
         if (mime.equals(icon.getMime())) {
            int isum = icon.getWidth() + icon.getHeight();
            if (isum < sum) {
               index = i;
            } else if (sum == isum) {
               return icon;
            }
         }
      }

      return index > -1 ? icons.get(index) : null;
   }

   public String getCurTitle() {
      return curTitle;
   }

   public void setCurTitle(String curTitle) {
      this.curTitle = curTitle;
   }

   public int getCurCount() {
      return curCount;
   }

   public void setCurCount(int curCount) {
      this.curCount = curCount;
   }

   public void incCurCount() {
      ++curCount;
   }

   public void decCurCount() {
      --curCount;
   }

   public boolean isCurTitle(String title) {
      return curTitle != null && title != null && curTitle.equals(title);
   }

   /**
    * Identity is the IP alone, so two renderers at one address compare equal whatever their other
    * data.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      Renderer renderer = (Renderer) o;

      if (!ip.equals(renderer.ip)) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      return ip.hashCode();
   }
}
