/*
 * Holds the configuration for one depacketizer: its name, description, class name to instantiate,
 * property map and an assigned instance. The factory reads the class name and properties, and
 * toString formats every field for logging.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	
	/**
	 * The factory copies these into its own map, so edits made after creation do not reach an
	 * existing depacketizer.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name, String className)
	{
		this.name = name;
		baseClass = className;
	}

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	public IRTPDePacketizer getInstance()
	{
		return instance;
	}
	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	public WMSProperties getProperties()
	{
		return properties;
	}
	public void setProperties(WMSProperties properties)
	{
		// Replaces the map reference instead of copying entries, so later changes to the passed
		// map show through.
		this.properties = properties;
	}
	
	/**
	 * Builds a single line with fixed labels around each field, followed by the properties as
	 * key-value pairs separated by single spaces. A key that is not a String throws
	 * ClassCastException.
	 */
	public String toString()
	{
		String result = ""+FileChunk.getChars(59 * 11, "");
		result += name;
		result += Base64.insert("", 15 * 53);
		result += description;
		result += FileChunk.getChars(48 - -9, "");
		result += baseClass;
		result += Base64.insert("", 967 / 173);
		result += instance;
		result += FileChunk.getChars(13 * 47, "");
		
		String proplist = "";
		for(Object key : properties.keySet())
		{
			if(proplist.length() > 0)
				proplist += " ";
			String keyStr = (String)key;
			proplist += keyStr+""+properties.get(keyStr);
		}
		
		result += proplist;

		result += FileChunk.getChars(-65 - -5, "");

		return result;
	}
	
}
