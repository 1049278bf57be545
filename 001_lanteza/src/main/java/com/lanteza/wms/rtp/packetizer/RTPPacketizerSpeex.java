/*
 * Turns FLV-framed audio packets whose codec field is 11 into RTP packets and builds the matching
 * SDP description. handleAMFPacket first lets the RTCP sender emit any report. It then cuts the
 * payload after the one-byte FLV audio header into padded chunks, queues each as a pending block
 * and writes them all in one call. getDescribeInfo stores the timescale and channel count it
 * derives in fields of this object.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer {

	/**
	 * Largest payload per RTP packet before padding; longer AMF payloads are split across several
	 * packets.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
	protected int timescale =-1;
	protected int channels =-1;
	
	public RTPPacketizerSpeex()
	{
	    sdpTypeId=96;
	}

	public int handleAMFPacket(OutputStream out, IMediaStream stream,RTPTrack audioTrack, AMFPacket amfPacket, long baseTC)
	{
		int bytesWrittenTotal=0;
		bytesWrittenTotal+=rtcpSender.sendRTCP(out,this,stream,audioTrack, amfPacket, baseTC);
		try
		{
			if(amfPacket.getSize()>=2)
			{
				if (FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 11)
				{
					byte[] bytes = amfPacket.getData();
					int srcStart = 1;
					int opSize=amfPacket.getSize()-srcStart;
					int timescale = audioTrack.getTimescale();
	
					int cntToWrite=0;
					do
					{
						int packetSize = maxPacketSize;
						// The last chunk takes what remains; an opSize of 3000 gives chunks of
						// 1438, 1438 and 124 bytes.
						if(packetSize > opSize-cntToWrite) packetSize=opSize-cntToWrite;
						int paddingSize=0;
						// Pads the payload to a multiple of 4: 1438 % 4 = 2, so 2 bytes are added,
						// while 124 needs none.
						if(packetSize%4>0) paddingSize=4-(packetSize%4);
						// 12 bytes are reserved for the RTP header
						int rtpPacketSize=RTPHEADERSIZE+packetSize+paddingSize;
						byte[] rtpPacket = new byte[rtpPacketSize];
	
						// Converts milliseconds to track clock units; baseTC 2000 with timescale
						// 16000 gives 32000, shared by every chunk of this packet.
						long ts =baseTC*timescale/1000L;
	
						RTPPacketizerBase.PendingBlock block = new RTPPacketizerBase.PendingBlock(rtpPacket,rtpPacketSize,ts);
						// The block holds rtpPacket by reference, so filling it below still
						// reaches what writePendingBlocks sends after the loop.
						addPendingBlock(block);
	
						System.arraycopy(bytes, srcStart+cntToWrite, rtpPacket, RTPHEADERSIZE, packetSize);
						for(int i=0;i<paddingSize;i++)
						{
							rtpPacket[RTPHEADERSIZE+packetSize+i]=(byte) (i==0?0x7F:0xFF);
						}
						cntToWrite+=packetSize;
					}while(cntToWrite < opSize);
					bytesWrittenTotal+=writePendingBlocks(out, audioTrack,sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.getChars(7*15, "")+e.toString());
			e.printStackTrace();
		}
		return bytesWrittenTotal;
	}

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack audioTrack)
	{
		// Nothing is kept between calls, because handleAMFPacket writes all its blocks before
		// returning.
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket amfPacket1, AMFPacket amfPacket2, int payloadType, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();

		this.channels=1;
		this.timescale=timescale;
		
		try{
			if(amfPacket1!=null)
			{
				byte[] bytes = amfPacket1.getData();
				int opSize=amfPacket1.getSize()-1;
				
				// The 16000 default applies only when a first packet is given; without one, a
				// non-positive timescale is passed through unchanged.
				if(this.timescale<=0)
				{
					this.timescale=16000;
				}
				
				// Bit 0 of the FLV audio header byte marks stereo.
				if((bytes[0]&1)==1) this.channels=2;
			}

			sdpStr.append(FileChunk.getChars(212/67, "")+sdpTypeId+Base64.insert("",5*7)+""+this.timescale+""+this.channels+FileChunk.getChars(1084/235, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.insert("", 41*47)+e.toString());			
		}
			
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpStr.toString());
		info.setTimescale(this.timescale);
		info.setChannels(this.channels);
		info.setSDPTypeId(sdpTypeId);
		
		return info;
	}

}
