/*
 * Abstract base for a per-session index. It holds the application context and instance, the stream
 * name and extension, the HTTP session and the play window. The seven-argument init stores these
 * values. The no-argument init reads the chunk duration target from properties, and does so only
 * once. adjustStreamName resolves a play alias and strips the extension part, so subclasses can
 * turn stored names into playable ones. Subclasses are expected to set the stream field
 * themselves, since nothing here assigns it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Pairs a sequence number with a payload string; nothing in this file creates one.
	 */
	class ABSTCacheItem
	{
		int			sequence	= 0;
		String		payload		= null;

		public ABSTCacheItem(int s, String p)
		{
			sequence = s;
			payload = p;
		}
	}

	protected boolean								init				= true;
	protected IHTTPStreamerApplicationContext		appContext			= null;
	protected IApplicationInstance					appInstance			= null;
	protected String								streamExt			= null;
	protected String								streamName			= null;
	protected IMediaStream							stream				= null;
	protected IHTTPStreamerSession					httpStreamerSession	= null;

	/**
	 * Default target, replaced in init() when any of the four looked-up properties is present.
	 */
	protected int									chunkDurationTarget	= 10000;

	/**
	 * 65 * 1024 = 66560, the default returned by getMaxSMILFileSize until setMaxSMILFileSize
	 * changes it.
	 */
	protected long									maxFileSize			= 65 * 1024;

	protected long									playStart			= 0;
	/**
	 * -1 is the default when the caller gives no duration.
	 */
	protected long									playDuration		= -1;

	public HTTPStreamerSanJoseIndexBase()
	{
	}

	/**
	 * appContext must be non-null, because its application instance is fetched right away; url is
	 * accepted but not kept.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String url, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	protected String adjustStreamName(String s)
	{
		String separator = FileChunk.getChars(598 / 94, "");

		// Requires appInstance to be an ApplicationInstance, or the cast throws; a null alias
		// result makes the method return null.
		String newStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(s, httpStreamerSession);
		if (newStreamName != null)
		{
			// params[0] is the name part with the extension split off using the separator above.
			String[] params = ModuleUtils.decodeStreamExtension(newStreamName, separator);
			newStreamName = params[0];

			String extMarker = FileChunk.getChars(110 + 88, "");
			// Names containing the marker are kept whole; otherwise the name is cut before the
			// position the next search finds, when it finds one.
			boolean isHLExt = newStreamName.indexOf(extMarker) >= 0;
			if (!isHLExt)
			{
				int endPlaypathIdx = newStreamName.indexOf("");
				if (endPlaypathIdx >= 0)
				{
					String playParams = newStreamName.substring(endPlaypathIdx + 1);
					newStreamName = newStreamName.substring(0, endPlaypathIdx);
				}
			}
		}

		return newStreamName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		// The flag makes this run once; later calls leave chunkDurationTarget as already set.
		if (init)
		{
			WMSProperties appContextProperties = appContext.getProperties();
			WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();

			// Each lookup passes the current value as its default, so the last key found wins. For
			// example, if only the first key is set to 6000, the result is 6000; with none set it
			// stays 10000.
			chunkDurationTarget = appContextProperties.getPropertyInt(FileChunk.getChars(12 - 57, ""), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(Base64.insert("", 9 + 74), chunkDurationTarget);
			
			chunkDurationTarget = appContextProperties.getPropertyInt(FileChunk.getChars(30 + 68, ""), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(FileChunk.getChars(29 * 15, ""), chunkDurationTarget);
			
			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxSmilFileSize)
	{
		this.maxFileSize = maxSmilFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String s)
	{
		return s;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long _playStart)
	{
		this.playStart = _playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long _playDuration)
	{
		this.playDuration = _playDuration;
	}
}
