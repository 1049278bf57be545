/*
 * Describes one audio or video track of a smooth-streaming index: the stream name and extension it
 * is read from, bitrate labels, per-track bitrates, play window, media info and the fragment lists
 * of each track. A caller sets the video and audio flags and then calls open. open builds a
 * disconnected stream, gets a media reader from the factory and hands this entry to it. The reader
 * then serves fragments by timecode through getAudioFragment and getVideoFragment. close drops the
 * reader, after which isOpen reports false and both fragment getters return null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{	
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9; playlist indexing overwrites it with the rendition's type.
	 */
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;

	/**
	 * baseReader is the reader returned by the factory. mediaReader is the same object cast to the
	 * smooth-streaming interface, and it stays null when the factory result does not implement
	 * that interface.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
		
	protected int index = 0; 
	
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;

	protected long playStart = 0L;
	/**
	 * Start 0 and duration -1 are the values an entry holds until the index copies its own play
	 * window in.
	 */
	protected long playDuration = -1L;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Two entries match when both name and extension are equal by String.equals. An entry missing
	 * either value never matches, not even another entry with the same nulls.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry testEntry)
	{
		if(streamName == null)
			return false;
		
		if(streamExt == null)
			return false;

		if(streamName.equals(testEntry.streamName))
		{
			if(streamExt.equals(testEntry.streamExt))
			{
				return true;
			}
		}

		return false;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	/**
	 * The inner catch swallows a failing reader close, so both references are still cleared and
	 * isOpen turns false afterwards.
	 */
	public void close()
	{
		try
		{
			if (baseReader != null)
			{
				try{baseReader.close();}
				catch(Exception e){}
			}

			baseReader = null;
			mediaReader = null;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.getChars(20,"") + e.toString());
			e.printStackTrace();
		}		
	}

	public boolean isOpen()
	{
		return mediaReader != null;
	}

	/**
	 * The video and audio flags must already be set, because they are passed to the reader before
	 * it is initialised. The reader gets the flags, the manifest version and the session; then
	 * init and open run with the application's storage path, and indexEntry(this) hands this entry
	 * back to the reader. Exceptions are logged and not rethrown.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();
			MediaStreamMap streams = appInstance.getStreams();

			// A disconnected stream is created only to carry the name, extension and HTTP session
			// into the reader factory and into the reader's init.
			this.stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpStreamerSession);

			// The reader is looked up by the stream extension with a fixed suffix appended, among
			// the media readers registered on the stream's virtual host.
			String mediaReaderExt = this.streamExt + Base64.insert("",33);
			this.baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderExt);

			if(this.baseReader != null)
			{
				if(this.baseReader instanceof IMediaReaderSmoothStreamer)
				{
					String storagePath = appInstance.getStreamStoragePath();
					this.mediaReader = (IMediaReaderSmoothStreamer) this.baseReader;

					mediaReader.setSmoothVideo(isVideo);
					mediaReader.setSmoothAudio(isAudio);
					
					mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
					mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
					
					mediaReader.setHttpStreamerSession(httpStreamerSession);
					mediaReader.init(appInstance, stream, mediaReaderExt, storagePath, streamName);
					mediaReader.open(storagePath, streamName);
					mediaReader.indexEntry(this);
				}
			}
			
			// When no smooth-streaming reader was found, the entry is marked as carrying neither
			// video nor audio, so its flags do not claim tracks it cannot serve.
			if(this.mediaReader == null)
			{
				setVideo(false);
				setAudio(false);
			}
		} catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.getChars(689,"") + e.toString());
				
			e.printStackTrace();
		}
	}

	// Copies the first fragment without its last 8 bytes
	private final PacketFragmentList trimHeader(PacketFragmentList inputPacketFragmentList)
	{
		PacketFragmentList outputPacketFragmentList = new PacketFragmentList();
		List<IPacketFragment> inputPacketFragments = inputPacketFragmentList.getFragments();
		
		if(inputPacketFragments.size() > 0)
		{
			IPacketFragment inputPacketFragment = inputPacketFragments.get(0);
			// A first fragment of 8 bytes or fewer yields an empty list. For example, a 100-byte
			// fragment becomes one 92-byte fragment built from the same buffer and offset.
			if(inputPacketFragment.getLen() > 8)
			{
				outputPacketFragmentList.addPacketFragment(new PacketFragment(inputPacketFragment.getBuffer(), inputPacketFragment.getOffset(), inputPacketFragment.getLen() - 8));
			}
		}
		
		return outputPacketFragmentList;
	}
	
	/**
	 * Returns null when the entry is not open. Otherwise it returns the reader's fragment for the
	 * timecode, cut down by trimHeader when asked.
	 */
	public PacketFragmentList getAudioFragment(long timecode, boolean trimHeader)
	{
		PacketFragmentList data = null;
		if(mediaReader != null)
		{
			data = mediaReader.getAudioFragment(this, timecode);
			if(trimHeader)
				data = trimHeader(data);
		}
		return data;
	}

	public PacketFragmentList getVideoFragment(long timecode, boolean trimHeader)
	{
		PacketFragmentList data = null;
		if(mediaReader != null)
		{
			data = mediaReader.getVideoFragment(this, timecode);
			if(trimHeader)
				data = trimHeader(data);
		}
		return data;
	}
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers need only a null check: "" stores null, while
	 * "800000" is stored unchanged.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if(playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
