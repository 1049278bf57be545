/*
 * Holds one MP3 file's cacheable index data as an IMediaIndexItem: two MediaStreamIndex objects, a
 * checksum and a last-access time. isHitEnd and getExtent are read from the first index and give
 * false and 0 when it is null. clone builds a new item under this object's lock, and touch stamps
 * the current time.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderMP3NodeData implements IMediaIndexItem
{	
	private MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();
	private MediaStreamIndex mediaStreamSamples = new MediaStreamIndex();
	private long lastAccessed = 0;
	private String checksum	= FileChunk.getChars(40-7, "+(nmvunfn !");
	
	public MediaReaderMP3NodeData()
	{
	}
	
	public MediaStreamIndex getMediaStreamIndex()
	{
		return mediaStreamIndex;
	}
	
	public void setMediaStreamIndex(MediaStreamIndex mediaStreamIndex)
	{
		this.mediaStreamIndex = mediaStreamIndex;
	}
	
	public MediaStreamIndex getMediaStreamSamples()
	{
		return mediaStreamSamples;
	}
	
	public void setMediaStreamSamples(MediaStreamIndex mediaStreamSamples)
	{
		this.mediaStreamSamples = mediaStreamSamples;
	}
	
	public boolean isHitEnd()
	{
		// A null index reports false instead of throwing.
		return mediaStreamIndex == null ? false : mediaStreamIndex.isHitEnd();
	}
	
	public int getExtent()
	{
		// The extent is the index length, or 0 when no index is set.
		return mediaStreamIndex == null ? 0 : mediaStreamIndex.getLength();
	}
	
	public String getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}
	
	public void setChecksum(IRandomAccessReader fileInput)
	{
		// The checksum is computed from the reader by MediaIndexCacheSingleton.
		this.checksum = MediaIndexCacheSingleton.toChecksum(fileInput);
	}
	
	public IMediaIndexItem clone()
	{
		MediaReaderMP3NodeData that = new MediaReaderMP3NodeData();
		// The lock on this instance makes the four fields be read together; both indexes must be
		// non-null here.
		synchronized(this)
		{
			that.mediaStreamIndex = this.mediaStreamIndex.clone();
			that.mediaStreamSamples = this.mediaStreamSamples.clone();
			that.lastAccessed = this.lastAccessed;
			that.checksum = this.checksum;
		}
		return that;
	}

	public long getLastAccessed()
	{
		return lastAccessed;
	}
	
	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}

	public void touch()
	{
		// Wall-clock milliseconds, as returned by getLastAccessed.
		lastAccessed = System.currentTimeMillis();
	}
	

}
