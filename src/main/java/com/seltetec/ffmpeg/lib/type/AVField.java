package com.seltetec.ffmpeg.lib.type;

public abstract class AVField<T>
{
/** Offset in byte from the beginning of the AVStruct */
public long offset;

public abstract Class<?> getType();

public abstract T get(AVStruct struct);

/**
 * Byte count AVStruct adds when laying out the next field.
 */
public abstract int size();

public final void setOffset(long offset)
{
	this.offset = offset;
}

}
