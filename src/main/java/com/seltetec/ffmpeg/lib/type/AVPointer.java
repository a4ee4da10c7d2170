/*
 * Maps a single native pointer field, sized and aligned to the platform pointer size.
 */
package com.seltetec.ffmpeg.lib.type;

import com.sun.jna.Pointer;

public final class AVPointer extends AVField<Pointer>
{
@Override
public Class<?> getType()
{
	return Pointer.class;
}

@Override
public Pointer get(AVStruct struct)
{
	return struct.pointer.getPointer(offset);
}

@Override
public int size()
{
	return Pointer.SIZE;
}

}
