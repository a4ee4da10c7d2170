/*
 * Carries one server event to listeners: a type plus an optional source and data, whose meaning
 * the type sets; all three are fixed at construction.
 */
package com.seltetec.srv.event;

/**
 * An event that the server posts to its listeners. Source and data are optional; what they hold
 * depends on the type.
 */
public class ServerEvent {

	public final EventType type;
	private final Object source;
	private final Object data;

	public ServerEvent(EventType type) {
		this(type, null, null);
	}

	public ServerEvent(EventType type, Object source) {
		this(type, source, null);
	}

	public ServerEvent(EventType type, Object source, Object data) {
		this.type = type;
		this.source = source;
		this.data = data;
	}

	public Object getSource() {
		return source;
	}

	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		// A missing source or data prints as null.
		return "ServerEvent[" + type + ", " + source + ", " + data + "]";
	}
}
