/*
 * Collects subtitle files seen while a folder is listed, then hands a video the ones matching its
 * base name and folder. All state is one static list guarded by the class lock; clear empties it,
 * otherwise files from every earlier offer stay.
 */
package com.seltetec.srv.file;

import com.seltetec.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The external subtitle files met while the last folder was listed. A video's subtitle files are
 * those whose name, without the extension, is the video's.
 */
public final class SubCache {

	/**
	 * Code pages of external subtitle files, named as VLC takes them; Cfg.SUB_CP indexes this, 6
	 * (Windows-1251) by default.
	 */
	public static final String[] SUB_CP = {
		"UTF-8", "UTF-16", "UTF-16BE", "UTF-16LE", "ISO-8859-1", "Windows-1252", "Windows-1251",
		"KOI8-R", "KOI8-U", "ISO-8859-5", "IBM866", "ISO-8859-2", "Windows-1250", "ISO-8859-15",
		"ISO-8859-7", "Windows-1253", "ISO-8859-9", "Windows-1254", "ISO-8859-8", "Windows-1255",
		"ISO-8859-6", "Windows-1256", "ISO-8859-13", "Windows-1257", "GB18030", "Big5",
		"Shift_JIS", "EUC-JP", "CP949"
	};

	private static final String[] SUB_EXT = {"srt", "sub", "ssa", "ass", "smi"};

	private static final List<File> subs = new ArrayList<File>();

	private SubCache() {
	}

	public static synchronized void clear() {
		subs.clear();
	}

	/**
	 * Keeps file when it is a subtitle file; any other file is ignored.
	 */
	public static synchronized void offer(File file) {
		// Only the listed extensions are kept; offering a file twice keeps it twice.
		if (Strings.hasExtension(file, SUB_EXT)) {
			subs.add(file);
		}
	}

	/**
	 * The kept subtitle files of the same folder and name as video, in the order they were met.
	 */
	public static synchronized List<File> getSubs(File video) {
		List<File> list = new ArrayList<File>(2);
		String name = baseName(video);
		for (File sub : subs) {
			// Base names match ignoring case and parents must be equal, null included: "Movie.srt"
			// matches "movie.mkv" in the same folder, but "Movie.en.srt", base "Movie.en", does
			// not.
			if (baseName(sub).equalsIgnoreCase(name) && Objects.equals(video.getParentFile(), sub.getParentFile())) {
				list.add(sub);
			}
		}
		return list;
	}

	private static String baseName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot: ".srt" has base ".srt".
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
