/*
 * Picks a renderer provider for each request from a list that ServiceLoader fills once, when the
 * class initialises; after that the list is only read. get asks the providers in load order and
 * falls back to the generic provider, so it never returns null.
 */
package com.seltetec.srv.renderer;

import com.seltetec.srv.service.RequestHeaders;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Chooses the RendererProvider for a request. The providers ServiceLoader finds are asked in
 * their order; the generic provider takes what none of them accepts.
 */
public final class RendererFactory {

   /**
    * Filled only in the static block; the generic provider is kept apart from this list so it is
    * always asked last.
    */
   private static final List<RendererProvider> PROVIDERS = new ArrayList<RendererProvider>();
   private static final RendererProvider GENERIC = new GenericRendererProvider();

   static {
      for (RendererProvider provider : ServiceLoader.load(RendererProvider.class)) {
         PROVIDERS.add(provider);
      }
   }

   private RendererFactory() {
   }

   public static RendererProvider get(RequestHeaders headers) {
      for (RendererProvider provider : PROVIDERS) {
         if (provider.accept(headers)) {
            return provider;
         }
      }
      return GENERIC;
   }

   /**
    * The found providers' names, then the generic one's.
    */
   public static List<String> getProviderNames() {
      // Sized for the loaded providers plus the generic one.
      List<String> names = new ArrayList<String>(PROVIDERS.size() + 1);
      for (RendererProvider provider : PROVIDERS) {
         names.add(provider.getName());
      }
      names.add(GENERIC.getName());
      return names;
   }
}
