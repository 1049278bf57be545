package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

// A scalar AMF value: number, boolean, string, date, XML, byte array, null or undefined.
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
	}

	public AMFDataItem(double value)
	{
		this.value = new Double(value);
		type = DATA_TYPE_NUMBER;
	}

	public AMFDataItem(int value)
	{
		// Stored as a Double, so a long above 2^53 loses precision.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.value = Boolean.valueOf(value);
		type = DATA_TYPE_BOOLEAN;
	}

	public AMFDataItem(Date value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
	}

	public AMFDataItem(byte[] value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
	}

	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		// Null values and strings that are not numbers convert to 0.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public int intValue()
	{
		// The narrowing cast truncates toward zero and clamps to the int range; NaN gives 0.
		return (int)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Only "true" in some case is true.
		if (value instanceof String)
			return Boolean.valueOf((String)value).booleanValue();
		// Null and undefined are false; a number is true when nonzero.
		return doubleValue() != 0;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out, context);
			else
				serializeAMF3(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				out.write(0);
				out.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(1);
				out.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_XML:
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				// A string over 65535 UTF-8 bytes goes out as a long string (12); XML always uses
				// 15 with a 32-bit length.
				if (type == DATA_TYPE_STRING && bytes.length <= 0xFFFF)
				{
					out.write(2);
					out.writeShort(bytes.length);
				}
				else
				{
					out.write(type == DATA_TYPE_STRING ? 12 : 15);
					out.writeInt(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case DATA_TYPE_DATE:
				out.write(11);
				out.writeDouble(((Date)value).getTime());
				// The time zone is always written as 0.
				out.writeShort(0);
				break;
			case DATA_TYPE_BYTEARRAY:
				out.write(17);
				// A byte array has no AMF0 form: marker 17, then the AMF3 value, then back to AMF0
				// for the rest.
				context.setObjectEncoding(3);
				serializeAMF3(out, context);
				context.setObjectEncoding(0);
				break;
			case DATA_TYPE_UNDEFINED:
				out.write(6);
				break;
			default:
				out.write(5);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws Exception
	{
		// Only XML, date and byte array values use the object table; strings use the string table,
		// while numbers and booleans are always inline.
		if (type == DATA_TYPE_XML || type == DATA_TYPE_DATE || type == DATA_TYPE_BYTEARRAY)
		{
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				out.write(type == DATA_TYPE_XML ? 11 : (type == DATA_TYPE_DATE ? 8 : 12));
				AMF3Utils.serializeInt(out, ref << 1);
				return;
			}
		}
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = doubleValue();
				int i = (int)d;
				// Integer form only for whole numbers from -2^28 to 2^28-1 that are not -0, since
				// 1 / -0.0 is negative infinity. 5.0 goes as 4 05, and 2^28 goes as a double.
				if (i == d && i >= -0x10000000 && i < 0x10000000 && !(d == 0 && 1 / d < 0))
				{
					out.write(4);
					AMF3Utils.serializeInt(out, i);
				}
				else
				{
					out.write(5);
					out.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(booleanValue() ? 3 : 2);
				break;
			case DATA_TYPE_STRING:
				out.write(6);
				context.writeString(out, (String)value);
				break;
			case DATA_TYPE_XML:
			{
				out.write(11);
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
				out.write(bytes);
				break;
			}
			case DATA_TYPE_DATE:
				out.write(8);
				// Header 1 means inline, not a reference.
				out.write(1);
				out.writeDouble(((Date)value).getTime());
				break;
			case DATA_TYPE_BYTEARRAY:
			{
				byte[] bytes = (byte[])value;
				out.write(12);
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
				out.write(bytes);
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(0);
				break;
			default:
				out.write(1);
				break;
		}
	}

	public String toString()
	{
		// Null and undefined items return null.
		if (value == null)
			return null;
		if (type == DATA_TYPE_BYTEARRAY)
			return "byte[" + ((byte[])value).length + "]";
		return value.toString();
	}
}
