/*
 * Maps an inline array of native longs. The constructor takes an element count, so 4 elements give
 * a size() of 32 bytes.
 */
package com.seltetec.ffmpeg.lib.type;

public final class AVLongArray extends AVField<Long[]>
{
private final int size;

public AVLongArray(int size)
{
	this.size = size;
}

@Override
public Class<?> getType()
{
	return Long.TYPE;
}

@Override
public Long[] get(AVStruct struct)
{
	long[] src = struct.pointer.getLongArray(offset, size);
	// The values are boxed into Long[] so that AVStruct.toString can print them through its
	// Object[] cast.
	Long[] dst = new Long[src.length];
	for (int i = 0; i < src.length; i++) {
		dst[i] = src[i];
	}
	return dst;
}

@Override
public int size()
{
	return size * AVLong.size;
}

}
