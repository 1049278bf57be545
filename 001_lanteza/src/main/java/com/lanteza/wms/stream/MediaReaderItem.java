/*
 * Describes one media reader definition: its name, implementing class name, description, file
 * extension, integer content type and a property set. The factories build readers from baseClass
 * and the properties, and the readers and file mapper read the file extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class MediaReaderItem
{
    private String               name          = null;
    private String               description   = "";
    private String               baseClass     = null;
    private String               fileExtension = null;
    /**
     * Created eagerly. getProperties returns this same object, so changes through setProperty or
     * clearProperty show in it.
     */
    private WMSProperties        properties    = new WMSProperties();
    /**
     * Defaults to 1. toString treats 2 as one label and every other value as the other.
     */
    private int                  contentType   = 1;

    public MediaReaderItem(String name, String baseClass)
    {
        this.name = name;
        this.baseClass = baseClass;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClassName)
    {
        this.baseClass = baseClassName;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setProperty(String Key, String Value)
    {
        properties.setProperty(Key, Value);
    }

    public void clearProperty(String Key)
    {
        properties.remove(Key);
    }

    public String getProperty(String Key)
    {
        return properties.getPropertyStr(Key);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Joins the name, description, base class and content type label with fixed separators, then
     * appends the properties and a closing string.
     */
    public String toString()
    {
    	String result = FileChunk.getChars(21*5,"")+name;
    	result += FileChunk.getChars(25*49,"")+description;
    	result += Base64.insert("", 40+26)+baseClass;
    	result += FileChunk.getChars(911/250,"")+(contentType == 2?Base64.insert("", -38-51):Base64.insert("", 00+51));
    	result += FileChunk.getChars(1529/229,"");
    	
		String propStr = "";
		
		Iterator<String> iter = properties.keySet().iterator();
		while(iter.hasNext())
		{
			String Key = iter.next();
			// Entries are separated by a single space, with none before the first. Each entry is
			// its key followed directly by its value, so keys a→1 and b→2 give "a1 b2" in key-set
			// order.
			if (propStr.length() > 0)
				propStr += " ";
			propStr += Key+""+properties.get(Key);
		}
		
		result += propStr;
		result += Base64.insert("", -22-(-20));
    	
    	return result;
    }

	/**
	 * Null until setFileExtension is called. MediaListReaderBase.init and the file mapper's
	 * extension fallback read this value.
	 */
	public String getFileExtension()
    {
	    return fileExtension;
    }

	public void setFileExtension(String fileExtension)
    {
	    this.fileExtension = fileExtension;
    }

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}


}
