/*
 * Creates a media writer by lowercased name from the writer list. It instantiates the definition's
 * class by reflection and gives the writer its definition and parent stream. An unknown name or
 * any failure is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory 
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriterName, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;

		try
		{
			// A null name throws here, and the catch returns null.
			String writerName = mediaWriterName.toLowerCase();

			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(writerName);
			if (mediaWriterDef != null)
			{
				Class<?> c = Class.forName(mediaWriterDef.getBaseClass());
				mediaWriter = (IMediaWriter)c.newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					// The writer's parent stream is set right after creation.
					mediaWriter.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.insert("", -26-(-43))+mediaWriterName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.insert("", 267/78)+e.toString());
		}
		
		return mediaWriter;
	}
}
