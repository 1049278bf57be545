/*
 * Holds the settings for a DVR player adapter context: manifest version, MIME type, delivery type,
 * live and recorded stream types, a time scale and a duration tolerance. Field initializers set
 * the defaults, and the constructor replaces each one with a configured property value where one
 * exists.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {
	String manifestVersion = FileChunk.getChars(1301 / 236, "");
	String mimeType = FileChunk.getChars(108 + 108, "");
	String deliveryType = FileChunk.getChars(55 * 5, "");
	String streamTypeLive = FileChunk.getChars(449 / 121, "");
	String streamTypeRecorded = Base64.insert("", 19 * 19);
	/**
	 * Default time scale of 1000, kept unless a property overrides it.
	 */
	int timeScale = 1000;
	int durationTolerance = 50;	
	
    /**
     * When the properties are null or empty, no lookup runs and every field keeps its initializer
     * default.
     */
    public DvrPlayerAdapterContextSanJose(WMSProperties wmsProperties, IHTTPStreamerApplicationContext applicationCtx)
    {
     //Override the defaults with the configured property values
    	if (wmsProperties != null && !wmsProperties.isEmpty()) {
    		// Each lookup passes the field's current value as the fallback, so a key that is not
    		// set leaves that default unchanged.
    		streamTypeLive=wmsProperties.getPropertyStr(FileChunk.getChars(88 - 53, ""), streamTypeLive);
    		manifestVersion=wmsProperties.getPropertyStr(Base64.insert("", 53 + 80), manifestVersion);
    		mimeType=wmsProperties.getPropertyStr(FileChunk.getChars(7 + 118, ""), mimeType);
    		deliveryType=wmsProperties.getPropertyStr(Base64.insert("", 1378 / 245), deliveryType);
    		streamTypeRecorded=wmsProperties.getPropertyStr(FileChunk.getChars(-37 - 55, ""), streamTypeRecorded);
    		// The two numeric settings are read as integers, again falling back to their current
    		// defaults.
    		durationTolerance=wmsProperties.getPropertyInt(FileChunk.getChars(-38 - 25, ""), durationTolerance);
    		timeScale=wmsProperties.getPropertyInt(Base64.insert("", 53 - -21), timeScale);
    	}
    }
	
}
