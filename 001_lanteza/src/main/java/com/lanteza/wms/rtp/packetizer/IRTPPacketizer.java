package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Turns a stream's AMF packets into RTP packets of one track and supplies that track's SDP
 * details.
 */
public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet1, AMFPacket packet2, int typeId, int timescale);

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket videoCodecConfigPacket, AMFPacket audioCodecConfigPacket);

	public long getPacketCount();

	public long getByteCount();

	/**
	 * RTPPacketizerRTCPSender puts getPacketCount and this octet count into each sender report.
	 */
	public long getRTCPOctetCount();

	public boolean isRTPWrapped();

	public void setRTPWrapped(boolean isRTPWrapped);

	public void resetSequence();

	public int getNextSequence();

	public int getSDPTypeId();

	public void setSDPTypeId(int sdpTypeId);
}
