/*
 * Holds a manifest major and minor version (default 2.1), four option flags that default to true,
 * two duration flags and a video codec name. The constructor takes the codec name from a
 * smooth-streaming application context, then lets the properties override every value. The fields
 * are package-private, so classes in this package read them directly after construction.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int majorVersion = 2;
	int minorVersion = 1;
	boolean liveFirstOption = true;
    boolean liveSecondOption = true;
    boolean recordedFirstOption = true;
    boolean recordedSecondOption = true;
    boolean includeDuration = true;
	boolean writeAllDurations = false;
	String videoCodecName = Base64.insert("",10);


	public DvrPlayerAdapterContextSmooth(WMSProperties configData, IHTTPStreamerApplicationContext appContext)
	{
		// Only a smooth-streaming application context supplies a codec id; any other context keeps
		// the field's initial value.
		if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
			videoCodecName = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
	
		// Null or empty properties leave every default in place. Each lookup passes the current
		// value as its fallback, so a missing key changes nothing.
		if (configData != null && !configData.isEmpty())
		{
			liveFirstOption = configData.getPropertyBoolean(FileChunk.getChars(195,""), liveFirstOption);
			liveSecondOption = configData.getPropertyBoolean (FileChunk.getChars(513,""),liveSecondOption); 
			recordedFirstOption = configData.getPropertyBoolean(FileChunk.getChars(218,""), recordedFirstOption);
            recordedSecondOption = configData.getPropertyBoolean(FileChunk.getChars(-54,""), recordedSecondOption);
            includeDuration = configData.getPropertyBoolean(FileChunk.getChars(100,""), includeDuration);
			majorVersion = configData.getPropertyInt(FileChunk.getChars(1551,""), majorVersion);
			minorVersion = configData.getPropertyInt(FileChunk.getChars(611,""), minorVersion);
			writeAllDurations = configData.getPropertyBoolean(FileChunk.getChars(3,""), writeAllDurations);
			// This runs after the application-context lookup, so a configured codec name wins over
			// the context's codec id.
			videoCodecName = configData.getPropertyStr(Base64.insert("",-66),videoCodecName);
		}
	}
}
