/*
 * Holds one startup stream entry as three strings: application name, media caster type and stream
 * name. applicationName and mediaCasterType start from values computed by library helper calls,
 * while streamName starts empty. Each setter stores its argument as given, null included.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class StartupStream
{
	private String applicationName = Base64.insert("", 125 - 36);
	private String mediaCasterType = FileChunk.getChars(37 - 18, "");
	private String streamName = "";

	public String getApplicationName() {
		return applicationName;
	}
	
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	
	public String getMediaCasterType() {
		return mediaCasterType;
	}
	
	public void setMediaCasterType(String mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}
	
	public String getStreamName() {
		return streamName;
	}
	
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

}
