package com.lanteza.wms.logging;

import org.apache.log4j.Level;

import com.lanteza.wms.stream.IMediaStream;

public interface ILogNotify
{
	public void onLog(Level level, String eventId, IMediaStream stream, String eventCategory, String eventType, int percentComplete, String eventMessage);
}
