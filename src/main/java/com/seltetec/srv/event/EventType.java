package com.seltetec.srv.event;

/**
 * What a ServerEvent reports.
 */
public enum EventType {
	/** The server started. */
	SERVER_START,
	/** The server stopped. */
	SERVER_STOP,
	/** The server failed to start; the source is the Throwable. */
	SERVER_ERROR,
	/** A setting that needs a restart changed; the source is its Integer restart bits. */
	SERVER_RESTART_INCREMENT,
	/** A setting that needed a restart went back; the source is its Integer restart bits. */
	SERVER_RESTART_DECREMENT,
	/** A renderer was loaded (or failed to load); the source is the Renderer. */
	RENDERER_LOADED,
	/** A renderer went away; the source is the Renderer. */
	RENDERER_REMOVED,
	/** Serving a file began; the source is the Renderer, the data the FileData. */
	SERVE_START,
	/** Serving a file ended; the source is the Renderer, the data the FileData. */
	SERVE_FINISH
}
