/*
 * Creates a media caster from its definition: it loads the class named by the item, creates an
 * instance through its no-argument constructor, and calls `init` with the stream item, definition,
 * application instance, id and extension. Any failure is logged and the result is null, so callers
 * must check it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		try
		{
			Class<?> theClass = null;
			
			theClass = Class.forName(mediaCasterItem.getBaseClass());
			
			if (theClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.insert("", 13 - 6)+mediaCasterItem.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster)theClass.newInstance();
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 39 * 39)+mediaCasterItem.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterItem, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch (Exception e)
		{
			// Catches a missing class, a class that is not an `IMediaCaster`, a failed
			// construction or an exception from `init`; each is logged with the item's name, and
			// null is returned.
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 882 / 206)+mediaCasterItem.getName()+FileChunk.getChars(-29 - -27, "")+e.toString());
			e.printStackTrace(); 
		}

		return mediaCaster;
	}
}
