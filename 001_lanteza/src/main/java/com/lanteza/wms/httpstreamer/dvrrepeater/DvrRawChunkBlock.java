/*
 * Serializes a DVR chunk together with its index and type into a versioned byte layout and reads
 * it back. The layout is a version byte of 1, index int, type int, chunk length int, then the
 * chunk bytes. DataOutputStream writes big-endian, which matches ByteBuffer's default order when
 * reading.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;

	/**
	 * Index and type start at -1, which marks them as unset; serialize writes nothing unless both
	 * are non-negative and a chunk is set.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream daos)
	{
		try
		{
			// A chunk of 20 bytes gives 1+4+4+4+20 = 33 bytes. Otherwise only a warning is logged,
			// so serialize() returns an empty array.
			if (index >= 0 && type >= 0 && chunk != null)
			{
				int version = 1;
				daos.writeByte(version);
				daos.writeInt(index);
				daos.writeInt(type);

				byte[] chunkBytes = this.chunk.serialize(false);
				if (chunkBytes != null && chunkBytes.length > 0)
				{
					daos.writeInt(chunkBytes.length);
					daos.write(chunkBytes);
				}
				else
				{
					// An empty chunk is written with length 0, and deserialize then leaves chunk
					// unset.
					daos.writeInt(0);
				}
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(53, "") + index
						+ FileChunk.getChars(1677, "") + type + Base64.insert("", 70) + chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 109) + e.toString());
			e.printStackTrace();
		}
	}

	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		this.serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		this.deserialize(ByteBuffer.wrap(data));
	}
	
	public void deserialize(ByteBuffer inBuffer)
	{
		try
		{
			// The version byte is skipped without being checked.
			inBuffer.get();
			index = inBuffer.getInt();
			type = inBuffer.getInt();

			int chunkBytesLength = inBuffer.getInt();

			if (chunkBytesLength > 0)
			{
				// The length is checked before allocation; the resulting underflow is caught and
				// logged, and any index and type already read keep their values.
				if (chunkBytesLength > inBuffer.remaining())
					throw new BufferUnderflowException();

				byte[] chunkBytes = new byte[chunkBytesLength];
				inBuffer.get(chunkBytes, 0, chunkBytesLength);

				chunk = new DvrChunk();
				chunk.deserialize(chunkBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					FileChunk.getChars(224, "") + inBuffer.capacity() + "" + inBuffer.position() + Base64.insert("", 16) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 81), index, type, chunk);
	}
}
