/*
 * Holds an ordered list of DvrRawChunkBlock and packs it into one versioned buffer. The layout is
 * a version byte of 1, a block count int, then for each block a length int followed by that
 * block's serialized bytes. deserialize reads the same layout and appends the blocks it finds to
 * the current list.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;

	/**
	 * setBlockList may replace this list with null, and getNumberChunks then reports 0.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	
	public void addChunk(DvrRawChunkBlock block)
	{
		this.blockList.add(block);
	}

	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}

	public int getNumberChunks()
	{
		if (blockList == null)
			return 0;
		return blockList.size();
	}

	public void serialize(DataOutputStream daos)
	{
		try
		{
			if (blockList != null && !blockList.isEmpty())
			{

				int version = 1;
				daos.writeByte(version);
				// Two blocks of 33 bytes each give 1+4+2*(4+33) = 79 bytes.
				daos.writeInt(blockList.size());

				for (DvrRawChunkBlock block : blockList)
				{
					
					byte[] blockBytes = block.serialize();
					
					if (blockBytes != null && blockBytes.length > 0)
					{
						daos.writeInt(blockBytes.length);
						daos.write(blockBytes);
					}
					else
					{
						// A block that serialized to nothing is written with length 0 and skipped
						// on read, so the count read back can exceed the number of blocks
						// restored.
						daos.writeInt(0);
					}

				}

			}
			else
			{
				// A null or empty list still writes the 5-byte header with a count of 0, together
				// with a warning.
				int version = 1;
				daos.writeByte(version);
				daos.writeInt(0);
				WMSLoggerFactory.getLogger(logClass).warn(
						Base64.insert("", 105) + blockList);

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -25) + e.toString());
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
			int numChunks = inBuffer.getInt();
			if (numChunks > 0)
			{
				for (int chunkIndex = 0; chunkIndex < numChunks; chunkIndex++)
				{
					int blockBytesLength = inBuffer.getInt();
					if (blockBytesLength > 0)
					{
						// The length is checked before allocation; the underflow is caught and
						// logged, and blocks already added stay in the list.
						if (blockBytesLength > inBuffer.remaining())
							throw new BufferUnderflowException();

						byte[] blockBytes = new byte[blockBytesLength];
						inBuffer.get(blockBytes, 0, blockBytesLength);

						DvrRawChunkBlock dvrRawChunkBlock = new DvrRawChunkBlock();
						dvrRawChunkBlock.deserialize(blockBytes);

						// Blocks are appended without clearing the list, so deserializing two
						// buffers into one holder collects the blocks of both.
						this.addChunk(dvrRawChunkBlock);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory
					.getLogger(logClass)
					.error(
							FileChunk.getChars(45, "") + inBuffer.capacity() + ""
									+ inBuffer.position() + Base64.insert("", 50) + e.toString());
			e.printStackTrace();
		}
	}

}
