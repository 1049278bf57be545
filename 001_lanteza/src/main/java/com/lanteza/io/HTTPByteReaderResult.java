package com.lanteza.io;

// One HTTP response read by HTTPByteReader: the received bytes, where the body starts, and the body length.
public class HTTPByteReaderResult
{
	/**
	 * Null and zero defaults mean nothing has been read into this result yet.
	 */
	public byte[] buffer = null;
	public long contentLength = 0L;
	public long headerLength = 0L;
}
