/*
 * Each renderer kind implements this contract. accept picks the provider, and its other methods
 * decide whether the renderer's description is loaded, how a new renderer is set up, how the
 * server's description is changed for it and how it is watched.
 */
package com.seltetec.srv.renderer;

import com.seltetec.srv.i18n.SrvMsg;
import com.seltetec.srv.service.RequestHeaders;
import com.seltetec.srv.service.description.Description;

/**
 * Support for a kind of renderer. Providers are found through ServiceLoader (a public no-argument
 * constructor is needed); RendererFactory gives a request to the first that accepts its headers.
 */
public interface RendererProvider {

   /**
    * How the watch thread checks that a renderer is still there: PING its address, or read its
    * LOCATION (description) URL.
    */
   enum WatchMethod {
      PING, LOCATION
   }

   /**
    * The name that RendererFactory.getProviderNames lists.
    */
   String getName();

   /**
    * True when the headers come from a renderer of this kind.
    */
   boolean accept(RequestHeaders headers);

   /**
    * True when the renderer's description is to be loaded from its location.
    */
   boolean capDescription();

   /**
    * Runs once for a new renderer, after its IP-based defaults are set.
    */
   void initRenderer(Renderer renderer, RequestHeaders headers);

   /**
    * Adjusts the server's description before it is sent to a renderer of this kind.
    */
   void initDescription(Description description, SrvMsg msg);

   /**
    * The watch thread uses the returned WatchMethod for every renderer this provider handles.
    */
   WatchMethod getWatchMethod();
}
