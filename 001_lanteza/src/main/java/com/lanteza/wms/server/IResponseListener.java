package com.lanteza.wms.server;

public interface IResponseListener
{
	/**
	 * Called when writing of a response starts and when it stops.
	 */
	public void onResponseWriteStart(RtmpResponseMessage responseMessage);
	public void onResponseWriteStop(RtmpResponseMessage responseMessage);
}
