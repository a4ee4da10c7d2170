/*
 * Front for the server's browse calls: lookups and counts pass straight to the BrowserPlugins
 * registry, while list adds a pass over each listing that loads and stores media info for new
 * files. The Server given to the constructor is used only for its media plugins. Because list is
 * synchronized, concurrent browses of different folders wait for each other.
 */
package com.seltetec.srv.browse;

import com.seltetec.srv.Server;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The content directory as the browser plugins make it: an object by its oid, and the children of
 * a container with what the media plugins read of them.
 */
public final class MediaBrowser {

	private final Logger log = LoggerFactory.getLogger(MediaBrowser.class);

	private final Server srv;
	/**
	 * The one shared registry, so every MediaBrowser sees the same plugins.
	 */
	private final BrowserPlugins plugins = BrowserPlugins.get();

	public MediaBrowser(final Server srv) {
		this.srv = srv;
	}

	public List<String> getPluginNames() {
		return plugins.getNames();
	}

	/**
	 * Null when no plugin knows the oid.
	 */
	public FileData getFileData(final Oid oid) throws Exception {
		return plugins.getFileData(oid);
	}

	public int getChildCount(final FileData fd) throws Exception {
		return plugins.getChildCount(fd);
	}

	/**
	 * All children of parent, in listing order. A file met for the first time is read by the media
	 * plugins and saved, so later browses and starts take it from the database; then each child
	 * passes the plugins' customize. The media info is read after the whole folder is listed,
	 * because a video's subtitle files (SubCache) may come after it. One listing at a time, as
	 * SubCache holds a single folder.
	 */
	public synchronized List<FileData> list(final BrowseRequest req, final FileData parent) throws Exception {
		final List<FileData> children = plugins.listData(req, parent);
		for (int i = 0; i < children.size(); i++) {
			final FileData fd = children.get(i);
			if (!fd.isInfoLoaded()) {
				// Directories skip getInfo; a file whose info cannot be read is only logged.
				if (!fd.isDirectory() && !srv.getPlugins().getInfo(fd)) log.debug("No media info for {}", fd.getPath());
				// Marked loaded even when getInfo failed, so once saved the file is not read again
				// on later browses.
				fd.setInfoLoaded(true);
				// Saved through the plugin that owns the oid; if none does, the flag lives only in
				// this object.
				plugins.saveFileData(fd);
			}
			// Replaced in place, so the list keeps the listing's order and size; customize gets
			// the child with its info already loaded.
			children.set(i, plugins.customize(parent, fd));
		}
		return children;
	}

}
