/*
 * Descriptor for a native int member: it reads 32 bits at its offset through the struct's pointer
 * and reports its native width for the layout.
 */
package com.seltetec.ffmpeg.lib.type;

import com.sun.jna.Native;

public final class AVInt extends AVField<Integer>
{
/**
 * Native int width, which AVStruct also uses as its alignment.
 */
private static final int size = Native.getNativeSize(Integer.class);

@Override
public Class<?> getType()
{
	return Integer.TYPE;
}

@Override
public Integer get(AVStruct struct)
{
	// Read live from native memory on every call; nothing is cached.
	return struct.pointer.getInt(offset);
}

@Override
public int size()
{
	return size;
}

}
