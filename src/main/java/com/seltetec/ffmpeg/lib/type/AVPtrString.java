/*
 * Maps a pointer field to a C string, following the pointer and returning null when the pointer is
 * null.
 */
package com.seltetec.ffmpeg.lib.type;

import com.sun.jna.Pointer;

public final class AVPtrString extends AVField<String>
{
@Override
public String get(AVStruct struct)
{
	Pointer pstr = struct.pointer.getPointer(offset);
	return pstr != null ? pstr.getString(0) : null;
}

@Override
public Class<?> getType()
{
	return Pointer.class;
}

@Override
public int size()
{
	return Pointer.SIZE;
}

}
