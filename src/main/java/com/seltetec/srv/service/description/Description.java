/*
 * Writes the server's UPnP device description as XML with StAX. Callers adjust the Device (UDN,
 * friendly name, presentation URL) and then call toXML. toXML writes a root with the device
 * namespace as default plus a dlna prefix, spec version 1.0, the device fields, an icon list from
 * IconFactory and a service entry for each SERVICES row. Fields left null are omitted, and stream
 * errors come out as IOException.
 */
package com.seltetec.srv.service.description;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.upnp.Upnp;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * UPnP device description of the MediaServer:1 device: its names, UDN, icons and the three
 * services, whose SCPD, control and event URLs UpnpServlet answers under /upnp/.
 */
public class Description {

    private static final String NS_DEVICE = "urn:schemas-upnp-org:device-1-0";
    private static final String NS_DLNA = "urn:schemas-dlna-org:device-1-0";

    /**
     * serviceType, serviceId and the path part shared by the service's URLs:
     * /upnp/cds/scpd.xml, /upnp/cds/control and /upnp/cds/event for ContentDirectory, likewise cms
     * for ConnectionManager and mrr for X_MS_MediaReceiverRegistrar.
     */
    private static final String[][] SERVICES = {
            {Upnp.UPNP_CONTENT_DIRECTORY_1, "urn:upnp-org:serviceId:ContentDirectory", "/upnp/cds"},
            {Upnp.UPNP_CONNECTION_MANAGER_1, "urn:upnp-org:serviceId:ConnectionManager", "/upnp/cms"},
            {Upnp.UPNP_MS_RECEIVER_REGISTRATOR_1, "urn:microsoft.com:serviceId:X_MS_MediaReceiverRegistrar", "/upnp/mrr"},
    };

    /**
     * Each Description has one Device, and getDevice hands out that same object, so changes made
     * through it show in the next toXML.
     */
    private final Device device = new Device();

    public Device getDevice() {
        return device;
    }

    public void toXML(Writer out) throws IOException {
        try {
            // A new factory is made on each call; the writer works directly on the caller's
            // Writer, which is flushed at the end but not closed.
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            // The prolog declares UTF-8; making the Writer's real encoding match is left to the
            // caller.
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("root");
            w.writeDefaultNamespace(NS_DEVICE);
            w.writeNamespace("dlna", NS_DLNA);
            w.writeStartElement("specVersion");
            text(w, "major", "1");
            text(w, "minor", "0");
            w.writeEndElement();

            w.writeStartElement("device");
            text(w, "deviceType", Upnp.UPNP_MEDIA_SERVER_1);
            text(w, "friendlyName", device.friendlyName);
            text(w, "manufacturer", device.manufacturer);
            text(w, "modelDescription", device.modelDescription);
            text(w, "modelName", device.modelName);
            text(w, "modelNumber", device.modelNumber);
            text(w, "UDN", device.UDN);
            // The DLNA document version is written directly rather than through text, so it is
            // never left out.
            w.writeStartElement("dlna", "X_DLNADOC", NS_DLNA);
            w.writeCharacters("DMS-1.50");
            w.writeEndElement();
            // Left out until a presentation URL has been set.
            text(w, "presentationURL", device.presentationURL);

            w.writeStartElement("iconList");
            // Every icon IconFactory lists is written, and its width, height and depth are ints,
            // so those three elements are always present.
            for (Icon icon : IconFactory.getIcons()) {
                w.writeStartElement("icon");
                text(w, "mimetype", icon.mime);
                text(w, "width", Integer.toString(icon.width));
                text(w, "height", Integer.toString(icon.height));
                text(w, "depth", Integer.toString(icon.depth));
                text(w, "url", icon.url);
                w.writeEndElement();
            }
            w.writeEndElement();

            w.writeStartElement("serviceList");
            for (String[] s : SERVICES) {
                w.writeStartElement("service");
                text(w, "serviceType", s[0]);
                text(w, "serviceId", s[1]);
                // The URLs are relative paths, which control points resolve against the location
                // the description was fetched from.
                text(w, "SCPDURL", s[2] + "/scpd.xml");
                text(w, "controlURL", s[2] + "/control");
                text(w, "eventSubURL", s[2] + "/event");
                w.writeEndElement();
            }
            w.writeEndElement();

            // Closes device, then root, before the document ends.
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndDocument();
            w.flush();
        } catch (XMLStreamException e) {
            // StAX failures are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
    }

    /**
     * An element with no value is left out.
     */
    private static void text(XMLStreamWriter w, String name, String value) throws XMLStreamException {
        if (value == null) {
            return;
        }
        w.writeStartElement(name);
        w.writeCharacters(value);
        w.writeEndElement();
    }

    /**
     * The device element. Names default to the product's own; the UDN, friendly name and
     * presentation URL are set per request.
     */
    public static class Device {
        /**
         * The defaults come from Cfg's message bundle and version string at the moment the Device
         * is created.
         */
        private String friendlyName = Cfg.msg.fullName();
        private String manufacturer = Cfg.msg.shortName();
        private String modelDescription = Cfg.msg.fullName();
        private String modelName = Cfg.msg.fullName();
        private String modelNumber = Cfg.VERSION_STRING;
        /**
         * The UDN stays null until setUDN is called, and until then the UDN element is left out.
         */
        private String UDN;
        private String presentationURL;

        public void setUDN(String UDN) {
            this.UDN = UDN;
        }

        public void setFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
        }

        public void setPresentationURL(String presentationURL) {
            this.presentationURL = presentationURL;
        }
    }
}
