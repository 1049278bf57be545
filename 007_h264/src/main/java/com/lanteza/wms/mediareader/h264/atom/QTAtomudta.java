package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// User data: payload type of a hint track, hint info entries and the track name.
public class QTAtomudta extends QTAtom
{
	/**
	 * -1 means no payload type was set.
	 */
	private int paytType = -1;
	private String paytStr = null;
	private String name = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void addHinfData(String tag, byte[] data)
	{
		// A repeated tag replaces the data stored earlier.
		hinfData.put(tag, data);
	}
}
