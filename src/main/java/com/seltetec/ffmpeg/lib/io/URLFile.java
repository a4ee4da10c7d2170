/*
 * Per-name state for URLCallback: the registered File, the RandomAccessFile opened for it, and a
 * read buffer reused while the requested size stays the same.
 */
package com.seltetec.ffmpeg.lib.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class URLFile {
    RandomAccessFile raf;
    final File file;
    private byte[] bytes;
    private int size = -1;
    private int bcount;

    URLFile(File file) {
        this.file = file;
    }

    // reuses the buffer as long as the requested size stays the same
    byte[] getBytes(final int sz) {
        if (sz == size) {
            return bytes;
        }
        bytes = new byte[sz];
        size = sz;
        // bcount counts allocations, so sizes 4096, 4096, 1024 allocate twice.
        bcount++;
        return bytes;
    }

    final int getNewBytesCount() {
        return bcount;
    }

    final boolean close() {
        bytes = null;
        size = -1;
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException ex) {
                return false;
            } finally {
                // raf is cleared even when close throws, so a later close returns true without
                // retrying.
                raf = null;
            }
        }
        return true;
    }
}
