package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.request.IRTMPEncrypt;

// Output stream over a list of blocks: copied data fills blocks of the given size; data written by reference is kept without copying.
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private static class Block
	{
		byte[] data;
		int offset;
		int len;
		boolean reference;

		Block(byte[] data, int offset, int len, boolean reference)
		{
			this.data = data;
			this.offset = offset;
			this.len = len;
			this.reference = reference;
		}
	}

	private final int blockSize;
	private List<Block> blocks = new ArrayList<Block>();
	private Block currBlock = null;
	protected int count = 0;
	protected int currPos = 0;

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = Math.max(blockSize, 1);
	}

	public FasterByteArrayOutputStream()
	{
		this(1024);
	}

	public void write(int b)
	{
		write(new byte[]{(byte)b}, 0, 1);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		while (len > 0)
		{
			// A by-reference write sets currBlock to null, so the next copied write starts a new
			// block and never writes into the caller's array.
			if (this.currBlock == null || this.currPos >= this.currBlock.data.length)
			{
				// A block is at least len bytes long, so one large write lands in a single block.
				this.currBlock = new Block(new byte[Math.max(this.blockSize, len)], 0, 0, false);
				this.blocks.add(this.currBlock);
				this.currPos = 0;
			}
			int n = Math.min(len, this.currBlock.data.length - this.currPos);
			System.arraycopy(b, off, this.currBlock.data, this.currPos, n);
			this.currPos += n;
			this.currBlock.len += n;
			this.count += n;
			off += n;
			len -= n;
		}
	}

	public void write(byte[] b, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(b, off, len);
			return;
		}
		if (len <= 0)
			return;
		// The caller's array is kept, not copied; it must stay unchanged until the content is read
		// or encrypted.
		this.blocks.add(new Block(b, off, len, true));
		this.currBlock = null;
		this.count += len;
	}

	// writes len bytes of an RTMP message body that are at offset in the message, putting the chunk header byte c before each new chunk
	public int write(byte[] b, int off, int len, int offset, byte c, int chunkSize)
	{
		int written = 0;
		int pos = 0;
		while (len > 0)
		{
			// With chunkSize 128, offset 0 and len 300, this writes 128 bytes, c, 128 bytes, c,
			// then 44 bytes, and returns 302. No c is written at offset 0.
			int preChunkBytes = chunkSize - (offset % chunkSize);
			if (preChunkBytes == chunkSize && offset > 0)
			{
				write(new byte[]{c}, 0, 1);
				written++;
			}
			int n = Math.min(len, preChunkBytes);
			write(b, off + pos, n);
			pos += n;
			offset += n;
			len -= n;
			written += n;
		}
		// The count includes the inserted header bytes.
		return written;
	}

	public int size()
	{
		return this.count;
	}

	public void reset()
	{
		// Drops referenced arrays as well as copied blocks.
		this.blocks.clear();
		this.currBlock = null;
		this.currPos = 0;
		this.count = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[this.count];
		int pos = 0;
		for (Block block : this.blocks)
		{
			System.arraycopy(block.data, block.offset, ret, pos, block.len);
			pos += block.len;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		// Copies the whole content into one buffer.
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (Block block : this.blocks)
		{
			// Empty blocks are left out.
			if (block.len > 0)
				ret.add(ByteBuffer.wrap(block.data, block.offset, block.len));
		}
		return ret;
	}

	// encrypts the content in place, in order; blocks written by reference are copied first
	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		boolean skip = skipFirstByte;
		for (Block block : this.blocks)
		{
			if (block.len <= 0)
				continue;
			// Copied first so that encryption never alters the caller's array.
			if (block.reference)
			{
				byte[] copy = new byte[block.len];
				System.arraycopy(block.data, block.offset, copy, 0, block.len);
				block.data = copy;
				block.offset = 0;
				block.reference = false;
			}
			int off = block.offset;
			int len = block.len;
			// Only the first non-empty block loses its first byte to the skip.
			if (skip)
			{
				off++;
				len--;
				skip = false;
			}
			if (len > 0)
				encrypt.encrypt(block.data, off, len);
		}
	}
}
