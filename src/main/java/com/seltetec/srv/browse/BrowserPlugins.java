/*
 * One registry, built when the class loads, holding every BrowserPluginBase that ServiceLoader
 * finds, sorted by Priority. Each method puts the question to the plugins in that order but
 * combines the answers its own way: the first non-null answer, the first plugin that accepts, the
 * sum, the concatenation, or a chain. The list is filled only in the constructor and only read
 * afterwards.
 */
package com.seltetec.srv.browse;

import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The browser plugins that ServiceLoader finds (META-INF/services), highest priority first: each
 * question goes to them in that order.
 */
public final class BrowserPlugins {

	private static final Logger log = LoggerFactory.getLogger(BrowserPlugins.class);

	/**
	 * Built eagerly, so ServiceLoader runs once, the first time the class is used; a plugin made
	 * available later is not seen.
	 */
	private static final BrowserPlugins INSTANCE = new BrowserPlugins();

	private final List<BrowserPluginBase> plugins = new ArrayList<BrowserPluginBase>();

	private BrowserPlugins() {
		// A provider that cannot be loaded throws ServiceConfigurationError here, out of the
		// class's static initialization.
		for (final BrowserPluginBase bp : ServiceLoader.load(BrowserPluginBase.class)) {
			plugins.add(bp);
		}
		// Stable sort: plugins of one priority keep their registration order.
		Collections.sort(plugins, new Comparator<BrowserPluginBase>() {
			@Override
			public int compare(final BrowserPluginBase p1, final BrowserPluginBase p2) {
				// Ascending by Priority.compareTo, so whatever Priority orders first is asked
				// first.
				return p1.getPriority().compareTo(p2.getPriority());
			}
		});
	}

	public static BrowserPlugins get() {
		return INSTANCE;
	}

	public List<String> getNames() {
		final List<String> names = new ArrayList<String>(plugins.size());
		// Names come in asking order.
		for (final BrowserPluginBase bp : plugins) names.add(bp.getName());
		return names;
	}

	/**
	 * The first plugin that knows the oid answers; null when none does.
	 */
	public FileData getFileData(final Oid oid) throws Exception {
		for (final BrowserPluginBase bp : plugins) {
			final FileData fd = bp.getFileData(oid);
			// The first answer stops the search; later plugins are not asked.
			if (fd != null) return fd;
		}
		return null;
	}

	/**
	 * The first plugin that owns the data's oid saves it.
	 */
	public void saveFileData(final FileData fd) throws Exception {
		for (final BrowserPluginBase bp : plugins) {
			// Once one plugin returns true no later plugin is asked; if none does, fd is only
			// logged at debug level and stays unsaved.
			if (bp.saveData(fd)) return;
		}
		log.debug("No browser plugin saved {}", fd.getOid());
	}

	/**
	 * A plugin counts only the children it lists, so the counts add up.
	 */
	public int getChildCount(final FileData fd) throws Exception {
		int count = 0;
		// With no plugins the count is 0.
		for (final BrowserPluginBase bp : plugins) count += bp.getChildCount(fd);
		return count;
	}

	/**
	 * The children every plugin lists for parent, in plugin order.
	 */
	public List<FileData> listData(final BrowseRequest req, final FileData parent) throws Exception {
		final List<FileData> list = new ArrayList<FileData>();
		// One list gathers children across all plugins, so they come grouped by plugin: all of the
		// first plugin's, then the next one's.
		final ListDataVisitor visitor = new ListDataVisitor() {
			@Override
			public void add(final FileData fd) {
				list.add(fd);
			}
		};
		// An exception from any plugin ends the listing and is passed on; no partial list is
		// returned.
		for (final BrowserPluginBase bp : plugins) bp.listData(req, parent, visitor);
		return list;
	}

	/**
	 * A listed child passes every plugin's customize, each getting what the one before gave.
	 */
	public FileData customize(final FileData parent, FileData fd) {
		// With plugins A then B the result is B.customize(parent, A.customize(parent, fd)); a null
		// from one plugin is handed to the next.
		for (final BrowserPluginBase bp : plugins) fd = bp.customize(parent, fd);
		return fd;
	}

}
