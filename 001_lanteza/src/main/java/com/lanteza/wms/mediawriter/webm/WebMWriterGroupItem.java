package com.lanteza.wms.mediawriter.webm;

// An open EBML master element: where its 8-byte size field is and where its data starts.
public class WebMWriterGroupItem
{
	/**
	 * Points at an 8-byte size field, so the size can be patched later without moving data.
	 */
	private int sizePosition = 0;
	private int dataPosition = 0;

	public WebMWriterGroupItem(int sizePosition, int dataPosition)
	{
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}
}
