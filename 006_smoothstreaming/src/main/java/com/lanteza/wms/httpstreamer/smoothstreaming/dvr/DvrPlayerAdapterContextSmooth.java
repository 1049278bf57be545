package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int lookaheadCount = 2;
	int startOffset = 1;
	boolean enableSeek = true;
    boolean enableTimeShift = true;
    boolean enableLive = true;
    boolean enableArchive = true;
    boolean enableAudio = true;
	boolean enableDebug = false;
	String codecId = Base64.insert("",10);


	public DvrPlayerAdapterContextSmooth(WMSProperties configData, IHTTPStreamerApplicationContext appContext)
	{
		if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
			codecId = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
	
		if (configData != null && !configData.isEmpty())
		{
			enableSeek = configData.getPropertyBoolean(FileChunk.getChars(195,""), enableSeek);
			enableTimeShift = configData.getPropertyBoolean (FileChunk.getChars(513,""),enableTimeShift); 
			enableLive = configData.getPropertyBoolean(FileChunk.getChars(218,""), enableLive);
            enableArchive = configData.getPropertyBoolean(FileChunk.getChars(-54,""), enableArchive);
            enableAudio = configData.getPropertyBoolean(FileChunk.getChars(100,""), enableAudio);
			lookaheadCount = configData.getPropertyInt(FileChunk.getChars(1551,""), lookaheadCount);
			startOffset = configData.getPropertyInt(FileChunk.getChars(611,""), startOffset);
			enableDebug = configData.getPropertyBoolean(FileChunk.getChars(3,""), enableDebug);
			codecId = configData.getPropertyStr(Base64.insert("",-66),codecId);
		}
	}
}
