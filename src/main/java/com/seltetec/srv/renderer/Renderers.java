/*
 * Keeps the set of known renderers, indexed by IP, and manages their lifecycle. `get` creates a
 * renderer on first contact, initializes it exactly once, and either starts a `RendererLoader` or
 * posts `RENDERER_LOADED` directly. A background watcher checks every renderer every 10 seconds
 * and removes unreachable ones through `remove`, which posts `RENDERER_REMOVED`. All map access
 * goes through the map's own monitor.
 */
package com.seltetec.srv.renderer;

import com.seltetec.srv.Server;
import com.seltetec.srv.event.EventType;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.srv.service.RequestHeaders;
import com.seltetec.srv.upnp.Net;
import com.seltetec.util.Threads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Renderers {

   private final Map<String, Renderer> rmap = new HashMap<String, Renderer>();
   private final Logger log = LoggerFactory.getLogger(Renderers.class);
   private final Server srv;

   public Renderers(Server srv) {
      this.srv = srv;
      // The watcher starts with the registry and runs until its thread stops.
      new RenderersWatchThread().start();
   }

   public List<Renderer> getRenderers() {
      synchronized (rmap) {
         return new ArrayList<Renderer>(rmap.values());
      }
   }

   public int getSize() {
      synchronized (rmap) {
         return rmap.size();
      }
   }

   public Renderer get(String ip) {
      synchronized (rmap) {
         return rmap.get(ip);
      }
   }

   /**
    * Returns true for any known IP, even when the provider has no description support and nothing
    * is reloaded.
    */
   public boolean reload(String ip) {
      Renderer r = get(ip);
      if (r == null) {
         return false;
      }
      if (r.getProvider().capDescription() && r.getLocation() != null) {
         new RendererLoader(srv, r).start();
      }
      return true;
   }

   /**
    * Creates or finds the renderer for `ip`. Only the caller that flips the ready flag under the
    * lock runs the initialization, and it does so outside the lock, so slow provider setup does
    * not block other lookups. Each new renderer leads to one `RENDERER_LOADED` event, posted here
    * or by the loader. Later callers may receive the renderer before its initialization finishes.
    */
   public Renderer get(String ip, String location, RequestHeaders headers) {
      Renderer r = null;
      final boolean init;
      synchronized (rmap) {
         r = rmap.get(ip);
         if (r == null) {
            RendererProvider provider = RendererFactory.get(headers);
            if (log.isDebugEnabled()) {
               log.debug("Creating new renderer: {} with {} provider, headers: {}", ip, provider.getName(), headers);
            }
            r = new Renderer(ip, location, provider);
            rmap.put(ip, r);
         }
         // Tested and set under the lock, so only one caller initializes a new renderer.
         init = !r.isReady();
         if (init) {
            r.setReady();
         }
      }

      if (init) {
         r.initFromIp(headers);
         r.getProvider().initRenderer(r, headers);
         if (r.getProvider().capDescription()) {
            if (location != null) {
               r.setLocation(location);
               new RendererLoader(srv, r).start();
            } else {
               srv.postEvent(new ServerEvent(EventType.RENDERER_LOADED, r));
            }
         } else {
            srv.postEvent(new ServerEvent(EventType.RENDERER_LOADED, r));
         }
      }

      return r;
   }

   public void clear() {
      synchronized (rmap) {
         rmap.clear();
      }
   }

   /**
    * The event is posted only when a renderer was actually present, so repeated removals do not
    * notify twice.
    */
   public void remove(String ip) {
      Renderer r = null;
      synchronized (rmap) {
         r = rmap.remove(ip);
      }
      if (r != null) {
         log.debug("Removing renderer: {}", ip);
         srv.postEvent(new ServerEvent(EventType.RENDERER_REMOVED, r));
      }
   }

   private class RenderersWatchThread extends Thread {

      private static final int INTERVAL = 10 * 1000;
      private static final int MINUTE = 60 * 1000;
      private final Logger log = LoggerFactory.getLogger(RenderersWatchThread.class);

      private RenderersWatchThread() {
         super("RenderersWatchThread");
         setDaemon(true);
         setPriority(NORM_PRIORITY - 1);
      }

      @Override
      public void run() {
         while (Threads.sleep(INTERVAL)) {
            // The renderers are copied under the lock so that pings and URL checks, up to 1500 per
            // renderer, run without holding it.
            Renderer[] renderers = null;
            synchronized (rmap) {
               int size = rmap.size();
               if (size > 0) {
                  renderers = rmap.values().toArray(new Renderer[size]);
               }
            }

            if (renderers == null) {
               continue;
            }

            for (Renderer r : renderers) {
               boolean valid = true;
               // Any watch method other than `PING` or `LOCATION` leaves the renderer valid, so it
               // is never removed by this thread.
               switch (r.getProvider().getWatchMethod()) {
                  case PING:
                     valid = Net.ping(r.getAddress(), 1500);
                     break;
                  case LOCATION:
                     valid = Net.readable(r.getLocationURL(), 1500);
                     break;
                  default:
                     break;
               }

               if (isInterrupted()) {
                  return;
               }

               // Removing through `Renderers.this.remove` also posts `RENDERER_REMOVED`, and a
               // device that reappears later is created anew by `get`.
               if (!valid) {
                  log.debug("Stale renderer detected {}", r.getIp());
                  Renderers.this.remove(r.getIp());
               }
            }
         }
      }


   }
}
