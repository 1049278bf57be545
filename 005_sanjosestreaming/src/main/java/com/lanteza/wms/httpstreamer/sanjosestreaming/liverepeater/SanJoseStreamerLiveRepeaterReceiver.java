/*
 * Receives repeater messages on a stream and feeds them into a local live stream packetizer
 * flagged as a repeater edge. Video packets are assembled in videoBuffer across addVideoData calls
 * until the announced size is reached. The buffer is then deserialized into a
 * SanJoseRepeaterHolder, and its type selects the packetizer call: start, add to or end a chunk,
 * set codec info or metadata, reset, or handle a repeater message. The first video packet after
 * init or a reset recreates the packetizer under the stream map's packetizer lock, and close
 * removes it. Audio and data packets are only counted and discarded.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
    private static final Class<SanJoseStreamerLiveRepeaterReceiver> LOGGER_CLASS = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Holds one repeater message while its fragments arrive; it is null between messages.
	 */
	private byte[] videoBuffer = null;
	/**
	 * Key for packetizer lookups, derived in init from the media caster name rather than the raw
	 * stream name.
	 */
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	
	private int chunkCount = 0;
	/**
	 * True until the first video packet, which triggers resetPacketizer; internalResetStream sets
	 * it again.
	 */
	private boolean firstVideo = true;

	@Override
	public void init(IMediaStream baseStream)
	{
		super.init(baseStream);
		this.stream = baseStream;
		
		this.appInstance = baseStream.getStreams().getAppInstance();
		
		this.streamName = this.stream.getName();
		// If the media caster name contains the marker string, it is decoded as a stream URL, and
		// the raw name is kept when decoding returns null; otherwise the media caster name is used
		// as is.
		String mediaCasterName = MediaCasterItem.parseIdString(this.streamName).getName();
		if(mediaCasterName.indexOf(Base64.insert("", 35 - -58)) >= 0)
		{
			String _streamName = LiveMediaStreamURL.decodeURLToStreamName(mediaCasterName);
			if(_streamName!=null)
				this.streamName = _streamName;
		}
		else
		{
			this.streamName = mediaCasterName;
		}
		
		this.packetizerName = this.stream.getLiveStreamPacketizer();
	}

	
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	
	/**
	 * Drops any partly assembled message, so the next video packet starts a new buffer and
	 * recreates the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(LOGGER_CLASS).info(FileChunk.getChars(48 - -23, "")+ getContextStr()+""+ packetizerName);	
		
		this.videoBuffer = null;
		this.chunkCount = 0;
		this.firstVideo = true;
	}

	
	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(LOGGER_CLASS).info(FileChunk.getChars(80 - 5, "")+ getContextStr()+""+streamName+""+packetizerName);	
		// Removes the packetizer this receiver fed, under the same name pair used to create it.
		stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);

		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();
		
		WMSLoggerFactory.getLogger(LOGGER_CLASS).info(FileChunk.getChars(11 + 104, "")+ getContextStr()+""+streamName+""+packetizerName);	

		// Removal and recreation happen inside one block on the packetizer lock; the lookup passes
		// true to create the new packetizer, which is flagged as a repeater edge.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
	    	ILiveStreamPacketizer sanJosePacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
	        sanJosePacketizer.setRepeaterEdge(true);
		}
	}

	
	/**
	 * Bytes still needed to complete a message of the given size; size 300 with 256 received gives
	 * 44.
	 */
	public int getAudioMissing(int size)
	{
		return size-super.audioLevel;
	}

	public int getDataMissing(int size)
	{
		return size-super.dataLevel;
	}

	public int getVideoMissing(int size)
	{
		return size-super.videoLevel;
	}
	
	/**
	 * Audio bytes are only counted, and the level wraps to 0 once a full message of size has
	 * arrived.
	 */
	public void addAudioData(byte[] data, int offset, int dataLen, int size, long deltaTime)
	{
		super.audioLevel += dataLen;
		
		if(super.audioLevel>=size)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int dataLen, int size, long deltaTime)
	{
		super.dataLevel += dataLen;
		if(super.dataLevel>=size)
			super.dataLevel = 0;
	}

	/**
	 * The buffer is sized from the first fragment's announced size, and later fragments of the
	 * same message reuse it.
	 */
	private final void allocateVideoBuffer(int size)
	{
		if(this.videoBuffer==null)
		{
			this.videoBuffer = new byte[size];
			super.videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] data, int offset, int dataLen, int size, long deltaTime)
	{
		if(this.firstVideo)
		{
			resetPacketizer();
			
			this.firstVideo = false;
		}

		allocateVideoBuffer(size);
		
		try
		{
			// A failed copy is logged, but the level still advances by dataLen, so the message
			// boundary stays aligned with size.
			System.arraycopy(data, offset, this.videoBuffer, super.videoLevel, dataLen);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", 40 - 58)+ getContextStr()+""+this.packetizerName+FileChunk.getChars(106 - 52, "")+ e.toString());
		}

		super.videoLevel += dataLen;
		
		int holderType = -1;

		try
		{
			// Fragments of 128, 128 and 44 bytes for size 300 reach levels 128, 256 and 300; only
			// the last one dispatches.
			if(super.videoLevel>=size)
			{
				if(this.videoBuffer!=null)
				{
					MediaStreamMap streams = stream.getStreams();
					
			    	// The lookup passes true, so a missing packetizer is created here; touch
			    	// stamps it with the current time.
			    	ILiveStreamPacketizer sanJosePacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
			    	if(sanJosePacketizer!=null)
			    	{
				    	if (sanJosePacketizer instanceof LiveStreamPacketizerSanJose)
				    	{
				    		LiveStreamPacketizerSanJose lsp = (LiveStreamPacketizerSanJose)sanJosePacketizer;
				    		lsp.touch(System.currentTimeMillis());
				    		
				    		// convert to holder
				    		SanJoseRepeaterHolder sanJoseRepeaterHolder = SanJoseRepeaterHolder.deserialize(this.videoBuffer, 0, this.videoBuffer.length);
				    		// A null holder is ignored, and the buffer is still cleared below.
				    		if(sanJoseRepeaterHolder != null) {
				    			holderType = sanJoseRepeaterHolder.getRepeaterType();
					    		switch(holderType)
								{
								case SanJoseRepeaterHolder.REPEATER_START: // start chunk
									lsp.startChunkTS(sanJoseRepeaterHolder.getChunkId(), true, sanJoseRepeaterHolder.getStreamMode(),sanJoseRepeaterHolder.getVideoCodec(),sanJoseRepeaterHolder.getAudioCodec(),sanJoseRepeaterHolder.getTimecode(),sanJoseRepeaterHolder.getEncUrl(), sanJoseRepeaterHolder.getEncRepeaterBytes());
									break;
								case SanJoseRepeaterHolder.REPEATER_END: // end chunk
									
									// chunkCount restarts at each chunk end and counts TS and
									// metadata holders within a chunk.
									this.chunkCount = 0;
									lsp.endChunkTS(sanJoseRepeaterHolder.getTimecode());
									break;
								case SanJoseRepeaterHolder.REPEATER_TS: // chunk data
									this.chunkCount++;
									lsp.addToChunkTS(sanJoseRepeaterHolder.getHolder());
									break;
								case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO: // video codec info
									lsp.setCodecInfoVideo(sanJoseRepeaterHolder.getCodecInfoVideo());
									break;
								case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO: // audio codec info
									lsp.setCodecInfoAudio(sanJoseRepeaterHolder.getCodecInfoAudio());
									break;
								case SanJoseRepeaterHolder.REPEATER_METADATA: // metadata
									this.chunkCount++;
									lsp.setMetaData(sanJoseRepeaterHolder.getHolder());
									break;
								case SanJoseRepeaterHolder.REPEATER_RESET: // reset stream
									lsp.resetStream();
									break;
								case SanJoseRepeaterHolder.REPEATER_MSG: // repeater message
									{
										String message = sanJoseRepeaterHolder.getRepeaterMessage();
										// Only the reset message is acted on: it recreates the
										// packetizer the same way resetPacketizer does, and other
										// messages are ignored.
										String MESSAGE_RESET = (FileChunk.getChars(1124 / 233, ""));
										if(message.equals(MESSAGE_RESET))
										{
											synchronized(streams.getLiveStreamPacketizerLock())
											{
												streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
										    	ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
										    	packetizer.setRepeaterEdge(true);
										    	
										    	LiveStreamPacketizerSanJose sanJosePackitizer = (LiveStreamPacketizerSanJose)packetizer;
											}
										}
									}
									break;
								default:
									WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", 45 - -63)+holderType+""+getContextStr()+""+this.packetizerName+"");
									break;
								}
				    		}
				    	}
			    	}
				}
			}
		}
		catch(Exception e)
		{
	    	// holderType is still -1 here when the failure came before a holder was read.
	    	WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.getChars(33 + 23, "")+ holderType+""+getContextStr()+""+this.packetizerName+FileChunk.getChars(793 / 155, "")+ e.toString());
		}
		
		// Clearing after every complete message, even one that failed, lets the next fragment
		// allocate a buffer of its own size.
		if(super.videoLevel>=size)
		{
			super.videoLevel = 0;
			this.videoBuffer = null;
		}
	}
}
