package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// Reading state of one AMF message: encoding in force and the AMF3 reference tables.
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private boolean intData = false;
	private int intDataValue = 0;
	private List<String> strings = new ArrayList<String>();
	/**
	 * AMF0 and AMF3 keep separate object tables; only the AMF3 ones are cleared when switching.
	 */
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<Object[]> traits = new ArrayList<Object[]>();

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
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isIntData()
	{
		return intData;
	}

	/**
	 * Carries an AMF3 header already read by one reader to the next; clearIntData consumes it
	 * exactly once.
	 */
	public void setIntData(int value)
	{
		intData = true;
		intDataValue = value;
	}

	public int clearIntData()
	{
		intData = false;
		return intDataValue;
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		// A string reference out of range reads as "" instead of throwing.
		return index < strings.size() ? strings.get(index) : "";
	}

	public void addObject(AMFData data)
	{
		(isAMF0() ? objects0 : objects).add(data);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> table = isAMF0() ? objects0 : objects;
		// An object reference out of range reads as a new null item.
		return index < table.size() ? table.get(index) : new AMFDataItem();
	}

	public void addTraits(Object[] trait)
	{
		traits.add(trait);
	}

	public Object[] getTraits(int index)
	{
		// An unknown traits index throws, unlike strings and objects.
		return traits.get(index);
	}
}
