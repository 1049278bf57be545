package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	/**
	 * Returns the buffer to use in place of data for the given type and timecode.
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer data, int type, long timecode);
}
