/*
 * Maps a native long field. The package-visible size lets AVLongArray convert an element count
 * into bytes.
 */
package com.seltetec.ffmpeg.lib.type;

import com.sun.jna.Native;

public final class AVLong extends AVField<Long>
{
static final int size = Native.getNativeSize(Long.class);

@Override
public Class<?> getType()
{
	return Long.TYPE;
}

@Override
public Long get(AVStruct struct)
{
	return struct.pointer.getLong(offset);
}

@Override
public int size()
{
	return size;
}

}
