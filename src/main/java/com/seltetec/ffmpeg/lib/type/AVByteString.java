/*
 * Reads a fixed-size inline byte array of a native struct as a Java string and reports the
 * declared length as the field size.
 */
package com.seltetec.ffmpeg.lib.type;

public final class AVByteString extends AVField<String>
{
private final int length;

public AVByteString(int length)
{
	this.length = length;
}

@Override
public Class<?> getType()
{
	return Byte.TYPE;
}

@Override
public String get(AVStruct struct)
{
	long len = struct.pointer.indexOf(offset, (byte) 0);
	// An empty string (a zero byte right at the offset) gives null, as does a terminator past the
	// declared length. For example, length 8 holding "abc\0" gives "abc".
	if (len != 0 && len <= length) {
		return new String(struct.pointer.getByteArray(offset, (int) len));
	}
	return null;
}

@Override
public int size()
{
	return length;
}

}
