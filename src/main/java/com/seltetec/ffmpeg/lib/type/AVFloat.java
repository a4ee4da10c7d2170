/*
 * Maps a native float field, read at the offset that register assigns, with its size taken once
 * from JNA.
 */
package com.seltetec.ffmpeg.lib.type;

import com.sun.jna.Native;

public final class AVFloat extends AVField<Float>
{
private static final int size = Native.getNativeSize(Float.class);

@Override
public Class<?> getType()
{
	return Float.TYPE;
}

@Override
public Float get(AVStruct struct)
{
	return struct.pointer.getFloat(offset);
}

@Override
public int size()
{
	return size;
}

}
