/*
 * Creates a media reader by name from the reader list. It instantiates the definition's class by
 * reflection, gives the reader the definition and a merged property set, and then tells the
 * application instance the reader exists. An unknown name or any failure is logged and yields
 * null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
    public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
    {
        IMediaReader mediaReader = null;
        try
        {
            // A null name throws here and is handled by the catch, so the caller gets null.
            String readerName = mediaReaderName.toLowerCase();

            MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(readerName);
            if (mediaReaderDef != null)
            {
                Class<?> c = Class.forName(mediaReaderDef.getBaseClass());
                mediaReader = (IMediaReader) c.newInstance();

                if (mediaReader != null)
                {
                    // A new property object is filled from the definition's properties and then
                    // the application's, so the definition's own set is not handed to the reader.
                    WMSProperties props = new WMSProperties();
                    WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
                    WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
                    mediaReader.setMediaReaderItem(mediaReaderDef);
                    mediaReader.setProperties(props);
                    // The application is notified only after the definition and properties are
                    // set, so it receives a configured reader.
                    appInstance.notifyMediaReaderCreate(mediaReader);
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.insert("", 89-18)+mediaReaderName);
            }
        }
        catch (Exception e)
        {
        	// Catches class lookup, instantiation and cast failures alike, leaving mediaReader
        	// null.
        	WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.insert("", 115+54)+e.toString());
        }

        return mediaReader;
    }
}
