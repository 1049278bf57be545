package com.lanteza.wms.httpstreamer.dvrrepeater;

// A DVR repeater message as bytes ready to be sent to an edge, with its packet type and timecode.
public class DvrRepeaterHolderSerialized
{
	public int type = 0;
	public long timecode = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
}
