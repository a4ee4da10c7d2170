/*
 * Declares a two-field JNA structure, a pointer-typed num followed by an int den, and prints a new
 * instance.
 */
package com.seltetec.ffmpeg.lib.test;

import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

public class IntStruct extends Structure
{
public IntByReference num;
public int den;

@Override
protected List<String> getFieldOrder()
{
	return Arrays.asList("num", "den");
}

public static void main(String[] args)
{
	IntStruct is = new IntStruct();
	System.out.println(is);
}

}
