package com.seltetec.ffmpeg.lib.test;

import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

/**
 * Test for a JNA Structure holding one pointer-by-reference field and one int.
 */
public class IntStruct extends Structure
{
public IntByReference num;
public int den;

public static void main(String[] args)
{
	IntStruct is = new IntStruct();
	System.out.println(is);
}

}
