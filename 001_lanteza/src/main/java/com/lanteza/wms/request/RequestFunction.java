package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// A received RTMP message (command, data or shared object) assembled from its chunks.
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
		message = null;
	}

	public byte[] getData()
	{
		return data.toByteArray();
	}

	public boolean isPartial()
	{
		return data.size() < size;
	}

	// AMF3 command (17) and data (15) messages carry one format byte before their AMF0 values
	public AMFDataList getMessage()
	{
		if (message == null && !isPartial())
		{
			byte[] bytes = getData();
			int offset = (type == 17 || type == 15) && bytes.length > 0 ? 1 : 0;
			message = new AMFDataList(ByteBuffer.wrap(bytes, offset, bytes.length - offset), AMFData.createContextDeserialize());
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
