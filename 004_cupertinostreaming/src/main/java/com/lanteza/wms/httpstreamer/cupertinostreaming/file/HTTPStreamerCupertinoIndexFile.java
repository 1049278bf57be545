/*
 * Serves a stored VOD file as chunks for the Cupertino streamer. open builds a media reader for
 * the stream's extension, and indexFile lets that reader build the index items, then settles
 * encryption info for the file and for each item. fillChunk fills each requested chunk through the
 * reader and encrypts it when its item carries encryption info. init must run first, because it
 * creates the disconnected stream that open reads and loads the encryption settings. Video and
 * audio-only output keep separate ID3 header and footer frame sets, picked by the audioOnly flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory's reader implements IMediaReaderCupertino; while
	 * null, fillChunk and indexFile skip the reader step.
	 */
	private IMediaReaderCupertino mediaReader = null;
	
	/**
	 * Read in init; a non-null encUrlBase selects the internally generated key branch of indexFile
	 * when encryptionEnabled is false.
	 */
	private String encUrlBase = null;
	private String encKeyUrl = null;

	private ID3Frames id3FramesHeader = new ID3Frames();		
	private ID3Frames id3FramesFooter = new ID3Frames();	

	private ID3Frames id3FramesHeaderAudio = new ID3Frames(); //audio only streams		
	private ID3Frames id3FramesFooterAudio = new ID3Frames(); //audio only streams

	/**
	 * When true, key handling goes through module callbacks, which receive trailing value 1 from
	 * indexFile, 2 from the item loop and 3 from fillChunk.
	 */
	private boolean encryptionEnabled = false;
	
	private String indexFileName = null;
	
	public HTTPStreamerCupertinoIndexFile()
	{
		super();
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, audioOnly);	

		ID3Frames id3HeaderFrames = audioOnly ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3FooterFrames = audioOnly ? id3FramesFooterAudio : id3FramesFooter;
		
		// With no reader the chunk is not filled here, but it is still encrypted and the listeners
		// are still notified.
		if (mediaReader!=null)
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, item, chunk, audioOnly, id3HeaderFrames, id3FooterFrames);
		
		CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			// The callback gets the same encInfo object that encryptChunk uses next, together with
			// this chunk's index.
			if (encryptionEnabled)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			}
			// Runs after the reader has filled the chunk, so it works on the filled data.
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		}
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, audioOnly);	
	}

	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpSession, String indexFileName, String mediaExt, String streamName, long bandwidthBits,long chunkDurationTarget)
	{
		super.init(httpStreamerApplicationContext, httpSession, indexFileName, mediaExt, streamName, bandwidthBits,chunkDurationTarget);
		
		MediaStreamMap sm = appInstance.getStreams();
		// A disconnected stream gives the media reader a stream object tied to this HTTP session;
		// open later reaches the app instance and vhost through its stream map.
		stream = new MediaStreamDisconnected();
		stream.init(sm, 0, new WMSProperties());
		stream.setName(streamName, null, mediaExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		this.indexFileName = indexFileName;
		
		WMSProperties vhostProps = httpStreamerApplicationContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Each setting is read from the vhost first and then from the app instance, so an
		// app-instance value wins, falling back to the vhost value and then to the field's prior
		// value.
		encUrlBase = vhostProps.getPropertyStr(FileChunk.getChars(4 - 19, ""), encUrlBase);
		encUrlBase = appInstanceProps.getPropertyStr(Base64.insert("", 25 + 67), encUrlBase);
		
		encKeyUrl = vhostProps.getPropertyStr(FileChunk.getChars(428 / 91, ""), encKeyUrl);
		encKeyUrl = appInstanceProps.getPropertyStr(FileChunk.getChars(19 * 39, ""), encKeyUrl);
		
		encryptionEnabled = vhostProps.getPropertyBoolean(FileChunk.getChars(49 * 31, ""), encryptionEnabled);
		encryptionEnabled = appInstanceProps.getPropertyBoolean(Base64.insert("", 89 + 100), encryptionEnabled);
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The reader indexes first, so the loop below walks whatever items exist afterwards.
		if (mediaReader != null)
			mediaReader.indexFile(this);
		
		String msgPrefix = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		CupertinoEncInfo encInfo = null;
		// The file-level encInfo comes from one of three sources: the module callback (kept only
		// if valid), an internal key when encUrlBase is set, or the packetizer utility lookup.
		if (encryptionEnabled)
		{
			encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, -1, 1);
			// An invalid result leaves this.encInfo as it was.
			if (encInfo.isValid())
				this.encInfo = encInfo;
		}
		else if (encUrlBase != null)
		{
			// If no key is returned, this branch sets no encInfo and items are left unencrypted
			// unless this.encInfo was already set.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey !=  null)
			{
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
				
				String encUrlBaseAdj = encUrlBase;
				if (!encUrlBaseAdj.endsWith(""))
					encUrlBaseAdj += "";
				
				// The URL includes the application name, the instance name and the URL-encoded
				// index file name, so each file gets its own key URL.
				encUrlBaseAdj = encUrlBaseAdj + appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(indexFileName)+FileChunk.getChars(-13 - -15, "");
				
				// The key is kept both as a hex string and as raw bytes and is marked internal.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrlBaseAdj);
				encInfo.setInternal(true);
				this.encInfo = encInfo;
			}
		}
		else 
		{
			CupertinoEncInfo chunkEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			encInfo = chunkEncInfo;
			this.encInfo = encInfo;
		}
		
		if (this.encInfo != null)
		{
			// Only the part of the key string from index 28 onward is logged.
			if (this.encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 517 / 120)+msgPrefix+FileChunk.getChars(312 / 56, "")+this.encInfo.getEncKey().substring(28));
			if (this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(337 / 100, "")+msgPrefix+FileChunk.getChars(61 - 6, "")+this.encInfo.getEncUrl());
		}
		
		// Carried forward across items: each item gets the most recent info, starting from the
		// file-level one.
		CupertinoEncInfo chunkEncInfo = this.encInfo;

		long itemCount = 0;
		
		Iterator<IHTTPStreamerCupertinoIndexItem> itemsIterator = items.iterator();
		while(itemsIterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itemsIterator.next();

			if (encryptionEnabled)
			{
				// The callback works on a new object or on this.encInfo.clone(), not on the
				// file-level field itself.
				CupertinoEncInfo newEncInfo = null;
				if (this.encInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = this.encInfo.clone();
				// Counts from 1 and advances only while encryption is enabled.
				itemCount++;

				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, newEncInfo, itemCount, 2);
				// Example: if the callback returns the file-level key for items 1 to 3 and a new
				// valid key at item 4, items 1 to 3 share the file-level info and items 4 onward
				// get the new one until the next change.
				if (newEncInfo.isValid() && !newEncInfo.equals(chunkEncInfo))
				{
					chunkEncInfo = newEncInfo;
				}		
			}
			
			// With encryption disabled, every item gets this.encInfo, which may be null, and then
			// fillChunk does not encrypt.
			item.setEncInfo(chunkEncInfo);
		}
	}
	
	@Override
	public void close()
	{
		super.close();

		// Exceptions from closing the reader are logged, not thrown.
		try
		{
			if (mediaReader!=null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.getChars(-45 - 12, "")+e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();

		// Reopening first releases any existing reader.
		if (mediaReader != null)
			close();
		mediaReader = null;
		
		try
		{
			String mediaExt = streamExt+FileChunk.getChars(16 - -64, "");
			
			IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaExt);
			if (reader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String storagePath = appInstance.getStreamStoragePath();
				// The reader is initialised and then opened with the instance's storage path and
				// the stream name.
				reader.init(appInstance, stream, mediaExt, storagePath, streamName);
				reader.open(storagePath, streamName);
				
				// A reader without the Cupertino interface is closed and an error is logged,
				// leaving mediaReader null.
				if (reader instanceof IMediaReaderCupertino)
					mediaReader = (IMediaReaderCupertino)reader;
				else
				{
					reader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.getChars(17 - 1, "")+streamExt+""+streamName);	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.getChars(38 - -22, "")+e.toString());	
		}
	}
	

	@Override
	public int getID3Bitrate(boolean audioOnly)
	{
		int id3Bitrate = 0;
		
		ID3Frames id3HeaderFrames = audioOnly ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3FooterFrames = audioOnly ? id3FramesFooterAudio : id3FramesFooter;
		
		// A zero or negative target returns 0 and avoids dividing by zero.
		if (chunkDurationTarget > 0)
		{
			// The 1000L factor treats the target as milliseconds; for example, a 1000-byte header
			// with a 10000 ms target gives 1000*8*1000/10000 = 800 bits per second.
			id3Bitrate += ((id3HeaderFrames.getSize() * 8L * 1000L) / chunkDurationTarget);
			id3Bitrate += ((id3FooterFrames.getSize() * 8L * 1000L) / chunkDurationTarget);
		}

		return id3Bitrate;
	}


	/**
	 * These getters return the live objects, so frames a caller adds change what fillChunk passes
	 * to the reader and what getID3Bitrate counts.
	 */
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}
	

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
