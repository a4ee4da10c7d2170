/*
 * Saves FileData through the Db of a DatabaseFactory and reads it back after a shutdown and a
 * fresh start, checking which fields survive and which do not. newDbStartsEmpty shows that setting
 * the com.seltetec.newdb property before start begins with no stored data. stop() shuts the
 * factory down and clears that property, so each test starts on the normal store.
 */
package com.seltetec.srv.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltetec.srv.file.CodecID;
import com.seltetec.srv.file.CodecType;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.file.StreamData;
import com.seltetec.util.Digester;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbTest {

	@TempDir
	File dir;

	private final DatabaseFactory dbf = new DatabaseFactory();

	@AfterEach
	void stop() {
		dbf.shutdown();
		System.clearProperty("com.seltetec.newdb");
	}

	/**
	 * The Digester digest of the file's path serves both as the Oid id and as the save key, so
	 * getData(fd.getOid().id) finds the entry.
	 */
	private FileData saved(String name) throws Exception {
		File clip = new File(dir, name);
		Files.write(clip.toPath(), new byte[100]);
		String uid = Digester.digest(clip.getPath());
		FileData fd = new FileData(new Oid(uid), Oid.VIDEO, clip);
		fd.setDuration(90_000_000L);
		fd.addMetaData(Collections.singletonMap("title", "Clip"));
		StreamData sd = new StreamData();
		sd.setCodecType(CodecType.CODEC_TYPE_VIDEO);
		sd.setCodecId(CodecID.CODEC_ID_H264);
		sd.setWidth(640);
		sd.setHeight(360);
		fd.addStream(sd);
		// Setting thumbnail bytes is what makes isThumbCreated true after the reload.
		fd.setThumbData(new byte[] {1, 2, 3});
		fd.setCustomAudioTrack(1);
		dbf.getDb().saveData(uid, fd);
		return fd;
	}

	@Test
	void fileDataIsReadBackAfterARestart() throws Exception {
		dbf.start();
		FileData fd = saved("clip.mp4");
		fd.setTitle("Renamed");
		// A second save under the same uid replaces the first, so the reload must show "Renamed".
		dbf.getDb().saveData(fd.getOid().id, fd);
		// An unknown key gives null rather than an exception.
		assertNull(dbf.getDb().getData("not-stored"));
		dbf.shutdown();

		dbf.start();
		FileData back = dbf.getDb().getData(fd.getOid().id);
		assertEquals("Renamed", back.getTitle());
		assertEquals(fd.getOid(), back.getOid());
		assertEquals(90_000_000L, back.getDuration());
		assertEquals("Clip", back.getMetaData().get("title"));
		// The resolution is read back from the saved 640 × 360 video stream.
		assertEquals(new Res(640, 360), back.getResolution());
		assertEquals(CodecID.CODEC_ID_H264, back.getVideoByRelativeIndex(0, true).getCodecId());
		assertTrue(back.isThumbCreated());
		assertArrayEquals(new byte[] {1, 2, 3}, back.getThumbData());
		// the track choice belongs to one request and is not stored
		assertNull(back.getCustomAudioTrack());
	}

	@Test
	void newDbStartsEmpty() throws Exception {
		dbf.start();
		FileData fd = saved("song.mp3");
		dbf.shutdown();

		// Set only after the first run, so the entry really exists in the store before the
		// new-database start.
		System.setProperty("com.seltetec.newdb", "true");
		dbf.start();
		assertNull(dbf.getDb().getData(fd.getOid().id));
	}
}
