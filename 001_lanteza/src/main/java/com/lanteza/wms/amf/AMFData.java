package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;

// Base of every AMF value: type codes, AMF0/AMF3 value dispatch and the serialize contexts.
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3_SWITCH = 17;
	public static final int DATA_TYPE_BYTEARRAY = 34;

	protected int type = DATA_TYPE_NULL;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize);

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True when the value or anything nested in it is a byte array, which has no AMF0 form. The
	 * search stops at the first one found.
	 */
	protected static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		if (data.getType() == DATA_TYPE_BYTEARRAY)
			return true;
		if (data instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj)data;
			Iterator<String> iter = obj.getKeys().iterator();
			while (iter.hasNext())
			{
				if (triggerAMF3Switch(obj.get(iter.next())))
					return true;
			}
		}
		else if (data instanceof AMFDataArray)
		{
			AMFDataArray array = (AMFDataArray)data;
			for (int i = 0; i < array.size(); i++)
			{
				if (triggerAMF3Switch(array.get(i)))
					return true;
			}
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// Returns null on an empty buffer: arrays store that as a null item and objects drop the
		// member.
		if (!in.hasRemaining())
			return null;
		int marker = in.get() & 0xFF;
		// Once in AMF3, every marker is read as an AMF3 type code.
		if (!context.isAMF0())
			return deserializeAMF3(marker, in, context);

		switch (marker)
		{
			case 0:
				return new AMFDataItem(in.getDouble());
			case 1:
				return new AMFDataItem(in.get() != 0);
			case 2:
				// The AMF0 string length is unsigned 16 bits; long string and XML use a signed
				// 32-bit length, and readUTF rejects a negative or overrunning length.
				return new AMFDataItem(AMF3Utils.readUTF(in, in.getShort() & 0xFFFF));
			case 12:
				return new AMFDataItem(AMF3Utils.readUTF(in, in.getInt()));
			case 15:
			{
				AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF(in, in.getInt()));
				item.type = DATA_TYPE_XML;
				return item;
			}
			case 3:
			{
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(in, context);
				return obj;
			}
			case 16:
			{
				String className = AMF3Utils.readUTF(in, in.getShort() & 0xFFFF);
				AMFDataObj obj = new AMFDataObj();
				obj.setClassName(className);
				obj.deserialize(in, context);
				return obj;
			}
			case 8:
				return new AMFDataMixedArray(in, context);
			case 10:
			{
				AMFDataArray array = new AMFDataArray();
				array.deserialize(in, context);
				return array;
			}
			case 11:
			{
				double ms = in.getDouble();
				// The time zone field is read and ignored.
				in.getShort();
				return new AMFDataItem(new Date((long)ms));
			}
			case 7:
				// Unsigned 16-bit index into the AMF0 object table; an index out of range yields a
				// null item.
				return context.getObject(in.getShort() & 0xFFFF);
			case 6:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 17:
			{
				// Marker 17 covers only the next value. Each switch into AMF3 clears the AMF3
				// tables, so references never cross two switched values.
				context.setObjectEncoding(3);
				AMFData data = deserializeInnerObject(in, context);
				context.setObjectEncoding(0);
				return data;
			}
			case 5:
			default:
				// An unknown marker reads no payload, so parsing goes on from the very next byte.
				if (marker != 5)
					WMSLoggerFactory.getLogger(AMFData.class).warn("AMF0 marker " + marker);
				return new AMFDataItem();
		}
	}

	private static AMFData deserializeAMF3(int marker, ByteBuffer in, AMFDataContextDeserialize context)
	{
		switch (marker)
		{
			case 0:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 2:
				return new AMFDataItem(false);
			case 3:
				return new AMFDataItem(true);
			case 4:
			{
				int value = AMF3Utils.deserializeInt(in);
				// Sign-extends the 29-bit value from bit 28: 0x1FFFFFFF becomes -1.
				if ((value & 0x10000000) != 0)
					value |= 0xE0000000;
				return new AMFDataItem(value);
			}
			case 5:
				return new AMFDataItem(in.getDouble());
			case 6:
				return new AMFDataItem(AMF3Utils.deserializeString(in, context));
			case 7:
			// Both markers are read as XML text, and inline values join the object table.
			case 11:
			{
				int ref = AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF(in, ref >> 1));
				item.type = DATA_TYPE_XML;
				context.addObject(item);
				return item;
			}
			case 8:
			{
				int ref = AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				AMFDataItem item = new AMFDataItem(new Date((long)in.getDouble()));
				context.addObject(item);
				return item;
			}
			case 9:
			{
				int ref = AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				// The array is dense only when the next byte is 1, the empty string ending its
				// named part. Otherwise the header is handed to the mixed array reader through
				// intData.
				if (in.hasRemaining() && in.get(in.position()) == 1)
				{
					in.get();
					AMFDataArray array = new AMFDataArray();
					// Registered before its elements so that nested back-references resolve to it.
					context.addObject(array);
					for (int i = 0; i < (ref >> 1); i++)
						array.add(deserializeInnerObject(in, context));
					return array;
				}
				context.setIntData(ref);
				return new AMFDataMixedArray(in, context);
			}
			case 10:
			{
				int ref = AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				// Passes the header already read here, so the object reader does not read it
				// again.
				context.setIntData(ref);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(in, context);
				return obj;
			}
			case 12:
			{
				int ref = AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				// Length is checked before allocating, so a huge count cannot reserve memory for
				// bytes that are not there.
				if (ref >> 1 > in.remaining())
					throw new BufferUnderflowException();
				byte[] bytes = new byte[ref >> 1];
				in.get(bytes);
				AMFDataItem item = new AMFDataItem(bytes);
				context.addObject(item);
				return item;
			}
			case 1:
			default:
				if (marker != 1)
					WMSLoggerFactory.getLogger(AMFData.class).warn("AMF3 marker " + marker);
				return new AMFDataItem();
		}
	}
}
