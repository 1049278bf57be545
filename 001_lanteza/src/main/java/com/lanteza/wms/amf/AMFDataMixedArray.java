/*
 * Reads and writes an array whose values have both string keys and integer keys, stored in the
 * inherited members map and order list. The AMF3 form is a count of dense values, then name/value
 * pairs ended by an empty name, then the dense values in index order; they are stored under keys
 * "0", "1" and so on. The AMF0 form is marker 8, a 4-byte count, UTF name/value pairs and an end
 * marker. Both decoders register this object in the context's reference table before reading any
 * child.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{

	public AMFDataMixedArray()
	{
		type = DATA_TYPE_MIXED_ARRAY;
	}

	public AMFDataMixedArray(byte data[])
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte data[], int offset, int size)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data,offset,size));
	}

	public AMFDataMixedArray(ByteBuffer buff)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buff);
	}

	public AMFDataMixedArray(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buff, contextDeserialize);
	}
	
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			// AMF3
			if (!contextDeserialize.isAMF0())
			{
				// If the context already holds an int read earlier, that is the header; otherwise
				// it is read from the stream. For example, header 7 has its low bit set, meaning
				// inline, and shifts down to 3 dense values.
				int ref = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.insert("", 38 - -5));
				ref = ref >> 1;
				
				// Registering before reading the children lets a nested value refer back to this
				// array by its reference index.
				contextDeserialize.addObject(this);
				
				String name; 
	            while (true) 
	            {
	                name = AMF3Utils.deserializeString(in, contextDeserialize);
	                if (name.length() == 0)
	                	break;
	                AMFData data = AMFData.deserializeInnerObject(in, contextDeserialize);
	                if (data != null)
	                {
	                	members.put(name, data);
	                	// Removing before re-adding keeps one order entry per name and moves a
	                	// repeated name to the end.
	                	order.remove(name);
		                order.add(name);
	                }
	            }
	            for (int i=0;i<ref;i++)
	            {
	                AMFData data = AMFData.deserializeInnerObject(in, contextDeserialize);
	                if (data != null)
	                {
	                	name = new String(i+"");
	                	members.put(name, data);
	                	order.remove(name);
		                // Dense value i is inserted at position i of the order, so indexed entries
		                // come before the named ones.
		                order.add(i, name);
	                }
	            }
	            
	            return;
			}
			
			contextDeserialize.addObject(this);
			
			// The count is skipped; entries are read until the end marker or until fewer than 3
			// bytes remain, which is the size of the end marker this class writes itself.
			in.getInt();	// ecma array length, not used
			
			String name = null;
			while (in.remaining()>=3)
			{
				int len = BufferUtils.getUnsignedShort(in);
				// A zero length counts as the end only if isObjEnd agrees; otherwise the entry is
				// stored under the empty-string key.
				if (len == 0 && isObjEnd(in, contextDeserialize))
				{
					break;
				}
				else
				{
					name = null;
					if (len > 0)
					{
						byte b[] = new byte[len];
						in.get(b);
						name = new String(b, FileChunk.getChars(96 + 81, ""));
					}
					else
					{
						name = new String();					
					}
					AMFData data = AMFData.deserializeInnerObject(in, contextDeserialize);
					if (data != null)
					{
						members.put(name, data);
						order.add(name);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.insert("", 126 - 43));
					}
				}
			}					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.getChars(17 * 29, "")+in.capacity()+""+in.position()+FileChunk.getChars(-48 - -18, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public void serialize(DataOutputStream out)
	{
		serialize(out,AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int targetObjectEncoding)
	{
		// The encoding goes straight into createContextSerialize rather than being set as a
		// target, so passing 3 selects the AMF3 branch directly.
		serialize(out, AMFData.createContextSerialize(targetObjectEncoding));
	}
	
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (!contextSerialize.isAMF0())
			{
				out.write(9);

				int objRefIndex = contextSerialize.getObjectReference(this);
				if (objRefIndex < 0)
				{
					// Works on a copy so that separating the dense part leaves the real order
					// untouched.
					List<String> tempOrder = new ArrayList<String>(this.order);
					
					int refId = 0;
					int len = tempOrder.size();
					// Counts the keys "0", "1", … that are present in unbroken sequence. For
					// example, order [0, 1, 3, name] gives refId 2, and "3" and "name" are written
					// as named entries.
					for (int i=0;i<len;i++)
					{
						String key = ""+i;
						if (!tempOrder.contains(key))
							break;
						tempOrder.remove(key);
						refId++;
					}
					
					// inline
					AMF3Utils.serializeInt(out, ((refId) << 1) | 0x01);
				
					Iterator<String> iter = tempOrder.iterator();
					while (iter.hasNext())
					{
						String name = iter.next();					
						contextSerialize.writeString(out, name);
						AMFData obj = members.get(name);
						obj.serialize(out, contextSerialize);
					}
					AMF3Utils.serializeZeroLengthString(out);
					
					// The dense values are written after the empty-name terminator, in index
					// order, which matches what deserialize reads back.
					for (int i=0;i<refId;i++)
					{
						String key = ""+i;
						AMFData obj = members.get(key);
						obj.serialize(out, contextSerialize);
					}
				}
				else
				{
					// reference
					AMF3Utils.serializeInt(out, objRefIndex << 1);
				}
				
				return;
			}
			
			out.write(8);

			// The count is the largest integer key plus one, or 0 if no key is an integer. For
			// example, keys "0", "2" and "x" give 3. Keys that fail to parse are skipped by the
			// empty catch.
			int sizeMax = 0;
			Iterator<String> keys = order.iterator();
			boolean intKeys = false;
			while (keys.hasNext())
			{
				try
				{
					int i = Integer.parseInt(keys.next());
					if (i > sizeMax)
						sizeMax = i;
					intKeys = true;
				}
				catch (Exception e)
				{
				}
			}
			if (intKeys)
				sizeMax++;
			
			out.writeInt(sizeMax);
			keys = order.iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				// writeUTF puts a 2-byte length before the name, which matches the unsigned-short
				// length that deserialize reads.
				out.writeUTF(key);
				AMFData obj = members.get(key);
				obj.serialize(out, contextSerialize);
			}
			// A zero-length name followed by byte 9 is the end marker that deserialize stops on.
			out.writeShort(0);
			out.write(9);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.getChars(53 * 41, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 55 * 61));
		int i=0;
		Iterator<String> keys = order.iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			AMFData data = members.get(key);
			if (i>0)
				sb.append(Base64.insert("", 919 / 156));
			
			// Strings, dates, XML and byte arrays are joined to their key with one separator and
			// all other types with another. Every key in the order must have a member, because
			// getType is called on each.
			switch(data.getType())
			{
				case DATA_TYPE_STRING:
				case DATA_TYPE_DATE:
				case DATA_TYPE_XML:
				case DATA_TYPE_BYTEARRAY:
					sb.append(key + FileChunk.getChars(75 - 63, "")+data.toString()+"");
					break;
				default:
					sb.append(key + FileChunk.getChars(-58 - 40, "")+data.toString());
					break;
			}
			i++;
		}
		sb.append("");
		return sb.toString();
	}
	
}
