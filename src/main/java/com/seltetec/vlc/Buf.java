/*
 * A reusable byte array with a fill count, passed between the reader and the consumer.
 */
package com.seltetec.vlc;

/**
 * One chunk read from VLC's output: len bytes of data are valid; len -1 marks the end of the
 * stream.
 */
class Buf {
	final byte[] data;
	int len;

	Buf(int size) {
		data = new byte[size];
	}
}
