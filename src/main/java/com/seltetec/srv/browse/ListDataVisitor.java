/*
 * Callback that BrowserPlugins.listData gives every plugin to gather children into one list.
 */
package com.seltetec.srv.browse;

import com.seltetec.srv.file.FileData;

/**
 * Receives the children a browser plugin lists, one at a time and in the plugin's order.
 */
public interface ListDataVisitor {

	void add(FileData fd) throws Exception;

}
