package com.lanteza.util;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.request.IRTMPEncrypt;

// A response body buffer: an OutputStream whose content is handed on as MINA buffers (a class, since callers use it as an OutputStream).
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract void write(byte[] b, int off, int len);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	/**
	 * toByteBuffer and toByteArray return one contiguous copy; getBuffers returns one buffer per
	 * block.
	 */
	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	/**
	 * With skipFirstByte, the first content byte stays as it is and the rest is encrypted in
	 * order.
	 */
	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);
}
