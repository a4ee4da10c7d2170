/*
 * Catch-all RendererProvider whose hooks leave both the renderer and the outgoing server
 * description as they are.
 */
package com.seltetec.srv.renderer;

import com.seltetec.srv.i18n.SrvMsg;
import com.seltetec.srv.service.RequestHeaders;
import com.seltetec.srv.service.description.Description;

/**
 * Takes every renderer no other provider accepts: the description is loaded when there is a
 * location, the server's description is sent as it is, and the renderer is watched by ping.
 */
class GenericRendererProvider implements RendererProvider {

   @Override
   public String getName() {
      return "Generic";
   }

   @Override
   public boolean accept(RequestHeaders headers) {
      // Because it accepts every request, RendererFactory keeps it out of its provider list and
      // uses it only after every loaded provider has declined.
      return true;
   }

   @Override
   public boolean capDescription() {
      return true;
   }

   @Override
   public void initRenderer(Renderer renderer, RequestHeaders headers) {
   }

   @Override
   public void initDescription(Description description, SrvMsg msg) {
   }

   @Override
   public WatchMethod getWatchMethod() {
      return WatchMethod.PING;
   }
}
