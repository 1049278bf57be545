/*
 * Builds a media stream of a named type. It looks up the type's definition in the virtual host,
 * instantiates its class by reflection, gives it the application's packetizer, transcoder and DVR
 * recorder lists, and initializes it with the stream map, id and the type's properties. If the
 * definition names a play class, that class is instantiated, initialized with the stream and map,
 * and set as the stream's player. An unknown type is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String mediaStreamType, MediaStreamMap streams, int uniqueId)
	{
	    IMediaStream mediaStream = null;
	    IApplicationInstance appInstance = streams.getAppInstance();
	    // Unknown types return null from this lookup and reach the final else branch.
	    StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(mediaStreamType);
	    
	    if (streamItem != null)
    	{
    		try
    		{
    			Class<?> c = Class.forName(streamItem.getBaseClass());
    			
    			if (c == null)
    	    		WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(77+124,"")+streamItem.getBaseClass());
    			else
    			{
    				// The stream is assigned here, before the setup that follows.
    				mediaStream = (IMediaStream)c.newInstance();

    				if (mediaStream == null)
    					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 31*59)+streamItem.getBaseClass());
    				else
    					
    				{
    					// The type and the three lists are set before init runs.
    					mediaStream.setStreamType(mediaStreamType);
    					mediaStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
    					mediaStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
    					mediaStream.setDvrRecorderList(appInstance.getDvrRecorderList());
    					mediaStream.init(streams, uniqueId, streamItem.getProperties());
    					
    					String playClass = streamItem.getPlayClass();			
    					// A null or empty play class leaves the stream without a player, and the
    					// stream is still returned.
    					if (playClass != null && playClass.length() != 0)
    					{
    						c = Class.forName(playClass);
    						if (c == null)
    				    		WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(1525,"")+playClass);
    						else
    						{
    							// The player is initialized with the stream before it is attached
    							// to that stream.
    							IMediaStreamPlay mediaStreamPlay = (IMediaStreamPlay)c.newInstance();
    							if (mediaStreamPlay == null) 
    								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 184)+playClass);
    							else
    							{
    								mediaStreamPlay.init(mediaStream,streams);
    								mediaStream.setPlayer(mediaStreamPlay);
    							}
    						}
    					}
    				}
    			}	
    		}
    		catch(Exception e)
    		{
        		// If the failure happens after instantiation, for example when the play class
        		// cannot be loaded, the partly set up stream is still returned rather than null.
        		WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(1289/213,"")+mediaStreamType+FileChunk.getChars(17*39,"")+e.toString());
        		e.printStackTrace();
    		}
    	}
    	else
    		WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 130)+mediaStreamType);

	    return mediaStream;
	}
}
