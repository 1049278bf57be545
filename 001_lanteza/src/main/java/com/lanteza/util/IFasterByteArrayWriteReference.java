package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	/**
	 * With byReference the array is kept, not copied, so it must stay unchanged.
	 */
	public void write(byte[] b, int off, int len, boolean byReference);
}
