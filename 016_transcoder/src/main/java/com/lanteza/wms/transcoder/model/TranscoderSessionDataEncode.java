package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = null;

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
