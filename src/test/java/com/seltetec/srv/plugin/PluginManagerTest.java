/*
 * Creates a PluginManager, which loads the plugins registered through META-INF/services, and
 * checks that all three are reached by their version strings and that formats are listed. It then
 * feeds empty files to transcode and getInfo to show that a request no plugin takes writes nothing
 * and reports no info.
 */
package com.seltetec.srv.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.seltetec.srv.dlna.DlnaProfile;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The media plugins as META-INF/services registers them.
 */
class PluginManagerTest {

	@Test
	void everyRegisteredPluginIsReached() {
		PluginManager pm = new PluginManager();
		List<String> versions = pm.getPluginVersions();
		assertEquals(3, versions.size(), versions.toString());
		// The ffprobe version must come first in the list.
		assertTrue(versions.get(0).startsWith("ffprobe version"), versions.toString());
		assertTrue(versions.contains("VLC 1.1.5"), versions.toString());
		assertTrue(versions.stream().anyMatch(v -> v.startsWith("LibVlc ")), versions.toString());
		// only the ffmpeg plugin lists formats
		assertTrue(pm.getFormatInfo().size() > 100);
		pm.dispose();
	}

	@Test
	void transcodeNobodyTakes(@TempDir Path dir) throws Exception {
		PluginManager pm = new PluginManager();
		// music only as LPCM, and no plugin transcodes photos
		for (String name : new String[] {"song.mp3", "photo.jpg"}) {
			// createFile makes a zero-length file, so no plugin finds media in it.
			File file = Files.createFile(dir.resolve(name)).toFile();
			FileData fd = new FileData(new Oid(name), new Oid("0"), file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// MP3 is asked for the song and JPEG_SM for the photo; an empty stream means no plugin
			// produced output.
			pm.transcode(fd, name.endsWith("mp3") ? DlnaProfile.MP3 : DlnaProfile.JPEG_SM, new TranscodeParams(), out);
			assertEquals(0, out.size());
			// an empty file has no media info and no thumbnail
			assertFalse(pm.getInfo(fd));
		}
	}
}
