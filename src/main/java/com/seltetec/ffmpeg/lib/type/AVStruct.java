/*
 * Wraps a pointer to a native struct whose layout is given by public static AVField constants on
 * each subclass. register walks those constants in the order getDeclaredFields returns them, pads
 * each offset to the field's alignment and stores it in the shared field object. getSize repeats
 * the walk and also pads the total. Values are read through AVField.get from the wrapped pointer
 * plus the stored offset, so register must run for a class before its fields are read.
 */
package com.seltetec.ffmpeg.lib.type;

import com.seltetec.util.Platform;
import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.Buffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AVStruct
{
private static enum AlignType
{MSVC, GNUC}

/**
 * Equals Long.MIN_VALUE and marks a missing timestamp.
 */
public static final long AV_NOPTS_VALUE = 0x8000000000000000L;
/**
 * Picked once from the host: MSVC rules on Windows, GNU C rules elsewhere.
 */
private static final AlignType ALIGN_TYPE = Platform.isWin() ? AlignType.MSVC : AlignType.GNUC;

public final Pointer pointer;

public AVStruct(Pointer pointer)
{
	this.pointer = pointer;
}

public Pointer getPointer()
{
	return pointer;
}

/**
 * Returns -1 for the missing-timestamp marker and any other value unchanged.
 */
public long checkNoPts(long value)
{
	return value != AV_NOPTS_VALUE ? value : -1;
}

public static String getFieldsInfo(Class<? extends AVStruct> structClass)
{
	StringBuilder sb = new StringBuilder();
	Map<String, AVField> fields = getFields(structClass);
	for (Map.Entry<String, AVField> me : fields.entrySet()) {
		AVField avf = me.getValue();
		sb.append(me.getKey()).append(": size = ").append(avf.size()).append(", offset = ").append(avf.offset).append('\n');
	}
	return sb.toString();
}

@Override
public String toString()
{
	StringBuilder sb = new StringBuilder();
	sb.append(getClass().getName()).append(" {\n");
	Map<String, AVField> fields = getFields(this.getClass());
	for (Map.Entry<String, AVField> me : fields.entrySet()) {
		sb.append('\t').append(me.getKey()).append(": ");
		// Reads each field from native memory at its registered offset.
		Object val = me.getValue().get(this);
		if (val == null) {
			sb.append("null");
		} else if (val.getClass().isArray()) {
			// Array fields come back as boxed arrays such as Long[] or Pointer[], which this cast
			// depends on.
			sb.append(Arrays.toString((Object[]) val));
		} else {
			sb.append(val);
		}
		sb.append('\n');
	}
	sb.append('}');
	return sb.toString();
}

protected static Map<String, AVField> getFields(Class<? extends AVStruct> structClass)
{
	Map<String, AVField> map = new LinkedHashMap<String, AVField>();
	Field[] fields = structClass.getDeclaredFields();
	try {
		for (Field field : fields) {
			int m = field.getModifiers();
			// Only public static fields of an AVField type describe the layout. Instance fields
			// and other constants are ignored.
			if (Modifier.isStatic(m) && Modifier.isPublic(m)
			    && (AVField.class.isAssignableFrom(field.getType()))) {
				// A null receiver is enough because the field is static.
				AVField avf = (AVField) field.get(null);
				map.put(field.getName(), avf);
			}
		}
		return map;
	}
	catch (IllegalAccessException e) {
		throw new RuntimeException(e);
	}
}

protected static void register(Class<? extends AVStruct> structClass)
{
	Map<String, AVField> fields = getFields(structClass);
	long offset = 0;
	boolean isFirstElement = true;
	for (Iterator<AVField> it = fields.values().iterator(); it.hasNext(); ) {
		AVField avf = it.next();
		int size = avf.size();
		int fieldAlignment = getNativeAlignment(avf.getType(), size, isFirstElement);
		// Rounds up to the next multiple: a field aligned to 8 that follows a 4-byte float moves
		// from offset 4 to 8.
		if ((offset % fieldAlignment) != 0) {
			offset += fieldAlignment - (offset % fieldAlignment);
		}
		avf.setOffset(offset);
		offset += size;
		isFirstElement = false;
	}
}

public static int getSize(Class<? extends AVStruct> structClass)
{
	Map<String, AVField> fields = getFields(structClass);
	int offset = 0;
	boolean isFirstElement = true;
	int structAlignment = 1;
	for (Iterator<AVField> it = fields.values().iterator(); it.hasNext(); ) {
		AVField avf = it.next();
		int size = avf.size();
		int fieldAlignment = getNativeAlignment(avf.getType(), size, isFirstElement);
		structAlignment = Math.max(structAlignment, fieldAlignment);
		if ((offset % fieldAlignment) != 0) {
			offset += fieldAlignment - (offset % fieldAlignment);
		}
		offset += size;
		isFirstElement = false;
	}
	// Adds trailing padding up to the widest alignment. For example, fields ending at 12 with
	// alignment 8 give a size of 16.
	if ((offset % structAlignment) != 0) {
		offset += structAlignment - (offset % structAlignment);
	}
	return offset;
}

/**
 * Starts from the field size for primitives and nested structs, the pointer size for pointer-like
 * types and 1 for anything else, then caps the result by compiler rule.
 */
private static int getNativeAlignment(Class type, int size, boolean isFirstElement)
{
	int alignment = 1;
	if (type.isPrimitive() || Long.class == type
	    || Integer.class == type || Short.class == type
	    || Character.class == type || Byte.class == type
	    || Boolean.class == type || Float.class == type
	    || Double.class == type) {
		alignment = size;
	} else if (Pointer.class == type
	           || Buffer.class.isAssignableFrom(type)
	           || Callback.class.isAssignableFrom(type)
	           || WString.class == type
	           || String.class == type) {
		alignment = Pointer.SIZE;
	} else if (AVStruct.class.isAssignableFrom(type)) {
		alignment = size;
	}
	switch (ALIGN_TYPE) {
		case MSVC:
			alignment = Math.min(8, alignment);
			break;
		case GNUC:
			// GNU C caps alignment at the native long size except for the first field, which lies
			// at offset 0 either way.
			if (!isFirstElement) {
				alignment = Math.min(Native.LONG_SIZE, alignment);
			}
			break;
	}
	return alignment;
}

}
