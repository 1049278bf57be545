/*
 * Returns the first metadata buffer of a media reader, encoded as a string by Base64.encodeBytes.
 * Returns null when the reader has no metadata, or when encoding throws, in which case the error
 * is logged.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader reader)
	{
		String metaStr = null;
		List<ByteBuffer> metaList = reader.getMetadata();
        try
        {
            if(metaList.size() > 0)
                metaStr = Base64.encodeBytes(metaList.get(0).array(), 8);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.insert("", -18)+e.toString());
        }
        return metaStr;
	}
	
}
