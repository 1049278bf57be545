package com.lanteza.wms.mediacaster;

// Raw bytes read from a media caster connection
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
