package com.lanteza.wms.mediareader.webm;

// State of one WebM parse: who is told about the elements found.
public class WebMReaderContext
{
	/**
	 * Null means nobody is told; parseTrackEntry still reads the whole entry, then returns without
	 * notifying.
	 */
	private WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
