/*
 * One callback that receives every event the server posts.
 */
package com.seltetec.srv.event;

/**
 * Told of every event the server posts, on the posting thread.
 */
public interface ServerEventListener {

	void onServerEvent(ServerEvent event);
}
