package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase
{
	protected TranscoderStream stream = null;
	protected boolean logStop = false;

	/**
	 * stream is null until init is called.
	 */
	public void init(TranscoderStream stream)
	{
		this.stream = stream;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
