/*
 * Creates a media list reader by name. It looks up the lowercased name in the reader list,
 * instantiates the definition's class by reflection, and hands the reader its definition and a
 * freshly built property set. When the name is unknown or any step throws, the failure is logged
 * and null is returned.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory 
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
	{
		IMediaListReader mediaReader = null;
		try
		{
			// A null name throws here, which the catch below turns into a logged error and a null
			// result.
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReaderName.toLowerCase());

			if (mediaReaderDef != null)
			{
				Class c = Class.forName(mediaReaderDef.getBaseClass());
				// Needs a public no-argument constructor; a failure there lands in the catch.
				mediaReader = (IMediaListReader)c.newInstance();
				
				if (mediaReader != null)
				{
					// The reader gets a new property object filled first from the definition and
					// then from the application, not the definition's own object.
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(props);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.insert("", -24-(-28))+mediaReaderName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.getChars(112,"")+e.toString());
		}
		
		return mediaReader;
	}

}
