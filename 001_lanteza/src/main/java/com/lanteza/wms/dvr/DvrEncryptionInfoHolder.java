/*
 * Keeps a DVR chunk's list of encryption entries and converts it to and from bytes. The byte form
 * is a version byte, a 4-byte count, and per entry a 4-byte length followed by that entry's own
 * serialization. DvrChunkCreator sizes and writes this form into the header atom. deserialize
 * reads it back, passing each entry's bytes to DvrEncryptionInfoFactory. Errors on either side are
 * logged rather than thrown, so a caller can get partial data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> CLASS = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

	public int size()
	{
		return CollectionUtils.size(encryptions);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}

	/**
	 * Returns the first entry whose encryption type equals drmType, or null if none does.
	 */
	public IDvrEncryptionInfo getEncryption(int drmType)
	{
		if (encryptions != null && size() > 0)
		{
			for (IDvrEncryptionInfo ei : encryptions)
			{
				if (ei.getEncryptionType() == drmType)
					return ei;
			}
		}
		return null;
	}

	/**
	 * Copies the argument into a fresh list, so later changes to that list do not reach the
	 * holder; a null argument throws from addAll.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encryptions)
	{
		this.encryptions = new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(encryptions);
	}

	public void addEncryption(IDvrEncryptionInfo ei)
	{
		encryptions.add(ei);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> e)
	{
		encryptions.addAll(e);
	}

	/**
	 * Returns the live internal list, so changes made through it change the holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptions;
	}

	/**
	 * Gives 0 for an empty list; otherwise 5, plus 4 and the entry's size for each entry. Example:
	 * entries of 20 and 30 bytes give 5 + 24 + 34 = 63. This agrees with serialize only if each
	 * entry's getSerializeSize equals the length of its serialize output.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		if(CollectionUtils.size(encryptions) > 0)
		{
			size = 1 + 4;
			for(IDvrEncryptionInfo ei : encryptions)
			{
				size += 4 + ei.getSerializeSize();
			}
		}
		return size;
	}

	public void serialize(DataOutputStream output)
	{
		try
		{
			output.writeByte(1);
			int count = CollectionUtils.size(encryptions);
			output.writeInt(count);
			if(count > 0)
			{
				for(IDvrEncryptionInfo ei : encryptions)
				{
					byte[] data = ei.serialize();
					if(data != null)
					{
						output.writeInt(data.length);
						output.write(data);
					}
					else
					{
						output.writeInt(0);		// no data or error
					}
				}	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 59*35) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes into an in-memory stream; if serializing fails partway, the bytes already written are
	 * returned.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baOutput);
		serialize(dos);
		return baOutput.toByteArray();
	}

	/**
	 * Does nothing for an empty string or empty decoded bytes; otherwise the decoded entries are
	 * appended to the current list rather than replacing it.
	 */
	public void deserializeBase64(String eis)
	{
		try
		{
			if(StringUtils.isEmpty(eis))
				return;
			byte[] data = Base64.decode(eis);
			if(ArrayUtils.isEmpty(data))
				return;
			deserialize(data);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(7 * 15, "") + e.toString());
			e.printStackTrace();
		}
		return;
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Appends to the existing list. Entries with a length of 0 or less are skipped without reading
	 * data, and a null returned by the factory is added as it is.
	 */
	public void deserialize(ByteBuffer buf)
	{
		try
		{
			buf.get(); // version
			int size = buf.getInt();
			if(size > 0)
			{
				for(int i = 0;i < size;i++)
				{
					int dataLen = buf.getInt();
					if(dataLen > 0)
					{
						byte[] data = new byte[dataLen];
						buf.get(data, 0, dataLen);
						addEncryption(DvrEncryptionInfoFactory.deserialize(data));
					}	
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(97 - 29, "") + buf.capacity() + "" + buf.position() + FileChunk.getChars(54 - 25, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(33 + 110, ""), Base64.insert("", 9*7), CollectionUtils.size(encryptions), encryptions);
	}
}
