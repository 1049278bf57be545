/*
 * Adds media caster bookkeeping to live stream playback. init picks the caster type, taking the
 * parent stream's property when present and the built-in default otherwise, and looks up that
 * type's definition on the virtual host. startPlay and switchPlay register this player with the
 * application's caster streams before base playback starts. close unregisters it after the base
 * close. Each of these steps happens only when the parent stream reports media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay 	extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.insert("",-33 - -64);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		
		WMSProperties props = getParent().getProperties();

		if (props != null)
		{
			// The current default is passed as the fallback, so a missing property leaves the type
			// unchanged.
			mediaCasterType = props.getPropertyStr(FileChunk.getChars(57*61, ""), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streamMap.getAppInstance();
		
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged. The null value stays in the field and is what the
		// later register and unregister calls receive.
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.insert("",-25 - -53)+mediaCasterType);
		}
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("",77+87));
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}
	
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(-19 - -30, ""));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(49*37, ""));

		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

}
