/*
 * Writes bytes into a media file whose location the stream resolves, with seeking and pointer
 * queries, through one RandomAccessFile guarded by randomFileLock. init must run before open(),
 * which replaces any current handle, and close() nulls it. While closed, write drops its data,
 * seek does nothing and getFilePointer returns 0. Failures other than in open and close are logged
 * and swallowed, so callers cannot tell a failed write from a good one.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> CLASS = DirectRandomAccessWriter.class;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards each use and reassignment of randomFile, so close() cannot swap the handle out during
	 * another thread's write or seek.
	 */
	protected Object randomFileLock = new Object();
	
	protected int direction = 1;
	/**
	 * Set by the first logged seek failure and never cleared, so each instance logs at most one.
	 */
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessWriter()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;						
		this.mediaExtension = mediaExtension;						

		// Resolved through the stream's getStreamFileForRead lookup with its query string;
		// basePath only backs getBasePath.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	@Override
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer(); 
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", -14 -11)+e.toString());
		}
		
		// Reached when closed or on error, so 0 does not prove the pointer is at the start.
		return 0;
	}

	@Override
	public void seek(long pos)
	{
		try
		{
			// RandomAccessFile.seek rejects negative offsets with IOException; clamping avoids
			// that.
			if (pos<0)
				pos=0;

			synchronized(randomFileLock)
			{
				if (randomFile != null)
				    randomFile.seek(pos);
			}
		}
		catch(Exception e)
		{
			if (!sentSeekError)
			{
				String stack = Base64.insert("", 41 * 23);
				// The log line joins mediaName, the exception and its top stack frame's class,
				// method, file and line number.
				Throwable t = e;
				
				if (t != null)
				{
					StackTraceElement[] stacktrace = t.getStackTrace();
					if (stacktrace != null && stacktrace.length > 0)
						stack = stacktrace[0].getClassName()+""+stacktrace[0].getMethodName()+""+stacktrace[0].getFileName()+""+stacktrace[0].getLineNumber()+"";
					
					stack = t.toString()+Base64.insert("", 415/67)+stack+"";
				}
				
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(44 - -21, "")+mediaName+""+stack+FileChunk.getChars(-14-33, "")+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		try
		{
			synchronized(randomFileLock)
			{
				// RandomAccessFile.write writes all len bytes at the pointer, extending the file
				// if needed, or throws; a closed writer skips the data.
				if (randomFile != null)
					randomFile.write(b, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",-32+17)+e.toString());
		}
	}

	@Override
	public void open() throws IOException
	{
        synchronized(randomFileLock)
        {
			// Reopening closes the old handle first; close() re-enters the same monitor, which
			// Java permits.
			if (randomFile != null)
				close();
			
        	randomFile = new WowzaRandomAccessFile(new File(fullPath), FileChunk.getChars(314/60, ""));
        }
	}

	@Override
	public void close() throws IOException
	{
        synchronized(randomFileLock)
        {
			if (randomFile != null)
				randomFile.close();

			randomFile = null;
        }
	}

	@Override
	public boolean isOpen()
	{
        synchronized(randomFileLock)
        {
			return (randomFile != null);
        }
	}

	@Override
	public int getDirecton()
	{
		return direction;
	}

	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public boolean exists()
	{
		// exists, length and lastModified ask the File from init, not the open handle, so they
		// answer while closed.
		return file.exists();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(305/101, "")+e.toString());
			return 0;
		}
	}

	@Override
	public long length()
	{
		try
		{   
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 61*31)+e.toString());
			return 0;
		}
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	@Override
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}

	@Override
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}
}
