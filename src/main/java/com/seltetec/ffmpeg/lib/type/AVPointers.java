/*
 * Maps an inline array of native pointers. The constructor takes an element count, and size()
 * returns that count times the pointer size.
 */
package com.seltetec.ffmpeg.lib.type;

import com.sun.jna.Pointer;

public final class AVPointers extends AVField<Pointer[]>
{
private final int size;

@Override
public Class<?> getType()
{
	return Pointer.class;
}

public AVPointers(int size)
{
	this.size = size;
}

@Override
public Pointer[] get(AVStruct struct)
{
	return struct.pointer.getPointerArray(offset, size);
}

@Override
public int size()
{
	return Pointer.SIZE * size;
}

}
