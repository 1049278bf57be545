package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

// Writing state of one AMF message: encoding in force, the target encoding and the AMF3 reference tables.
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	private Map<String, Integer> strings = new HashMap<String, Integer>();
	/**
	 * Keyed by identity: the same instance written twice becomes a reference, while distinct
	 * instances are always written in full.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	// each switch from AMF0 into AMF3 starts fresh AMF3 reference tables
	public void setObjectEncoding(int objectEncoding)
	{
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			strings.clear();
			objects.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * The first call registers the value and returns -1, telling the caller to write it inline.
	 * Indexes follow the order of first writes, which must match the order in which the reader
	 * adds objects.
	 */
	public int getObjectReference(AMFData data)
	{
		Integer index = objects.get(data);
		if (index != null)
			return index.intValue();
		objects.put(data, new Integer(objects.size()));
		return -1;
	}

	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Empty strings are never referenced, matching the reader, which never tables them.
		if (value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = strings.get(value);
		if (index != null)
		{
			// Reference form: index shifted left with the low bit clear.
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		strings.put(value, new Integer(strings.size()));
		AMF3Utils.serializeUTF(out, value);
	}
}
