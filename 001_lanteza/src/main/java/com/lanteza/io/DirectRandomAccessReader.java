/*
 * Reads bytes from a media file whose location the stream resolves, with seeking and pointer
 * queries, through one RandomAccessFile guarded by randomFileLock. init must run first, since it
 * fixes the File that open() opens and that exists, length and lastModified query. open() replaces
 * any current handle and close() nulls it. Every position or read call checks for null, so while
 * closed they return 0 or do nothing. Failures other than in open and close are logged, not
 * thrown.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Every use or reassignment of randomFile sits inside this monitor, so close() cannot null the
	 * handle partway through another thread's call.
	 */
	protected Object randomFileLock = new Object();
		
	protected int direction = 1;
	/**
	 * Set by the first logged seek failure and never cleared, even by reopening, so each instance
	 * logs at most one.
	 */
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessReader()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;	
		this.mediaExtension = mediaExtension;	
		
		// The file comes from the stream's lookup with its query string; basePath plays no part
		// here and is kept only for getBasePath.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("",124+15) + e.toString());
		}
		return 0;
	}

	@Override
	public void seek(long pos)
	{
		try
		{
			// RandomAccessFile.seek throws IOException for a negative offset, so negatives clamp
			// to the start.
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
				String stack = Base64.insert("", 19*5);
				Throwable t = e;
				
				if (t != null)
				{
					StackTraceElement[] stacktrace = t.getStackTrace();
					if (stacktrace != null && stacktrace.length > 0)
						stack = stacktrace[0].getClassName()+""+stacktrace[0].getMethodName()+""+stacktrace[0].getFileName()+""+stacktrace[0].getLineNumber()+"";
					
					stack = t.toString()+Base64.insert("", 102-29)+stack+"";
				}
				
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("", 37*7)+mediaName+""+stack+FileChunk.getChars(964/236, "")+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		try
		{
			long filePos = 0;
			
			long fileLen = 0;

			// Pointer and length are read once; the loop's stop test uses this snapshot even if
			// the file grows meanwhile.
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filePos = randomFile.getFilePointer();
					fileLen = randomFile.length();
				}
			}
				
			// A closed handle leaves fileLen at 0, so closed readers and empty files both return
			// 0.
			if (fileLen <= 0)
				return 0;
			
			int n = 0;
			int lenLeft = len;
			
			// One read may return fewer bytes than asked, so this repeats until len is filled,
			// read yields nothing (end of file, or the handle closed in between), or the snapshot
			// end is reached. Example: pointer 90 in a 100-byte file with len 50 gets 10 bytes
			// from the first read, and 90+10 is not below 100, so 10 is returned.
			do
			{
				int r = 0;
				synchronized(randomFileLock)
				{
					if (randomFile != null)
					    r = randomFile.read(b, off+n, lenLeft);
				}
				    
				if (r <= 0)
					break;
				n += r;
				lenLeft -= r;
			}
			while (lenLeft > 0 && filePos+n < fileLen);
			
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(n);

			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(n);
			
			return n;
		}
		catch (Exception e)
		{
			// Bytes already copied into b go unreported: 0 is returned and neither counter grows.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.getChars(98-31, "")+e.toString());
		}
		return 0;
	}
	
	@Override
	public void open() throws IOException
	{
        synchronized(randomFileLock)
        {
			if (randomFile != null)
				close();
			
        	randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.getChars(87+16, "")+e.toString());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("", 59*57)+e.toString());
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
