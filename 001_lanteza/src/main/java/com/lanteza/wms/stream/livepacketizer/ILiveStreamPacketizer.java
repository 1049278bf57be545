package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * Packetizer for one live stream: set up by init with its names and definition item, then fed each
 * packet of the stream through handlePacket.
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long time);
	/**
	 * The caller supplies the list to fill; toTimecode bounds which repeater items are wanted.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItemList, long toTimecode);
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItemList, long toTimecode);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	/**
	 * Separate switches for audio, video and data packets, each with its own getter.
	 */
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean packetizeAudio);
	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean packetizeVideo);
	public boolean isPacketizeData();
	public void setPacketizeData(boolean packetizeData);
	public int getMaxEventCount();
	public void setMaxEventCount(int maxEventCount);
}
