/*
 * Shared plumbing for RTP packetizers. Subclasses queue PendingBlock buffers with the first 12
 * bytes left free for the RTP header, then call writePendingBlocks. That call fills each header
 * with the next sequence number, sends the block through the RTPTrack, updates the packet and byte
 * counters and empties the queue. init must run before any packet is handled, because it supplies
 * the RTCP sender that subclasses call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int UDPOVERHEAD = 28;

	public static final int RTPHEADERSIZE = 12;

	/**
	 * Blocks wait here until writePendingBlocks sends them in insertion order.
	 */
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	/**
	 * Grows by one per sent packet; getNextSequence masks it to 16 bits.
	 */
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = null;
	protected int sdpTypeId = 0;

	public RTPPacketizerBase()
	{
		baseType = Base64.insert("", 35 * 41);
	}

	public void init(IApplicationInstance app, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(app, rtpSession, this);
	}

	/**
	 * One ready-to-send packet: data holds header space plus payload, length is how many bytes of
	 * data to send, and timecode becomes the header timestamp.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		long timecode = 0;

		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}

	/**
	 * The marker flag is the top bit of byte 1 with the payload type below it, followed by a
	 * 2-byte sequence, a 4-byte timestamp and a 4-byte SSRC.
	 */
	protected void fillHeader(byte[] data, boolean marker, long sequence, long rtpTimecode, long ssrc, int payloadType)
	{
		data[0] = (byte) 0x80; // rtp version
		data[1] = (byte) ((marker ? (1 << 7) : 0) + payloadType);
		BufferUtils.longToByteArray(sequence, data, 2, 2);
		BufferUtils.longToByteArray(rtpTimecode, data, 4, 4);
		BufferUtils.longToByteArray(ssrc, data, 8, 4);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.packetizer.IRTPPacketizer#getPacketCount()
	 */
	@Override
	public long getPacketCount()
	{
		return packetCount.get();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.packetizer.IRTPPacketizer#getByteCount()
	 */
	@Override
	public long getByteCount()
	{
		return byteCount.get();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.packetizer.IRTPPacketizer#getRTCPOctetCount()
	 */
	@Override
	public long getRTCPOctetCount()
	{
		// Counts payload octets only: 10 packets totalling 2120 bytes give 2120 - 10 * 12 = 2000.
		return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
	}

	protected int writePendingBlocks(OutputStream outputPort, RTPTrack rtpTrack, int payloadType)
	{
		int outCount = 0;

		int totalPendingPackets = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		if (totalPendingPackets > 0)
		{
			for (int i = 0; i < totalPendingPackets; i++)
			{
				PendingBlock pb = pendingBlocks.get(i);
				// Incremented before use, so the first packet after resetSequence carries 1.
				sequence++;
				// Only the last block of a batch gets the marker bit, so a frame split over
				// several blocks is flagged on its final piece.
				fillHeader(pb.data, i == totalPendingPackets - 1, sequence, pb.timecode, ssrc, payloadType);

				rtpTrack.sendRTPMessage(outputPort, pb.data, 0, pb.length);

				outCount += pb.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pb.length);
			}

			pendingBlocks.clear();
		}

		return outCount;
	}

	@Override
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	@Override
	public void resetSequence()
	{
		sequence = 0;
	}

	@Override
	public int getNextSequence()
	{
		// Peeks at the value the next packet will use without advancing it; sequence 65535 gives
		// 0.
		return (int) ((sequence + 1) & 0xffff);
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket videoCodecConfigPacket, AMFPacket audioCodecConfigPacket)
	{
	}

	@Override
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	@Override
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
