package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// An AMF object: named members kept in insertion order (AMF0 object/typed object, AMF3 dynamic object).
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Members are looked up by name, and order keeps insertion order. Overwriting a name keeps its
	 * first position.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	private String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public Object getValue()
	{
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		return index >= 0 && index < order.size() ? members.get(order.get(index)) : null;
	}

	public String getKey(int index)
	{
		return index >= 0 && index < order.size() ? order.get(index) : null;
	}

	public List<String> getKeys()
	{
		// The live list, not a copy: changing it directly breaks its match with members.
		return order;
	}

	public String getString(String name)
	{
		AMFData data = members.get(name);
		return data == null ? null : data.toString();
	}

	public double getDouble(String name)
	{
		AMFData data = members.get(name);
		// A member that is missing or not an item reads as 0, and as false in getBoolean.
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public int getInt(String name)
	{
		return (int)getDouble(name);
	}

	public long getLong(String name)
	{
		return (long)getDouble(name);
	}

	public boolean getBoolean(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).booleanValue() : false;
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public void put(String name, AMFData data)
	{
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, data == null ? new AMFDataItem() : data);
	}

	public void put(String name, String data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, int data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, long data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, double data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, boolean data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, Date data)
	{
		put(name, new AMFDataItem(data));
	}

	public AMFData remove(String name)
	{
		// Linear search of the order list.
		order.remove(name);
		return members.remove(name);
	}

	protected boolean isObjEnd(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// After a zero-length name only byte 9 ends the object; any other byte means a real member
		// named "".
		if (in.hasRemaining() && in.get(in.position()) == 9)
		{
			in.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				deserializeAMF3(in, context);
				return;
			}
			// Registered before its members so that nested references back to it resolve.
			context.addObject(this);
			// Needs at least a 2-byte name length and a marker. With fewer bytes left the loop
			// ends without an end marker.
			while (in.remaining() >= 3)
			{
				int len = in.getShort() & 0xFFFF;
				if (len == 0 && isObjEnd(in, context))
					break;
				String name = AMF3Utils.readUTF(in, len);
				AMFData data = AMFData.deserializeInnerObject(in, context);
				// Null only when the buffer ran out after the name, so the member is dropped.
				if (data != null)
					put(name, data);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the partly read object is kept.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("deserialize: " + e.toString());
		}
	}

	private void deserializeAMF3(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// The header comes through intData when the value reader has already consumed it.
		int ref = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(in);
		Object[] traits;
		// Bit 1 clear means traits reference ref >> 2; otherwise bit 3 marks dynamic and ref >> 4
		// is the sealed member count.
		if ((ref & 2) == 0)
			traits = context.getTraits(ref >> 2);
		else
		{
			boolean dynamic = (ref & 8) != 0;
			String name = AMF3Utils.deserializeString(in, context);
			String[] sealed = new String[ref >> 4];
			for (int i = 0; i < sealed.length; i++)
				sealed[i] = AMF3Utils.deserializeString(in, context);
			traits = new Object[]{name, sealed, Boolean.valueOf(dynamic)};
			context.addTraits(traits);
		}
		// Added after the traits but before member values, the same point at which the writer
		// registers it.
		context.addObject(this);
		String name = (String)traits[0];
		if (name != null && name.length() > 0)
			className = name;
		String[] sealed = (String[])traits[1];
		for (int i = 0; i < sealed.length; i++)
			put(sealed[i], AMFData.deserializeInnerObject(in, context));
		if (((Boolean)traits[2]).booleanValue())
		{
			while (true)
			{
				String key = AMF3Utils.deserializeString(in, context);
				// An empty key ends the dynamic members.
				if (key.length() == 0)
					break;
				put(key, AMFData.deserializeInnerObject(in, context));
			}
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(10);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// 0x0B is an inline object with inline traits, dynamic, with no sealed members;
				// every member then goes out as a name/value pair.
				out.write(0x0B);
				context.writeString(out, className == null ? "" : className);
				Iterator<String> iter = order.iterator();
				while (iter.hasNext())
				{
					String name = iter.next();
					context.writeString(out, name);
					members.get(name).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
				return;
			}
			// With a class name it is written as a typed object (16) with a 16-bit name length, as
			// case 16 reads it back.
			if (className != null)
			{
				out.write(16);
				out.writeUTF(className);
			}
			else
				out.write(3);
			Iterator<String> iter = order.iterator();
			while (iter.hasNext())
			{
				String name = iter.next();
				byte[] key = name.getBytes(StandardCharsets.UTF_8);
				out.writeShort(key.length);
				out.write(key);
				members.get(name).serialize(out, context);
			}
			// An empty name followed by marker 9 ends the object.
			out.writeShort(0);
			out.write(9);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("{");
		Iterator<String> iter = order.iterator();
		while (iter.hasNext())
		{
			String name = iter.next();
			sb.append(name).append(": ").append(members.get(name));
			if (iter.hasNext())
				sb.append(", ");
		}
		return sb.append("}").toString();
	}
}
