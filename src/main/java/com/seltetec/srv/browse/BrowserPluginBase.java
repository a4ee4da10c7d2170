/*
 * Contract for one browser plugin. BrowserPlugins puts every question to each plugin in priority
 * order, so the abstract methods must stay silent for oids the plugin does not own, or the
 * combined answers go wrong: a nonzero count is added to the total, and a listed child joins the
 * shared listing. The protected helpers give subclasses the server's database, the registry and
 * thumbnails read from resources beside the subclass.
 */
package com.seltetec.srv.browse;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.srv.db.Db;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.i18n.SrvMsg;
import com.seltetec.util.Priority;
import com.seltetec.util.Streams;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the browser plugins that BrowserPlugins finds through ServiceLoader. A plugin answers
 * for the oids it owns and gives null, false or 0 for the others.
 */
public abstract class BrowserPluginBase {

	private static final Logger log = LoggerFactory.getLogger(BrowserPluginBase.class);

	/**
	 * Taken from Cfg.msg when the plugin object is made.
	 */
	protected final SrvMsg msg = Cfg.msg;

	public abstract String getName();

	/**
	 * BrowserPlugins asks the plugins by this, the highest first.
	 */
	public abstract Priority getPriority();

	/**
	 * Null when the plugin does not own the oid, so the next plugin is asked.
	 */
	public abstract FileData getFileData(Oid oid) throws Exception;

	/**
	 * True when the plugin owns the data's oid (and has kept it).
	 */
	public abstract boolean saveData(FileData fd) throws Exception;

	/**
	 * Added to the other plugins' counts, so it has to match how many children listData adds for
	 * the same parent.
	 */
	public abstract int getChildCount(FileData fd) throws Exception;

	/**
	 * Adds children through visitor.add; several plugins may add to one parent's listing.
	 */
	public abstract void listData(BrowseRequest req, FileData parent, ListDataVisitor visitor) throws Exception;

	/**
	 * Gives fd, or what stands for it in parent's listing.
	 */
	public abstract FileData customize(FileData parent, FileData fd);

	/**
	 * The database of the running server.
	 */
	protected Db db() {
		return Server.get().db();
	}

	protected BrowserPlugins plugins() {
		return BrowserPlugins.get();
	}

	/**
	 * A picture shipped beside the plugin's class: path is relative to its package. Null when it
	 * cannot be read.
	 */
	protected byte[] getThumb(final String path) {
		// getClass() is the subclass, so a relative path resolves in the subclass's package, not
		// this one's; a leading slash makes it absolute.
		final URL url = getClass().getResource(path);
		if (url == null) {
			log.warn("Thumbnail not found: {}", path);
			return null;
		}
		try {
			return Streams.getBytes(url);
		} catch (Exception e) {
			// Read failures are logged and turned into null, so a bad picture never stops a
			// listing.
			log.warn("Thumbnail not read: {}: {}", path, e.toString());
			return null;
		}
	}

	/**
	 * Gives fd a ready thumbnail; nothing when there is no picture.
	 */
	protected void addThumb(final FileData fd, final byte[] data, final Res res) {
		// Null data leaves fd untouched, so getThumb's result can be passed straight in.
		if (data == null) return;
		fd.setThumbData(data);
		fd.setThumbRes(res);
		fd.setMakeThumb(true);
	}

}
