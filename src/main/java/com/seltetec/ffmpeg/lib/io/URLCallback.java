/*
 * Lets native code read and write Java files through a custom protocol: getFileName registers a
 * File under a generated name, and createCustomProtocol builds a URLProtocol whose callbacks
 * resolve that name in the shared static map. The open callback stores the name in the URLContext
 * and opens a RandomAccessFile, and the read, write and seek callbacks then find that file by the
 * context's filename. A name must be registered before it is opened, and close drops the entry, so
 * a closed name can't be reopened. Every callback failure is reported as -1.
 */
package com.seltetec.ffmpeg.lib.io;

import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class URLCallback {
    // protocol open flags
    private static final int URL_RDONLY = 0;
    private static final int URL_WRONLY = 1;
    private static final int URL_RDWR = 2;

    // seek modes
    private static final int SEEK_SET = 0;
    private static final int SEEK_CUR = 1;
    private static final int SEEK_END = 2;
    /**
     * Whence value that asks for the file length instead of a move; url_seek handles it
     * separately.
     */
    private static final int AVSEEK_SIZE = 0x10000;

    private static final Logger log = LoggerFactory.getLogger(URLCallback.class);
    /**
     * Keyed by the generated name and shared by every protocol this class creates.
     */
    private static final Map<String, URLFile> files = new ConcurrentHashMap<>();
    private static final AtomicInteger fileIndex = new AtomicInteger();

    public static String getFileName(String protocol, File file) {
        String name = protocol + "://" + fileIndex.incrementAndGet();
        files.put(name, new URLFile(file));
        return name;
    }

    public static void removeFileName(String fileName) {
        // Drops the registration without closing any RandomAccessFile already opened for it.
        files.remove(fileName);
    }

    public static URLProtocol createCustomProtocol(final String name) {
        final URLProtocol p = new URLProtocol();
        p.name = name;
        p.url_open = new URLProtocol.URLOpen() {
            public int callback(final URLContext u, final String filename, final int flags) {
                // Later callbacks locate the file through these values, so they are set before the
                // lookup and even when opening fails.
                u.filename = filename;
                u.flags = flags;
                URLFile ufile = files.get(filename);
                if (ufile == null) {
                    log.error("File not found: {}", filename);
                    return -1;
                }
                String mode;
                // With URL_RDWR = 2 and URL_WRONLY = 1, flags 3, 2 or 1 all give "rw", and only
                // flags with neither bit set give "r".
                if ((flags & URL_RDWR) != 0) {
                    mode = "rw";
                } else if ((flags & URL_WRONLY) != 0) {
                    // RandomAccessFile has no write-only mode
                    mode = "rw";
                } else {
                    mode = "r";
                }
                try {
                    // A missing file in "r" mode throws here, as does one that can't be created in
                    // "rw" mode, and both return -1.
                    ufile.raf = new RandomAccessFile(ufile.file, mode);
                } catch (Exception ex) {
                    log.error("File exception: " + ufile.file + ": " + ex.toString());
                    return -1;
                }
                return 0;
            }
        };
        p.url_read = new URLProtocol.URLRead() {
            public int callback(final URLContext h, final Pointer buf, final int size) {
                URLFile ufile = files.get(h.filename);
                if (ufile == null || ufile.raf == null) {
                    return -1;
                }
                // The buffer is reused across reads of the same size, avoiding an allocation per
                // call.
                byte[] bytes = ufile.getBytes(size);
                try {
                    // RandomAccessFile.read returns -1 at end of file; the protocol reports it as 0
                    // bytes read, since a negative value is an I/O error.
                    int ret = ufile.raf.read(bytes, 0, size);
                    buf.write(0, bytes, 0, size);
                    return Math.max(ret, 0);
                } catch (IOException ex) {
                    return -1;
                }
            }
        };
        p.url_write = new URLProtocol.URLWrite() {
            public int callback(final URLContext h, final Pointer buf, final int size) {
                URLFile ufile = files.get(h.filename);
                if (ufile == null || ufile.raf == null) {
                    return -1;
                }
                // Copies size bytes out of native memory before writing, and a full write returns
                // size.
                byte[] bytes = buf.getByteArray(0, size);
                try {
                    ufile.raf.write(bytes, 0, size);
                } catch (IOException ex) {
                    return -1;
                }
                return size;
            }
        };
        p.url_seek = new URLProtocol.URLSeek() {
            public long callback(final URLContext h, final long pos, final int whence) {
                URLFile ufile = files.get(h.filename);
                if (ufile == null || ufile.raf == null) {
                    return -1;
                }
                final RandomAccessFile raf = ufile.raf;
                try {
                    final long seek;
                    switch (whence) {
                        case SEEK_SET:
                            // Each case yields an absolute offset: with the pointer at 100,
                            // SEEK_CUR with pos -20 gives 80, and SEEK_END with pos 0 on a
                            // 500-byte file gives 500.
                            seek = pos;
                            break;
                        case SEEK_CUR:
                            seek = raf.getFilePointer() + pos;
                            break;
                        case SEEK_END:
                            seek = raf.length() + pos;
                            break;
                        case AVSEEK_SIZE:
                            // Reports the length without moving the file pointer.
                            return raf.length();
                        default:
                            return -1;
                    }
                    raf.seek(seek);
                    // The new absolute position is returned to the caller.
                    return seek;
                } catch (IOException ex) {
                    return -1;
                }
            }
        };
        p.url_close = new URLProtocol.URLClose() {
            public int callback(final URLContext h) {
                // Removing first means the name is gone even if closing fails, and 0 is returned
                // only when the entry existed and its file closed.
                final URLFile ufile = files.remove(h.filename);
                return ufile != null && ufile.close() ? 0 : -1;
            }
        };
        return p;
    }
}
