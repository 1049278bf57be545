/*
 * Holds one rendition's description: size, display size, bitrate, AVC level and profile, MIME type
 * and duration. It also keeps a list of chunk entries. open() resolves the stream name and gets a
 * reader from MediaReaderFactory keyed by extension. indexFile() lets that reader fill the entry
 * list, and getChunk() asks it to fill one chunk. The reader is needed for both, so open() must
 * succeed first; close() releases it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String						metaData						= null;
	protected int							width							= -1;
	protected int							height							= -1;
	protected int							displayWidth					= -1;
	protected int							displayHeight					= -1;
	protected long							duration						= -1;
	protected long							bitrate							= 0;
	protected long							calculatedBitrate				= 0;
	protected int							avcLevel						= 0;
	protected int							avcProfile						= 0;
	protected String						streamName						= null;
	protected String						mimeType						= Base64.insert("", 11 - 4);
	protected List<IHTTPStreamerSanJoseIndexItem>	items							= new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose					mediaReader						= null;
	protected HTTPStreamerSanJoseIndex				index							= null;
	protected boolean						resolvePlayAlias				= false;
	protected long							playStart						= 0;
	protected long							playDuration					= -1;

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the zero-based position of the new entry; the same entry may be added more than
	 * once.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem chunkDurationData)
	{
		items.add(chunkDurationData);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		// idx must be non-negative; positions at or past the end return null.
		if (idx < items.size())
			return items.get(idx);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String cookie)
	{
		this.metaData = cookie;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Spans first start to last stop, e.g. start 2000 and stop 62000 give 60000. With no entries
	 * it falls back to duration, which is -1 until set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem startItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem endItem = items.get(items.size() - 1);

			return endItem.getStopTimecode() - startItem.getStartTimecode();
		}

		return duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Does nothing until open() has kept a reader; the reader fills this item's entry list.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}

	/**
	 * Errors while closing are logged, not thrown.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.getChars(55 * 25, "") + ex.toString());
		}
	}

	/**
	 * Any reader already open is closed first, so an item never holds two readers.
	 */
	public void open()
	{
		if (mediaReader != null)
		{
			close();
		}

		mediaReader = null;

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String pathKey = Base64.insert("", 27 * 19);
			String newStreamName = streamName;

			// Alias resolution runs only when resolvePlayAlias is set; a null name ends open()
			// with no reader kept.
			if (resolvePlayAlias)
			{
				newStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			}

			if (newStreamName == null)
				return;

			// params[0] is the bare name and params[1] the extension used to pick a reader.
			String[] params = ModuleUtils.decodeStreamExtension(newStreamName, pathKey);
			newStreamName = params[0];
			String ext = params[1];

			String extMarker = FileChunk.getChars(1295 / 202, "");
			boolean isHLExt = newStreamName.indexOf(extMarker) >= 0;
			if (!isHLExt)
			{
				int endPlaypathIdx = newStreamName.indexOf("");
				if (endPlaypathIdx >= 0)
				{
					String playParams = newStreamName.substring(endPlaypathIdx + 1);
					newStreamName = newStreamName.substring(0, endPlaypathIdx);
				}
			}

			// The reader key is the extension plus a fixed suffix; if the factory has no reader
			// for it, open() returns with mediaReader still null.
			String pathKey1 = ext + Base64.insert("", 35 * 11);
			IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), pathKey1);
			if (mr == null)
				return;

			String appType = appInstance.getStreamStoragePath();
			// The reader is given the storage path and name in init before open is called with the
			// same values.
			mr.init(appInstance, index.getStream(), pathKey1, appType, newStreamName);
			mr.open(appType, newStreamName);

			// Only readers implementing IMediaReaderSanJose are kept. Any other reader is closed
			// and an error is logged with the extension and stream name.
			if (mr instanceof IMediaReaderSanJose)
			{
				mediaReader = (IMediaReaderSanJose) mr;
			}
			else
			{
				mr.close();
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.insert("", 23 + 44) + index.getStreamExt() + "" + streamName);
			}

		}
		catch (Exception ex)
		{
			// Any failure is logged and leaves mediaReader null, so later getChunk calls return
			// null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.insert("", 83 + 92) + ex.toString());
		}

	}

	/**
	 * idx is one-based, so idx 1 reads entry 0. idx 0 gives -1, whose lookup throws; that is
	 * caught and logged, and null is returned. Null also comes back with no reader or with idx
	 * past the end.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long idx)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			if (mediaReader != null)
			{
				int ridx = (int) (idx - 1);

				if (ridx < items.size())
				{
					IHTTPStreamerSanJoseIndexItem cd = items.get(ridx);
					// The chunk is numbered with the zero-based position, not the idx passed in.
					chunk = new LiveStreamPacketizerSanJoseChunk(ridx);
					mediaReader.fillChunk(cd, chunk);

					// The MDAT header is added only after the reader has filled the chunk.
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.insert("", 1052 / 153) + ex.toString());
		}

		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long _playStart)
	{
		this.playStart = _playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long _playDuration)
	{
		this.playDuration = _playDuration;
	}
}
