/*
 * Wraps a native pair of ints, num and den, and turns it into a Rational only when the denominator
 * is positive.
 */
package com.seltetec.ffmpeg.lib.data;

import com.seltetec.ffmpeg.lib.type.AVInt;
import com.seltetec.ffmpeg.lib.type.AVStruct;
import com.seltetec.srv.file.Rational;
import com.sun.jna.Pointer;

public final class AVRational extends AVStruct {
    public static final AVInt num = new AVInt();
    public static final AVInt den = new AVInt();

    static {
        register(AVRational.class);
    }

    public AVRational(Pointer ptr) {
        super(ptr);
    }

    public Rational getRational() {
        int n = getNum();
        int d = getDen();
        // A zero or negative den yields null, so 1/0 gives null while 30000/1001 gives
        // Rational(30000, 1001).
        return d > 0 ? new Rational(n, d) : null;
    }

    public int getNum() {
        return num.get(this);
    }

    public int getDen() {
        return den.get(this);
    }
}
