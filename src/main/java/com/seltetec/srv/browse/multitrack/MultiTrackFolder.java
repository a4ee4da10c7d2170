/*
 * Presents a multi-track file as a folder. It copies the file's media info under a container id
 * and keeps the file, so that thumbnails set on the folder reach the file and unwrap can return
 * it.
 */
package com.seltetec.srv.browse.multitrack;

import com.seltetec.srv.didl.UpnpClass;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.file.StreamData;

/**
 * A multi-track file shown as a folder of its track choices. It has the container id and the
 * media info of the file it wraps; its clones, the entries of the folder, are plain items of that
 * file.
 */
final class MultiTrackFolder extends FileData {

	private static final long serialVersionUID = 1L;

	private final FileData fd;

	MultiTrackFolder(final FileData fd) {
		// The id is the container form of the file's own id, so MultiTrackData.parse reads it back
		// as a container of that file.
		super(new Oid(new MultiTrackData(fd.getOid(), true, false).toString()), fd.getParent(), fd.getFile(),
				fd.getFormat(), UpnpClass.STORAGE_FOLDER);
		this.fd = fd;
		setTitle(fd.getTitle());
		setInfoLoaded(fd.isInfoLoaded());
		setFormatShort(fd.getFormatShort());
		setFormatLong(fd.getFormatLong());
		setDuration(fd.getDuration());
		setBitRate(fd.getBitRate());
		addMetaData(fd.getMetaData());
		for (final StreamData sd : fd.getStreams()) addStream(sd);
		setMakeThumb(fd.isMakeThumb());
		// The super methods are called so that copying the file's thumbnail does not write it back
		// to the file through the overrides below.
		super.setThumbData(fd.getThumbData());
		super.setThumbRes(fd.getThumbRes());
	}

	/**
	 * The wrapped file's data.
	 */
	FileData unwrap() {
		return fd;
	}

	/**
	 * A thumbnail made for the folder is the file's, so it is kept when the file is saved.
	 */
	@Override
	public void setThumbData(final byte[] data) {
		super.setThumbData(data);
		fd.setThumbData(data);
	}

	@Override
	public void setThumbRes(final Res res) {
		super.setThumbRes(res);
		fd.setThumbRes(res);
	}

	/**
	 * An entry of the folder is an item of the wrapped file.
	 */
	@Override
	public FileData clone() {
		return fd.clone();
	}

}
