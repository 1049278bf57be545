package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// An AMF strict (dense) array.
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public void add(AMFData data)
	{
		// A null is stored as a null item, so serialize never meets a null element.
		items.add(data == null ? new AMFDataItem() : data);
	}

	/**
	 * Unlike get, an index out of range throws here.
	 */
	public AMFData remove(int index)
	{
		return items.remove(index);
	}

	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// Registered before its elements so that back-references inside them resolve.
		context.addObject(this);
		int count = in.getInt();
		// The count is trusted only as far as the buffer goes; a count larger than the data gives
		// a shorter array.
		for (int i = 0; i < count && in.hasRemaining(); i++)
			add(AMFData.deserializeInnerObject(in, context));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(9);
				int ref = context.getObjectReference(this);
				// Same instance already written in this message: only its reference index goes
				// out.
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// Dense count with the inline flag, e.g. 3 items gives 7, then an empty string for
				// "no named members".
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				out.write(10);
				out.writeInt(items.size());
			}
			for (AMFData data : items)
				data.serialize(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return items.toString();
	}
}
