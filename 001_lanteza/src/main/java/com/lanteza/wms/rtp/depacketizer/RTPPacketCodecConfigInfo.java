package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

// H.264 parameter sets found in a depacketized frame
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
