/*
 * Loads a renderer's UPnP device description on a background daemon thread. It stores the raw XML,
 * downloads the listed icons and copies the name, manufacturer, model and UDN onto the `Renderer`.
 * It then asks the ConnectionManager service for its protocol info over SOAP. Whether loading
 * succeeds or fails, it ends by posting `RENDERER_LOADED` while the server is active. Listeners
 * can therefore rely on one event per load.
 */
package com.seltetec.srv.renderer;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.srv.dlna.DlnaRecords;
import com.seltetec.srv.event.EventType;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.srv.upnp.Upnp;
import com.seltetec.srv.xml.Soap;
import com.seltetec.srv.xml.Xml;
import com.seltetec.util.Streams;
import com.seltetec.util.Strings;
import com.seltetec.util.URLS;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class RendererLoader extends Thread {

   private static final Logger log = LoggerFactory.getLogger(RendererLoader.class);

   private static final String NS = "urn:schemas-upnp-org:device-1-0";
   /**
    * The SOAPAction header value keeps its surrounding double quotes, as SOAP 1.1 requires.
    */
   private static final String ACTION = "\"urn:schemas-upnp-org:service:ConnectionManager:1#GetProtocolInfo\"";
   private static final QName QN_PROTOCOL_INFO = new QName(Upnp.UPNP_CONNECTION_MANAGER_1, "GetProtocolInfo", "u");

   private static final String ICON_TAG = "icon";
   private static final String SERVICE_TAG = "service";

   private final Server srv;
   private final Renderer renderer;

   RendererLoader(Server srv, Renderer renderer) {
      super("RenderLoader");
      setDaemon(true);
      this.srv = srv;
      this.renderer = renderer;
   }

   /**
    * The event in `finally` is posted even after an error, so a renderer whose description fails
    * still gets announced. An interrupt ends the load silently.
    */
   @Override
   public void run() {
      try {
         log.debug("Loading renderer: {}", renderer.getLocation());
         load();
         log.debug("Renderer loaded : {}", renderer.getLocation());
      } catch (InterruptedException ex) {

      } catch (Exception ex) {
         log.debug("Error renderer loading", ex);
      } finally {
         if (srv.isActive()) {
            srv.postEvent(new ServerEvent(EventType.RENDERER_LOADED, renderer));
         }
      }
   }

   /**
    * The model name is set after the other fields, and setting it rebuilds the device config,
    * which then backs `getFriendlyName`'s custom name.
    */
   private void load() throws Exception {
      URL locUrl = renderer.getLocationURL();
      
      if (locUrl == null) {
         throw new NullPointerException("Location URL is null for: "+renderer.getIp());
      }

      Document doc = Xml.build(locUrl, false);
      renderer.setDescription(Xml.toXML(doc));

      if (log.isDebugEnabled()) {
         log.debug("\n{}", renderer.getDescription());
      }

      // Icon URLs are fetched from the host and port of the description URL.
      parseIcons(doc, locUrl.getProtocol(), locUrl.getHost(), locUrl.getPort());

      renderer.setFriendlyName(Xml.getChildTagText(doc, "friendlyName"));

      renderer.setManufacturer(Xml.getChildTagText(doc, "manufacturer"));
      renderer.setManufacturerURL(Xml.getChildTagText(doc, "manufacturerURL"));
      renderer.setModelName(Xml.getChildTagText(doc, "modelName"));

      renderer.setUDN(Xml.getChildTagText(doc, "UDN"));

      // The ConnectionManager's Sink protocol info becomes the renderer's records; a renderer
      // that gives none keeps the basic records.
      NodeList services = doc.getElementsByTagName(SERVICE_TAG);
      for (int i = 0; i < services.getLength(); i++) {
         Element e = (Element) services.item(i);
         String type = Xml.getChildTagText(e, "serviceType");
         if (type != null && type.startsWith("urn:schemas-upnp-org:service:ConnectionManager:")) {
            URL control = new URL(locUrl, Xml.getChildTagText(e, "controlURL"));
            String sink = Xml.getChildTagText(getSoapProtocolInfo(control).getSOAPBody(), "Sink");
            if (!Strings.empty(sink)) {
               renderer.setNativeSink(sink);
               renderer.setDlnaSink(new DlnaRecords(sink));
            }
            break;
         }
      }
   }

   /**
    * The list is attached to the renderer before it is filled. The first failing icon stops the
    * loop, and the icons read so far are still sorted and kept.
    */
   private void parseIcons(Document doc, String proto, String host, int port) throws Exception {
      NodeList nodes = doc.getElementsByTagName(ICON_TAG);
      List<RendererIcon> icons = new ArrayList<RendererIcon>(nodes.getLength());
      renderer.setIcons(icons);
      try {
         for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
               if (ICON_TAG.equals(node.getNodeName())) {
                  Element e = (Element) node;
                  RendererIcon icon = new RendererIcon();
                  icon.setMime(Xml.getChildTagText(e, "mimetype"));
                  icon.setWidth(Xml.getChildTagInt(e, "width"));
                  icon.setHeight(Xml.getChildTagInt(e, "height"));
                  icon.setDepth(Xml.getChildTagInt(e, "depth"));
                  String url = Xml.getChildTagText(e, "url");
                  // A relative `url` such as "icons/a.png" becomes "/icons/a.png", so it resolves
                  // from the server root, not from the description's folder.
                  if (!url.startsWith("/")) {
                     url = "/" + url;
                  }
                  icon.setUrl(url);
                  icon.setData(Streams.getBytes(new URL(proto, host, port, url)));
                  icons.add(icon);
               }
            }
         }
      } catch (Exception ex) {
         log.debug("parseIcons: {}", ex.toString());
      }


      Collections.sort(icons);
      log.debug("Loaded {} icons for {}", icons.size(), renderer.getLocation());
   }

   /**
    * Sends an empty `GetProtocolInfo` request to the ConnectionManager control URL and returns the
    * reply. The connection is closed on every path, including errors. The call uses a timeout
    * value of 10 through `URLS.httpWithTimeout`.
    */
   private static SOAPMessage getSoapProtocolInfo(URL url) throws Exception {
      SOAPMessage msg = Soap.create();


      Soap.setHeaders(msg,
                      "EXT", "",
                      "SERVER", Cfg.USER_AGENT,
                      "SOAPACTION", ACTION
                      );

      msg.getSOAPBody().addChildElement(QN_PROTOCOL_INFO);

      log.debug(Soap.toXML(msg));

      SOAPConnection con = Soap.connection();
      try {
         return con.call(msg, URLS.httpWithTimeout(url, 10));
      } finally {
         Soap.close(con);
      }
   }
}
