/*
 * Builds a browse tree from the configured photo, music and video root folders. A fixed root
 * container holds up to three virtual top folders. Each top folder lists the entries of its
 * configured roots, and every item below them is a real file or directory whose id is a digest of
 * its path. getFileData, saveData, getChildCount and listData all switch on the Oid type, so the
 * ROOT, PHOTO, MUSIC, VIDEO and UUID cases route every call. UUID items are read from and written
 * to db(), while the four virtual folders live in fields. Each listing clears SubCache and then
 * offers it the listed files in order.
 */
package com.seltetec.srv.browse.fs;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.browse.BrowseRequest;
import com.seltetec.srv.browse.BrowserPluginBase;
import com.seltetec.srv.browse.ListDataVisitor;
import com.seltetec.srv.config.RootFolders;
import com.seltetec.srv.didl.UpnpClass;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Format;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.file.SubCache;
import com.seltetec.srv.file.VirtualFolder;
import com.seltetec.util.Digester;
import com.seltetec.util.Priority;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public final class FileSystemPlugin extends BrowserPluginBase {
	
	private static final String NAME = "File System";
	
	private static final String PHOTO_ICON = "top/photo.jpg";
	private static final String MUSIC_ICON = "top/music.jpg";
	private static final String VIDEO_ICON = "top/video.jpg";
	/**
	 * Size passed with each of the three top-folder icon thumbnails.
	 */
	private static final Res ICON_RES = new Res(105, 105);

	/**
	 * The tree's root, parented by ROOT_PARENT; the constructor sets its title from the message
	 * set.
	 */
	private final VirtualFolder froot = new VirtualFolder(Oid.ROOT, Oid.ROOT_PARENT, UpnpClass.STORAGE_SYSTEM_CONTAINER);

	private final VirtualFolder photo;
	private final VirtualFolder music;
	private final VirtualFolder video;

	/**
	 * Each top folder is parented by ROOT, so it appears as a child of froot when listRoot returns
	 * it.
	 */
	public FileSystemPlugin() {
		froot.setTitle(msg.fullName());
		
		photo = new VirtualFolder(Oid.PHOTO, Oid.ROOT, Format.IMAGE_DIR);
		photo.setTitle(msg.photoRoot());
		music = new VirtualFolder(Oid.MUSIC, Oid.ROOT, Format.AUDIO_DIR);
		music.setTitle(msg.musicRoot());
		video = new VirtualFolder(Oid.VIDEO, Oid.ROOT, Format.VIDEO_DIR);
		video.setTitle(msg.videoRoot());
		
		addThumb(photo, getThumb(PHOTO_ICON), ICON_RES);
		addThumb(music, getThumb(MUSIC_ICON), ICON_RES);
		addThumb(video, getThumb(VIDEO_ICON), ICON_RES);
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	public Priority getPriority() {
		return Priority.LOWEST;
	}
	
 	@Override
	public FileData getFileData(final Oid oid) throws Exception {
		switch(oid.getType()) {
			case UUID:
				return db().getData(oid.id);
			case ROOT:
				return froot;
			case PHOTO:
				return photo;
			case MUSIC:
				return music;
			case VIDEO:
				return video;
			default:
				return null;
		}
	}

 	@Override
	public boolean saveData(final FileData fd) throws Exception {
		switch(fd.getOid().getType()) {
			case UUID:
				db().saveData(fd.getOid().id, fd);
				return true;
			case ROOT:
			case PHOTO:
			case MUSIC:
			case VIDEO:
				return true;
			default:
				return false;
		}
	}

	@Override
	public int getChildCount(final FileData fd) throws Exception {
		final Oid oid = fd.getOid();
		switch(oid.getType()) {
			case UUID:
				return countChilds(fd.getFile());
			case ROOT:
				return getRootList().size();
			case PHOTO:
			case MUSIC:
			case VIDEO:
				return getTopFiles(oid).size();
			default:
				return 0;
		}
	}
	
	/**
	 * Starts from the full name count and subtracts names starting with '.' and hidden files.
	 * Directories and files of any name count alike, e.g. [".git", "a.mp3", "b"] with nothing
	 * hidden gives 3 - 1 = 2.
	 */
	private int countChilds(final File parent) {
		if(parent == null || !parent.isDirectory()) return 0;
		
		final String[] names = parent.list();
		
		if(names == null || names.length == 0) return 0;
		
		int total = names.length;
		
		for(final String name : names) {
			if(name.charAt(0) == '.') {
				total--;
			} else {
				final File f = new File(parent, name);
				if(f.isHidden()) total--;
			}
		}
		
		return total;
	}
	
	/**
	 * Throws for any other type, so getTopFiles must only be reached with PHOTO, MUSIC or VIDEO,
	 * as getChildCount and listData ensure.
	 */
	private RootFolders getRootFolders(final Oid oid) {
		switch(oid.getType()) {
			case PHOTO:
				return Cfg.PHOTO;
			case MUSIC:
				return Cfg.MUSIC;
			case VIDEO: 
				return Cfg.VIDEO;
			default:
				throw new IllegalArgumentException("Invalid top folder Oid: " + oid);
		}
	}
	
	/**
	 * A hidden or empty root set gives no entries. Flat mode, or a single root, merges the
	 * children of every root directory, keeping non-hidden directories and files whose name
	 * contains a dot, with no alias. Otherwise each root is one entry titled by the alias at the
	 * same index, so files and aliases must line up for all size positions.
	 */
	private List<TopFileData> getTopFiles(final Oid oid) {
		final RootFolders rf = getRootFolders(oid);
		final int size = rf.size();
		
		if(rf.isHide() || size == 0) return Collections.emptyList();
		
		if(rf.isFlat() || size == 1) {
			final List<TopFileData> tlist = new ArrayList<TopFileData>();
			for(final File top : rf.files.get())
				if(top.isDirectory()) {
					final File[] files = top.listFiles();
					if(files != null && files.length != 0)
						for(final File file : files)
							if(!file.isHidden() && (file.isDirectory() || file.getName().lastIndexOf('.') > -1)) 
								tlist.add(new TopFileData(file, null));
				}
				
			return tlist;
		} else {
			final List<TopFileData> tlist = new ArrayList<TopFileData>(size);
			for(int i = 0; i < size; i++)
				tlist.add(new TopFileData(rf.files.get(i), rf.aliases.get(i)));
			return tlist;
		}
	}
	
	/**
	 * Fixed order: video, music, then photo, each only if its config is not hidden.
	 */
	private List<FileData> getRootList() {
		final List<FileData> list = new ArrayList<FileData>(3);
		
		if(!Cfg.VIDEO.isHide()) list.add(video);
		if(!Cfg.MUSIC.isHide()) list.add(music);
		if(!Cfg.PHOTO.isHide()) list.add(photo);
		
		return list;
	}	
	
	@Override
	public void listData(final BrowseRequest req, final  FileData parent, final ListDataVisitor visitor) throws Exception {
		final Oid oid = parent.getOid();
		switch(oid.getType()) {
			case UUID:
				listFileData(req, parent, visitor, FileComparators.Name);
				break;
			case ROOT:
				listRoot(req, parent, visitor);
				break;
			case PHOTO:
			case MUSIC:
			case VIDEO:
				listTopData(req, parent, visitor, FileComparators.NameForTopFileData);
				break;
		}
	}
	
	@Override
	public FileData customize(final FileData parent, final FileData fd) {
		return fd;
	}
	
	private void listRoot(final BrowseRequest req, final FileData parent, final ListDataVisitor visitor) throws Exception {
		for(final FileData fd : getRootList()) visitor.add(fd);
	}
	
	/**
	 * The digest of the path gives the same file the same id on every browse, so a stored record
	 * is reused. Otherwise a new item is created under the top folder. An alias replaces the title
	 * even on a stored record.
	 */
	private void listTopData(final BrowseRequest req, final FileData parent, final ListDataVisitor visitor, final Comparator<TopFileData> cmp) throws Exception {
		final List<TopFileData> flist = getTopFiles(parent.getOid());
		Collections.sort(flist, cmp);
		SubCache.clear();
		
		for(final TopFileData top : flist) {
			final String uid = Digester.digest(top.file.getPath());
			FileData fd = db().getData(uid);
			if(fd == null) fd = new FileData(new Oid(uid), parent.getOid(), top.file);
			if(top.hasAlias()) fd.setTitle(top.alias);
			
			SubCache.offer(top.file);
			visitor.add(fd);
		}
	}
	
	/**
	 * Skips names starting with '.' and hidden files, and keeps directories or files with a dot
	 * anywhere in their name: "song.mp3" and "v1.2" are kept, while "README" is dropped.
	 */
	private void listFileData(final BrowseRequest req, final FileData parent, final ListDataVisitor visitor, final Comparator<File> cmp) throws Exception {
		final File parentFile = parent.getFile();
		if(parentFile == null || !parentFile.isDirectory()) return;
		
		// Clearing happens before the empty-directory return, so an empty folder still empties the
		// cache, while a non-directory parent leaves it untouched.
		SubCache.clear();
		final String[] names = parentFile.list();

		if(names == null || names.length == 0) return;

		final int size = names.length;
		final PriorityQueue<File> files = new PriorityQueue<File>(size, cmp);

		for(int i = 0; i < size; i++) {
			final String name = names[i];
			
			if(name.charAt(0) != '.') {
				final File file = new File(parentFile, name);
				
				if(!file.isHidden() && (file.isDirectory() || name.lastIndexOf('.') > -1)) 
					files.add(file);
			}
		}
		
		// poll so the files come out in comparator order
		while(!files.isEmpty()) {
			final File file = files.poll();
			final String uid = Digester.digest(file.getPath());
			FileData fd = db().getData(uid); 
			if(fd == null) fd = new FileData(new Oid(uid), parent.getOid(), file);

			SubCache.offer(file);
			visitor.add(fd);
		}
	}

}
