/*
 * Base of the chain pieces: a subclass passes its module name to the constructor, its setters
 * store options with add, and toString joins name and options into the chain text that callers
 * build from it.
 */
package com.seltetec.vlc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One module of a VLC chain with its options, rendered as name{key=value,flag,...}. Options keep
 * the order they were first set in; a null value renders the bare key (a flag such as
 * "deinterlace" or "no-padd").
 */
abstract class VlcModule {
	private final String name;
	private final Map<String, Object> options = new LinkedHashMap<String, Object>();

	VlcModule(String name) {
		this.name = name;
	}

	public void add(String key, Object value) {
		options.put(key, value);
	}

	public Object get(String key) {
		return options.get(key);
	}

	public int size() {
		return options.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		// first suppresses the comma before the first option; with no options the loop never runs,
		// so a module named canvas renders as canvas{}.
		boolean first = true;
		for(Map.Entry<String, Object> e : options.entrySet()) {
			if(!first)
				sb.append(',');
			first = false;
			sb.append(e.getKey());
			// values render when the chain is built, so a nested module shows its latest options
			if(e.getValue()!=null)
				sb.append('=').append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
