package com.lanteza.io;

import java.io.IOException;
import java.io.InputStream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

// Read-ahead buffer over an IRandomAccessReader; refills when fewer than readAheadTrigger bytes are left ahead. Also an InputStream (the MP3 bit stream reads it).
public class ScheduledRandomAccessReaderWrapper extends InputStream implements IRandomAccessReader
{
	private final IRandomAccessReader reader;
	private final int readAheadSize;
	private final int readAheadTrigger;
	private byte[] buffer = null;
	private long bufferStart = 0;
	private int bufferLen = 0;
	private long pos = 0;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.readAheadSize = readAheadSize;
		this.readAheadTrigger = readAheadTrigger;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	public void open() throws IOException
	{
		if (!this.reader.isOpen())
			this.reader.open();
		// At least one byte, so a readAheadSize of 0 still gives a usable buffer.
		this.buffer = new byte[Math.max(this.readAheadSize, 1)];
		this.bufferLen = 0;
		this.bufferStart = 0;
		// Starts at the inner reader's current position with an empty buffer, so the first read
		// fills it from there.
		this.pos = this.reader.getFilePointer();
	}

	public void close() throws IOException
	{
		this.buffer = null;
		this.bufferLen = 0;
		this.reader.close();
	}

	public boolean isOpen()
	{
		return this.buffer != null && this.reader.isOpen();
	}

	private void fill()
	{
		this.reader.seek(this.pos);
		this.bufferStart = this.pos;
		int n = this.reader.read(this.buffer, 0, this.buffer.length);
		this.bufferLen = Math.max(n, 0);
	}

	public int read(byte[] b, int off, int len)
	{
		if (len <= 0)
			return 0;
		// Reads larger than the buffer, or made before open, go straight to the inner reader and
		// leave the buffer as it is.
		if (this.buffer == null || len > this.buffer.length)
		{
			this.reader.seek(this.pos);
			int n = this.reader.read(b, off, len);
			if (n <= 0)
				return -1;
			this.pos += n;
			return n;
		}
		long ahead = this.bufferStart + this.bufferLen - this.pos;
		// Refills when pos is before the buffer, when too few buffered bytes cover the request, or
		// when fewer than readAheadTrigger remain after a full fill. A short fill marks the end of
		// data, so it is not repeated. With a 65536-byte buffer and a trigger of 16384, a refill
		// starts once under 16384 bytes are left ahead.
		if (this.pos < this.bufferStart || ahead < len || (ahead < this.readAheadTrigger && this.bufferLen == this.buffer.length))
		{
			fill();
			// After fill, bufferStart equals pos, so every buffered byte lies ahead.
			ahead = this.bufferLen;
		}
		int n = (int)Math.min(len, ahead);
		// Nothing is left after a refill, so this is the end of data.
		if (n <= 0)
			return -1;
		System.arraycopy(this.buffer, (int)(this.pos - this.bufferStart), b, off, n);
		this.pos += n;
		return n;
	}

	/**
	 * Returns 0..255, or -1 at the end, as InputStream requires.
	 */
	public int read()
	{
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
	}

	public long getFilePointer()
	{
		return this.pos;
	}

	/**
	 * Only moves pos; the next read decides whether the buffer still covers it.
	 */
	public void seek(long pos)
	{
		this.pos = pos < 0 ? 0 : pos;
	}

	public int getDirecton()
	{
		return this.reader.getDirecton();
	}

	public void setDirecton(int direction)
	{
		this.reader.setDirecton(direction);
	}

	public String getBasePath()
	{
		return this.reader.getBasePath();
	}

	public String getMediaName()
	{
		return this.reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return this.reader.getMediaExtension();
	}

	public boolean exists()
	{
		return this.reader.exists();
	}

	public long lastModified()
	{
		return this.reader.lastModified();
	}

	public long length()
	{
		return this.reader.length();
	}

	public String getPath()
	{
		return this.reader.getPath();
	}
}
