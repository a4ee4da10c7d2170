/*
 * Checks how FileData and its helpers classify things without any plugin: Oid types from the shape
 * of the id, media and UPnP classes from the file extension and whether the path is a folder, and
 * stream lookups that count or skip invalid streams. It also checks that a clone can change its
 * streams and track choice without touching the original, and how CodecID.find resolves names and
 * numeric ids. Files are written into a per-test temporary directory and only their names and
 * sizes matter.
 */
package com.seltetec.srv.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltetec.srv.didl.MediaClass;
import com.seltetec.srv.didl.UpnpClass;
import com.seltetec.util.Digester;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDataTest {

	@TempDir
	File dir;

	private static StreamData stream(CodecType type, boolean valid) {
		StreamData sd = new StreamData();
		sd.setCodecType(type);
		sd.setValid(valid);
		return sd;
	}

	@Test
	void oidTypesFollowTheId() {
		assertEquals(Oid.Type.ROOT, new Oid("0").getType());
		assertEquals(Oid.Type.VIDEO, new Oid(Oid.VIDEO.id).getType());
		assertEquals(Oid.Type.UUID, new Oid(Digester.digest("/media/a.mkv")).getType());
		// a browser plugin's prefixed id is no file uid, so the file system never claims it
		Oid mt = new Oid("mt$" + Digester.digest("/media/a.mkv"));
		assertEquals(Oid.Type.PREFIXED, mt.getType());
		assertTrue(mt.startsWith("mt$"));
	}

	@Test
	void formatAndClassesComeFromTheExtension() throws Exception {
		// The upper-case extension is still recognised as video, and the size is the file's length
		// of 1234 bytes.
		File clip = new File(dir, "Clip.MKV");
		Files.write(clip.toPath(), new byte[1234]);
		FileData fd = new FileData(new Oid("a1"), Oid.VIDEO, clip);
		assertEquals(MediaClass.VIDEO, fd.getMediaClass());
		assertEquals(UpnpClass.VIDEO_ITEM, fd.getUpnpClass());
		assertEquals(1234, fd.getSize());

		File notes = new File(dir, "notes.txt");
		Files.write(notes.toPath(), new byte[1]);
		// An extension with no media format gives no media class.
		assertNull(new FileData(new Oid("a2"), Oid.VIDEO, notes).getMediaClass());

		// a folder named like a media file is still a folder
		File sub = new File(dir, "holiday.jpg");
		sub.mkdir();
		FileData folder = new FileData(new Oid("a3"), Oid.PHOTO, sub);
		assertTrue(folder.isDirectory());
		assertNull(folder.getMediaClass());
		assertEquals(UpnpClass.STORAGE_FOLDER, folder.getUpnpClass());

		// A virtual folder with the IMAGE_DIR format is a directory that still has the PHOTO
		// class, unlike a real folder.
		VirtualFolder photo = new VirtualFolder(Oid.PHOTO, Oid.ROOT, Format.IMAGE_DIR);
		assertTrue(photo.isDirectory());
		assertEquals(MediaClass.PHOTO, photo.getMediaClass());
	}

	@Test
	void relativeStreamIndicesSkipInvalidOnlyWhenAsked() throws Exception {
		File clip = new File(dir, "multi.mkv");
		Files.write(clip.toPath(), new byte[10]);
		FileData fd = new FileData(new Oid("b1"), Oid.VIDEO, clip);
		StreamData video = stream(CodecType.CODEC_TYPE_VIDEO, true);
		StreamData badAudio = stream(CodecType.CODEC_TYPE_AUDIO, false);
		StreamData audio = stream(CodecType.CODEC_TYPE_AUDIO, true);
		fd.addStream(video);
		fd.addStream(badAudio);
		fd.addStream(audio);
		fd.addStream(stream(CodecType.CODEC_TYPE_SUBTITLE, true));

		// The streams are video, invalid audio, valid audio and subtitle. Counting audio with true
		// skips the invalid one (1), and with false counts both (2); relative index 0 is audio or
		// badAudio accordingly, and index 1 with true runs past the end and gives null.
		assertEquals(1, fd.getAudioStreamsCount(true));
		assertEquals(2, fd.getAudioStreamsCount(false));
		assertSame(audio, fd.getAudioByRelativeIndex(0, true));
		assertSame(badAudio, fd.getAudioByRelativeIndex(0, false));
		assertNull(fd.getAudioByRelativeIndex(1, true));
		// VLC counts every track of the type, valid or not
		assertEquals(1, fd.getStreamIndex(CodecType.CODEC_TYPE_AUDIO, audio));
		// A stream that is not of the asked type gives -1.
		assertEquals(-1, fd.getStreamIndex(CodecType.CODEC_TYPE_VIDEO, audio));
		assertTrue(fd.hasVideoStream(true));
		assertTrue(!fd.hasInvalidVideo());

		// a multi-track entry is a clone with its own stream list
		FileData copy = fd.clone();
		copy.addStream(stream(CodecType.CODEC_TYPE_VIDEO, false));
		copy.setCustomAudioTrack(1);
		// The clone's added stream and track choice leave the original at four streams with no
		// custom track.
		assertEquals(4, fd.getStreams().size());
		assertTrue(copy.hasInvalidVideo() && !fd.hasInvalidVideo());
		assertNull(fd.getCustomAudioTrack());
	}

	@Test
	void codecIdsFromLibraryIdsAndProbeNames() {
		// Both the upper-case "H264" and the lower-case probe name "dvb_teletext" resolve, and an
		// unknown name gives CODEC_ID_NONE rather than null.
		assertEquals(CodecID.CODEC_ID_H264, CodecID.find("H264"));
		assertEquals(CodecID.CODEC_ID_DVB_TELETEXT, CodecID.find("dvb_teletext"));
		assertEquals(CodecID.CODEC_ID_NONE, CodecID.find("no-such-codec"));
		// Looking up an entry's own numeric id gives that entry back.
		assertEquals(CodecID.CODEC_ID_AC3, CodecID.find(CodecID.CODEC_ID_AC3.id));
		// the stand-in for any subtitle codec has no library id
		assertEquals(CodecID.CODEC_ID_NONE, CodecID.find(-1));
	}
}
