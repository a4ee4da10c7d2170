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
	// An empty string, or one longer than length bytes, gives null.
	if (len != 0 && len <= length) {
		int size = (int) len;
		byte[] bytes = struct.pointer.getByteArray(offset, size);
		return new String(bytes);
	}
	return null;
}

@Override
public int size()
{
	return length;
}

}
