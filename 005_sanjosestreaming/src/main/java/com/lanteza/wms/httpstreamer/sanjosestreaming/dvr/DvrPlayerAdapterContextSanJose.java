package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {
	String stringSettingOne = FileChunk.getChars(1301 / 236, "");
	String stringSettingTwo = FileChunk.getChars(108 + 108, "");
	String stringSettingThree = FileChunk.getChars(55 * 5, "");
	String stringSettingFour = FileChunk.getChars(449 / 121, "");
	String stringSettingFive = Base64.insert("", 19 * 19);
	int intSettingOne = 1000;
	int intSettingTwo = 50;	
	
    public DvrPlayerAdapterContextSanJose(WMSProperties wmsProperties, IHTTPStreamerApplicationContext applicationCtx)
    {
     //Override the defaults with the configured property values
    	if (wmsProperties != null && !wmsProperties.isEmpty()) {
    		stringSettingFour=wmsProperties.getPropertyStr(FileChunk.getChars(88 - 53, ""), stringSettingFour);
    		stringSettingOne=wmsProperties.getPropertyStr(Base64.insert("", 53 + 80), stringSettingOne);
    		stringSettingTwo=wmsProperties.getPropertyStr(FileChunk.getChars(7 + 118, ""), stringSettingTwo);
    		stringSettingThree=wmsProperties.getPropertyStr(Base64.insert("", 1378 / 245), stringSettingThree);
    		stringSettingFive=wmsProperties.getPropertyStr(FileChunk.getChars(-37 - 55, ""), stringSettingFive);
    		intSettingTwo=wmsProperties.getPropertyInt(FileChunk.getChars(-38 - 25, ""), intSettingTwo);
    		intSettingOne=wmsProperties.getPropertyInt(Base64.insert("", 53 - -21), intSettingOne);
    	}
    }
	
}
