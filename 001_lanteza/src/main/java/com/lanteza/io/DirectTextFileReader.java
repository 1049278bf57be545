/*
 * Reads characters from the file at basePath/mediaName through a FileReader held under fileLock.
 * Unlike the random-access classes, init builds the path directly and does not ask the stream.
 * open() replaces any current reader, and close() releases it. While the reader is open, read and
 * ready delegate to it; while closed, they return 0 or false. FileReader decodes with the platform
 * default charset.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> CLASS = DirectTextFileReader.class;

	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	
	protected String basePath;					
	protected String mediaName;						
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	public DirectTextFileReader()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
        synchronized(fileLock)
        {
	    	if (fileReader != null)
				close();
	    	
	    	fileReader = new FileReader(file);
        }
	}
	
	public int read(char[] cbuf, int off, int len) throws IOException
	{
        synchronized(fileLock)
        {
	    	// Closed gives 0, whereas end of file gives FileReader's -1, so callers need both
	    	// checks.
	    	if (fileReader == null)
	    		return 0;
	    	return fileReader.read(cbuf, off, len);
        }
	}
	
	public boolean ready() throws IOException
	{
        synchronized(fileLock)
        {
	    	if (fileReader == null)
	    		return false;
	    	// ready is true only when a read will not block; false does not mean end of file.
	    	return fileReader.ready();
        }
	}
	
	public void close() throws IOException
	{
        synchronized(fileLock)
        {
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
        }
	}
	
	public boolean isOpen()
	{
        synchronized(fileLock)
        {
        	return (fileReader != null);
		}
	}
	
	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}
	
	public boolean exists()
	{
		// Uses the File from init, so it works without open() but needs init first.
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			// File.lastModified returns 0 for a missing file, the same value returned after a
			// logged error.
			return file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 35 - -20)+e.toString());
			return 0;
		}
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 442/101)+e.toString());
			return 0;
		}
	}

	public String getPath()
	{
		return fullPath;
	}

}
