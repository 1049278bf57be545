package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public synchronized TranscoderSessionDataEncode addEncodeSession(String name)
	{
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
		encodes.put(name, encode);
		return encode;
	}

	public synchronized TranscoderSessionDataEncode getEncode(String name)
	{
		return encodes.get(name);
	}
}
