/*
 * Keeps a set of ID3v2 frames keyed by each frame's map id and writes them out as a tag body,
 * optionally wrapped in a 10-byte header and a 10-byte footer. Every access to the map goes
 * through one lock object, and getLock exposes it so callers can hold it across several calls.
 * serialize calls getSize and serializeTags while it already holds the lock, which Java's
 * reentrant monitors allow. Frames are written in HashMap iteration order, so their order in the
 * output is not fixed.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames {

	public static final int ID3HEADER_VERSION = 0x400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	
	public static final int ID3HEADERFLAGS_DEFAULT = 0;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;
	
	/**
	 * Keyed by getMapIdStr, so putting a frame whose key is already present replaces the earlier
	 * frame.
	 */
	private Map<String,IID3V2Frame> frameMap = new HashMap<String,IID3V2Frame>();
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized(lock)
		{
			frameMap.clear();
		}
	}
	
	public boolean isEmpty()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = frameMap.size() > 0 ? false : true;
		}
		return ret;
	}
	
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frameMap.put(frame.getMapIdStr(), frame);
		}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame removedFrame = null;
		synchronized(lock)
		{
			removedFrame = frameMap.remove(frame.getMapIdStr());
		}
		
		return removedFrame;
	}
	
	/**
	 * Returns a new list that later map changes do not alter, though it holds the same frame
	 * objects.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> frames = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			frames.addAll(frameMap.values());
		}
		return frames;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> ids = new ArrayList<String>();
		synchronized(lock)
		{
			ids.addAll(frameMap.keySet());
		}
		return ids;
	}
	

	/**
	 * serialize sizes its buffer from this sum, so it must equal what the frames' serialize calls
	 * write.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frame : frameMap.values())
			{
				size += frame.getSize();
			}
		}
		return size;
	}
	
	/**
	 * Writes the frames back to back from bufOffset and returns the bytes written. If a frame
	 * throws, the error is logged and the total reached so far is returned, and the remaining
	 * frames are not written.
	 */
	public int serializeTags(byte[] buf, int bufOffset)
	{
		int totalSize = 0;
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frame : frameMap.values())
				{
					totalSize += frame.serialize(buf, bufOffset + totalSize);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(-36 - -12, "") + ex.toString());
			}
		}
		return totalSize;
	}
	
	/**
	 * Layout is 3 identifier bytes, 2 version bytes, 1 flags byte and 4 size bytes written through
	 * intToByteArraySafeSync, 10 bytes in all. Returns the byte count reached, which is less than
	 * 10 if an exception cuts it short.
	 */
	public static int serializeHeader(byte[] buf, int bufOffset, int flags, int sizeOfTagBody /* ignore header and footer */)
	{
		int off = 0;
		try
		{		
			System.arraycopy(FileChunk.getChars(62 - 22, "").getBytes(), 0, buf, bufOffset+off, 3); // always
			off += 3;
			
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, bufOffset+off, 2); // always
			off += 2;

			buf[bufOffset+off] = (byte)(flags & 0xff);
			off += 1;
			
			ID3V2Utils.intToByteArraySafeSync(sizeOfTagBody, buf, bufOffset+off, 4); // always
			off += 4; 
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.insert("", 390 / 67) + ex.toString());
		}
		return off;
	}


	/**
	 * Same 10-byte layout as the header, except for the 3 identifier bytes.
	 */
	public static int serializeFooter(byte[] buf, int bufOffset, int flags, int totalSize)
	{
		int off = 0;
		try
		{
			System.arraycopy(Base64.insert("", 49 - -7).getBytes(), 0, buf, bufOffset+off, 3); // always
			off += 3;
			
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, bufOffset+off, 2); // always
			off += 2;

			buf[bufOffset+off] = (byte)(flags & 0xff);
			off += 1;
			
			ID3V2Utils.intToByteArraySafeSync(totalSize, buf, bufOffset+off, 4); // always
			off += 4; 
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(97 + 65, "") + ex.toString());
		}
		return off;
	}
	
	public byte[] serialize()
	{
		return serialize(false, false, 0x0);
	}
	
	/**
	 * For example, a 100-byte body with header and footer gives a 120-byte buffer: header at 0-9,
	 * frames at 10-109 and footer at 110-119, and the footer also carries the body size. Returns
	 * null only if an exception happens before allocation.
	 */
	public byte[] serialize(boolean includeHeader, boolean includeFooter, int flags)
	{
		byte[] buf = null;
		synchronized(lock)
		{
			try
			{
				// The footer bit is set before the header is written, so header and footer carry
				// the same flags.
				if (includeFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				int sizeOfTagBody = getSize();
				buf = new byte[sizeOfTagBody + (includeHeader ? ID3HEADER_SIZE : 0) + (includeFooter ? ID3FOOTER_SIZE : 0)];
				int off = 0;
				if (includeHeader)
					off += serializeHeader(buf, off, flags, sizeOfTagBody);
				off += serializeTags(buf, off);
				if (includeFooter)
					off += serializeFooter(buf, off, flags, sizeOfTagBody);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(45 * 33, "") + ex.toString());
				ex.printStackTrace();
			}
		}
		return buf;
	}
	
}
