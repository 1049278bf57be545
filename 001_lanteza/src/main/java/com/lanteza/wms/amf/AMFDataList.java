/*
 * Holds an ordered list of AMF values and converts it to and from bytes. Deserializing reads
 * values one after another until the buffer is empty and appends each one that decodes.
 * Serializing writes pad bytes if given, then each item in order. Before an item that needs it,
 * serializing writes an AMF3 switch marker and lifts the context's object encoding to the target.
 * The encoding is reset to 0 after each item in both directions, so a switch covers only the one
 * item after it. Index-based getters return null, 0 or false for missing positions instead of
 * throwing.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	private List items = new ArrayList();

	public AMFDataList()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataList(byte data[])
	{
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte data[], int offset, int size)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data,offset,size));
	}

	public AMFDataList(ByteBuffer buff)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buff);
	}

	public AMFDataList(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buff, contextDeserialize);
	}
	
	/**
	 * Returns null for an index at or past the end; otherwise removes that element, shifts later
	 * ones down one place and returns the removed value.
	 */
	public AMFData remove(int index)
	{
		if(index <  items.size())
			return (AMFData)items.remove(index);
		else
			return null;
	}
	
	public int size()
	{
		return items.size();
	}

	
	public void add(AMFData data)
	{
		items.add(data);
	}

	public void add(String data) 
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add(double data) 
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add(int data) 
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add(long data) 
	{
		items.add(new AMFDataItem(data));
	}

	public void add(Date data) 
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add(boolean data) 
	{
		items.add(new AMFDataItem(data));
	}

	/**
	 * Follows List.add, so an index equal to size() appends, and later elements shift up by one.
	 */
	public void add(int index, AMFData data)
	{
		items.add(index,data);
	}

	public void add(int index, String data) 
	{
		items.add(index, new AMFDataItem(data));
	}
	
	public void add(int index, double data) 
	{
		items.add(index, new AMFDataItem(data));
	}
	
	public void add(int index, int data) 
	{
		items.add(index, new AMFDataItem(data));
	}
	
	public void add(int index, long data) 
	{
		items.add(index, new AMFDataItem(data));
	}

	public void add(int index, Date data) 
	{
		items.add(index, new AMFDataItem(data));
	}
	
	public void add(int index, boolean data) 
	{
		items.add(index, new AMFDataItem(data));
	}

	/**
	 * There is no bounds check here, so an index outside 0..size()-1 throws from List.set.
	 */
	public void set(int index, AMFData data)
	{
		items.set(index,data);
	}

	public void set(int index, String data) 
	{
		items.set(index,new AMFDataItem(data));
	}
	
	public void set(int index, double data) 
	{
		items.set(index,new AMFDataItem(data));
	}
	
	public void set(int index, int data) 
	{
		items.set(index,new AMFDataItem(data));
	}
	
	public void set(int index, long data) 
	{
		items.set(index,new AMFDataItem(data));
	}

	public void set(int index, Date data) 
	{
		items.set(index,new AMFDataItem(data));
	}
	
	public void set(int index, boolean data) 
	{
		items.set(index,new AMFDataItem(data));
	}

	/**
	 * Returns -1 in three cases: the index is past the end, the stored element is null, or the
	 * lookup throws. A negative index ends up in the last case, where the exception is logged
	 * before returning -1.
	 */
	public int getType(int index)
	{
		try
		{
			if (index<items.size())
			{
				AMFData data = (AMFData)items.get(index);
				return data==null ? -1 : data.getType();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(683 / 107, "")+e.toString());
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * An index past the end returns null without logging. A negative index makes List.get throw,
	 * and that is caught, logged and also turned into null.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index<items.size())
				return (AMFData)items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", 51 * 11)+e.toString());
			e.printStackTrace();
		}
		return null;
	}	

	/**
	 * The typed getters cast outside any try, so the element must be an AMFDataItem. A nested
	 * object or list at that index throws ClassCastException. A missing index gives the default
	 * value.
	 */
	public String getString(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.toString() : null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.longValue() : 0L;
	}
	
	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.doubleValue() : 0;
	}
	
	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.floatValue() : 0;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.shortValue() : 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.byteValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.booleanValue() : false;
	}

	/**
	 * Returns the stored Date only when the item's type is DATA_TYPE_DATE. For example, a string
	 * item at the index gives null rather than a parsed date.
	 */
	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item != null && item.getType() == DATA_TYPE_DATE ? (Date)item.getValue() : null;
		return null;
	}
	
	/**
	 * Null for a missing index; any element that is not an AMFDataObj makes the cast throw.
	 */
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj)get(index);
	}

	public void deserialize(ByteBuffer in)
	{
		deserialize(in, AMFData.createContextDeserialize());
	}
	
	/**
	 * Appends to the existing items rather than replacing them, so calling this twice concatenates
	 * both inputs.
	 */
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			while (in.hasRemaining())
			{
				// The decoder consumes bytes from the current position. A null result is logged
				// and skipped, and the loop continues from wherever the position now is.
				AMFData data = AMFData.deserializeInnerObject(in, contextDeserialize);
				if (data != null)
				{
					items.add(data);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(27 + 90, ""));
				}
				// Clears any AMF3 switch read with the previous value, so the next value is
				// decoded as AMF0 unless it carries its own switch.
				contextDeserialize.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Items decoded before the failure stay in the list. In debug mode the dump shows the
			// whole backing array, which for a wrapped slice includes bytes outside
			// offset..offset+size.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.getChars(924 / 140, "") + in.position() + "" + in.limit() + Base64.insert("", 738 / 219) + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.insert("", 15 - 34)+DebugUtils.formatBytes(in.array())+Base64.insert("", 39 - 43));
				e.printStackTrace();
			}
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out,AMFData.createContextSerialize(0), null);
	}
	
	public void serialize(DataOutputStream out, int targetObjectEncoding)
	{
		serialize(out, targetContext(targetObjectEncoding), null);
	}

	// items start in AMF0 and switch to the target encoding where they need it, as the loop below expects
	private static AMFDataContextSerialize targetContext(int targetObjectEncoding)
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(targetObjectEncoding);
		return context;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		serialize(out, contextSerialize, null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize, byte pad[])
	{
		try
		{
			// Pad bytes go out before any item and before any switch marker.
			if (pad != null)
				out.write(pad);
			
			// Read once, so every item in the loop is compared against the same target encoding.
			int currContextSerializeTargetEncoding = contextSerialize.getTargetEncoding();
			Iterator<AMFData> iter = items.iterator();
			while (iter.hasNext())
			{
				AMFData obj = iter.next();
				// For example, with target 3 and object encoding 0, an item for which
				// triggerAMF3Switch is true gets the switch byte first and is written as AMF3. An
				// item for which it is false is written as plain AMF0.
				if (contextSerialize.getObjectEncoding()<currContextSerializeTargetEncoding)
				{
					if (triggerAMF3Switch(obj))
					{
						out.write(DATA_TYPE_AMF3_SWITCH);
						contextSerialize.setObjectEncoding(currContextSerializeTargetEncoding);
					}
				}
				obj.serialize(out,contextSerialize);
				contextSerialize.setObjectEncoding(0);	// each item starts out in AMF0 again
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", 942 / 205)+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}
	
	public byte[] serialize(int targetObjectEncoding)
	{
		return serialize(targetContext(targetObjectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize contextSerialize)
	{
		return serialize(contextSerialize, null);
	}

	/**
	 * Errors are caught and logged inside the stream overload, so the returned array may hold only
	 * the bytes written before the failure.
	 */
	public byte[] serialize(AMFDataContextSerialize contextSerialize, byte pad[])
	{
		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baOut);
		serialize(out,contextSerialize, pad);
		return baOut.toByteArray();
	}
	
	/**
	 * Returns the backing list itself, not a copy, so changes through it change this object.
	 */
	public Object getValue() 
	{
		return items;
	}

	/**
	 * Lists one line per element, prefixed with its zero-based position, and uses one separator
	 * for objects and another for all other types. Every element must be non-null, because getType
	 * is called on each.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(1199 / 242, ""));
		int i=0;
		Iterator<AMFData> iter = items.iterator();
		while (iter.hasNext())
		{
			AMFData data = iter.next();
			if (data.getType() == DATA_TYPE_OBJECT)
			{
				sb.append(""+i+Base64.insert("", 969 / 154)+data.toString()+"\n");
			}
			else
			{
				sb.append(""+i+FileChunk.getChars(19 + 33, "")+data.toString()+"\n");
			}
			i++;
		}
		return sb.toString();
	}
}
