/*
 * Packs AAC frames from AMF audio packets into RTP. Frames wait in pendingFragments until the
 * group reaches maxAudioGroupSize or would exceed maxPacketSize. buildAggregatePacket then turns
 * the group into one PendingBlock with a length header, and writePendingBlocks sends it. A frame
 * too big for one packet first flushes the group and is then split into pieces that are sent at
 * once. Timestamps come from the codec config's sample rate and advance by the frame sample count
 * while packet timecodes agree.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on an aggregated payload, excluding the RTP header; it also sets the piece size
	 * for large frames.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * pendingCount is this list's size and pendingSize the sum of its lengths; every path that
	 * clears the list also resets both.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP timestamp of the first frame in the current group, or -1 while the group is empty.
	 */
	protected long pendingTimecode = -1;
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputPort, IMediaStream stream, RTPTrack rtpTrack, AMFPacket aacPacket, long baseTC)
	{
		int outCount = 0;
		// The group-size property is read once; inited turns true even without a stream or
		// properties, so the read is not retried.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(FileChunk.getChars(56 - 28, ""), maxAudioGroupSize);
				}
			}
			inited = true;
		}

		// RTCP runs before any check, so packets skipped below still pass through the sender.
		outCount += rtcpSender.sendRTCP(outputPort, this, stream, rtpTrack, aacPacket, baseTC);

		try
		{
			if (aacPacket.getSize() < 4)
				return outCount;

			int firstByte = aacPacket.getFirstByte();
			aacPacket.getSecondByte();
			FLVUtils.getAudioCodec(firstByte);
			// Config packets are not sent as audio; their data is fetched through the stream below
			// instead.
			if (FLVUtils.isAudioCodecConfig(aacPacket))
				return outCount;

			// get decode info from the config data
			if (timescale < 0)
			{
				// Runs only while timescale is negative, so a timescale set by getDescribeInfo
				// skips this lookup. Config is decoded from byte 2 on, and nothing is sent until a
				// sample rate is known.
				AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(baseTC);
				if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
				{
					AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
					if (frame != null)
					{
						timescale = frame.getSampleRate();
						channels = frame.getChannels();
						sampleCount = frame.getSampleCount();
					}
				}
			}
			if (timescale <= 0)
				return outCount;

			// Converts milliseconds to RTP ticks: at 44100 Hz, baseTC 1000 gives 44100.
			long time = Math.round(baseTC * timescale / (1000.0));

			// With 44100 Hz, 1024 samples and lastAACTimecode 44100, nextTime is 45124, which is
			// about 1023.2 ms. A baseTC of 1022 to 1024 therefore continues at 45124, and any
			// other value resyncs from baseTC.
			if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
			{
				long nextTime = lastAACTimecode + sampleCount; //should match timecode below
				double nextTC = nextTime * 1000.0 / lastAACSampleRate;
				int diff = (int) Math.abs(Math.round(nextTC) - baseTC);

				if (diff <= 1)
				{
					time = nextTime; // continue from the previous frame's sample count
					lastAACTimecode = nextTime;
				}
				else
				{
					// resync to the packet timecode
					lastAACTimecode = Math.round(baseTC * lastAACSampleRate / (1000.0));
				}
			}
			else
			{
				// On the first packet or a new sample rate, tracking starts from this packet's own
				// timecode.
				lastAACSampleRate = timescale;
				lastAACTimecode = Math.round(baseTC * lastAACSampleRate / (1000.0));
			}

			byte[] pktData = aacPacket.getData();
			int offset = 2;
			int pktSize = aacPacket.getSize() - offset;
			int bitSize = pktSize << 3; // in bits

			// don't aggregate packets exceeding max size
			if (pktSize + 4 > maxPacketSize)
			{
				// A frame larger than maxPacketSize - 4 is sent alone in pieces, so the waiting
				// group goes out first to keep packet order. Both calls do nothing when nothing
				// waits.
				buildAggregatePacket(outputPort, pendingCount, pendingSize, pendingTimecode);
				outCount += writePendingBlocks(outputPort, rtpTrack, sdpTypeId);

				pendingCount = 0;
				pendingSize = 0;
				pendingTimecode = -1;

				// This leaves room for the 4-byte length header, and the frame is then split
				// evenly: with 1360 and a 3000-byte frame, 1356 gives 3 chunks, recomputed as 1000
				// bytes each.
				int chunkSize = maxPacketSize - 2 - 2;
				int chunkCount = pktSize / chunkSize + (pktSize % chunkSize > 0 ? 1 : 0);
				chunkSize = pktSize / chunkCount + (pktSize % chunkCount > 0 ? 1 : 0);
				int offs = 0;
				do
				{
					int pSize = chunkSize;
					if (offs + pSize > pktSize)
						pSize = pktSize - offs;
					int pktBuffLen = RTPHEADERSIZE + 4 + pSize;
					byte[] pktBuff = new byte[pktBuffLen];
					addPendingBlock(new PendingBlock(pktBuff, pktBuffLen, time));
					// Each piece gets a header length of 16 bits and then the whole frame's size
					// in bits, not the piece's. Every piece also shares the frame's timestamp.
					BufferUtils.intToByteArray(2 << 3, pktBuff, RTPHEADERSIZE + 0, 2);
					BufferUtils.intToByteArray(bitSize, pktBuff, RTPHEADERSIZE + 2, 2);
					System.arraycopy(pktData, offset + offs, pktBuff, RTPHEADERSIZE + 4, pSize);
					chunkCount++;
					offs += pSize;
				} while (offs < pktSize);

				// Sending all pieces in one batch puts the marker bit only on the last one.
				outCount += writePendingBlocks(outputPort, rtpTrack, sdpTypeId);
			}
			else
			{
				// Group size with this frame added, excluding the RTP header: 2 bytes, 2 per
				// frame, then data. Three 400-byte frames plus a 300-byte one give 2 + 8 + 1500 =
				// 1510, which is over 1360, so the three go out first.
				int projectedSize = 2 + 2 * (pendingCount + 1) + (pendingSize + pktSize);
				// send pending aggregated packet if needed
				if (pendingCount >= maxAudioGroupSize || projectedSize > maxPacketSize)
				{
					buildAggregatePacket(outputPort, pendingCount, pendingSize, pendingTimecode);
					outCount += writePendingBlocks(outputPort, rtpTrack, sdpTypeId);
					pendingCount = 0;
					pendingSize = 0;
					pendingTimecode = -1;
				}

				// append pkt to aggregated packet
				pendingFragments.add(new PacketFragment(pktData, offset, pktSize));
				pendingCount++;
				pendingSize += pktSize;

				if (pendingTimecode < 0)
					pendingTimecode = time;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("", 58 - 14) + e.toString());
			e.printStackTrace();
		}

		return outCount;
	}

	/**
	 * Builds one PendingBlock from the waiting frames: header space, a 2-byte bit count of the
	 * length entries, one 2-byte entry per frame holding its length shifted left 3, then the frame
	 * bytes in order. pktCount and pktSize size the buffer and must match the list. The method
	 * does nothing when no frames wait, and callers reset their counters afterwards.
	 */
	private final void buildAggregatePacket(OutputStream outputPort, int pktCount, int pktSize, long tc)
	{
		int totalPendingPackets = pendingFragments.size();
		if (totalPendingPackets > 0)
		{
			int pktBuffLen = RTPHEADERSIZE + 2 + 2 * pktCount + pktSize;
			byte[] pktBuff = new byte[pktBuffLen];
			addPendingBlock(new PendingBlock(pktBuff, pktBuffLen, tc));

			int offs = 0;
			// Three frames take 6 entry bytes, written as 48.
			BufferUtils.intToByteArray(2 * pktCount << 3, pktBuff, RTPHEADERSIZE + offs, 2);
			offs += 2;
			for (int i = 0; i < totalPendingPackets; i++)
			{
				PacketFragment frag = pendingFragments.get(i);
				BufferUtils.intToByteArray(frag.getLen() << 3, pktBuff, RTPHEADERSIZE + offs, 2);
				offs += 2;
			}

			for (int i = 0; i < totalPendingPackets; i++)
			{
				PacketFragment frag = pendingFragments.get(i);
				System.arraycopy(frag.getBuffer(), frag.getOffset(), pktBuff, RTPHEADERSIZE + offs, frag.getLen());
				offs += frag.getLen();
			}

			pendingFragments.clear();
		}
	}

	@Override
	public int flushPackets(OutputStream outputPort, IMediaStream stream, RTPTrack rtpTrack)
	{
		int outCount = 0;

		// Only a partial group can still be waiting, since large frames are sent at once.
		if (pendingCount > 0)
		{
			buildAggregatePacket(outputPort, pendingCount, pendingSize, pendingTimecode);
			outCount += writePendingBlocks(outputPort, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return outCount;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioSpecificConfigPacket, int vcodecId, int timescale)
	{
		StringBuffer sdp = new StringBuffer();

		// Overwrites channels and timescale, so later handleAMFPacket calls use this timescale and
		// skip their own config lookup.
		channels = 0;
		this.timescale = timescale;

		try
		{
			long videoDTS = 0;
			if (videoPacket != null)
				videoDTS = videoPacket.getAbsTimecode();

			// With no usable config packet, this one-byte array is hex-encoded in place of real
			// config.
			byte[] audioConfigData = new byte[1];
			if (audioSpecificConfigPacket != null && audioSpecificConfigPacket.getSize() >= 4)
			{
				audioConfigData = new byte[audioSpecificConfigPacket.getSize() - 2];
				System.arraycopy(audioSpecificConfigPacket.getData(), 2, audioConfigData, 0, audioConfigData.length);
				AACFrame frame = AACUtils.decodeAACCodecConfig(audioConfigData, 0);
				if (frame != null)
				{
					// A positive timescale argument wins over the config's sample rate.
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
					channels = frame.getChannels();
				}
			}

			// Appends two parts: one with payload type, timescale and channel count, and one with
			// payload type and the hex config.
			sdp.append(Base64.insert("", 57 * 29) + sdpTypeId + FileChunk.getChars(35 * 3, "") + this.timescale + "" + channels + FileChunk.getChars(11 * 21, ""));

			sdp.append(Base64.insert("", 12 + 40) + sdpTypeId + Base64.insert("", 108 + 12) + BufferUtils.encodeHexString(audioConfigData) + FileChunk.getChars(5 * 19, ""));

		}
		catch (Exception e)
		{
			// A failure is only logged, and the returned info holds whatever text was appended
			// before it.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(473 / 83, "") + e.toString());
		}

		RTPDescribeInfo rtpInfo = new RTPDescribeInfo();
		rtpInfo.setSDPStr(sdp.toString());
		rtpInfo.setTimescale(this.timescale);
		rtpInfo.setChannels(channels);
		rtpInfo.setSDPTypeId(sdpTypeId);

		return rtpInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
