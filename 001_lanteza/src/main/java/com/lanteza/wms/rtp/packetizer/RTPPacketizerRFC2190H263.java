package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId=96;
	}
	
	public int handleAMFPacket(OutputStream outputStream,IMediaStream stream,RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int totalBytesSent = 0;

		totalBytesSent += rtcpSender.sendRTCP(outputStream,this,stream,track,amfPacket,timecode);
		
		try
		{		
			if(amfPacket.getSize() >= 2 )
			{
				int firstByte = amfPacket.getFirstByte();
				amfPacket.getSecondByte();
				
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				int frameType = FLVUtils.getFrameType(firstByte);
				// only Sorenson Spark video is repackaged, type 3 frames are skipped
				if(videoCodec != 2 || frameType == 3)
				{
					return totalBytesSent;
				}
	
				byte[] amfData = amfPacket.getData();
				int dataSize = amfPacket.getSize()-1;
	
				byte[] bitData = new byte[dataSize+20];
				
				BitReader bitreader = new BitReader(amfData,1+dataSize);
				BitWriter bitwriter = new BitWriter(bitData);
				
				bitreader.skip(8);
	
				H263Utils.encodeH263Header(bitwriter, H263Utils.decodeSorensonSparkHeader(bitreader));
	
				while(bitreader.remaining()>0)
				{
					int bitstowrite = 32;
					if(bitstowrite > bitreader.remaining())
						bitstowrite = bitreader.remaining();
					bitwriter.putInt(bitstowrite,bitreader.getInt(bitstowrite));
				}
				
				int timescale = track.getTimescale();
	
				int packetPtr = 0;
				int dataLength = bitwriter.count()/8 + ((bitwriter.count()%8) > 0 ? 1:0);
				
				int payloadHeaderSize = 2;
	
				do
				{
					int packetSize = this.maxPacketSize - payloadHeaderSize;
					if(packetSize > dataLength-packetPtr)
						packetSize = dataLength-packetPtr;
					
					int blockSize = RTPHEADERSIZE + payloadHeaderSize + packetSize;
					byte[] packetData = new byte[blockSize];
					long clockts = (timecode * (long)timescale)/1000L; 
					RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(packetData,blockSize,clockts);
					addPendingBlock(pendingBlock);
					
					packetData[RTPHEADERSIZE] = (byte)((packetPtr==0) ? 0x04 : 0x00); // set bit 012 to 100 on the first packet
					System.out.println(FileChunk.getChars(-42, "&8+cz")+packetPtr+":"+packetSize+":"+dataLength+":"+bitData.length);
					System.arraycopy(bitData, packetPtr, packetData, RTPHEADERSIZE+payloadHeaderSize, packetSize);
					
					packetPtr += packetSize;
					
				} while(packetPtr < dataLength);
	
				totalBytesSent += writePendingBlocks(outputStream, track, sdpTypeId);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.insert("TSXYkhghzfjt`ARV$&!)R)*.0waofoaDKAXhi`iy4/", 712 / 113)+e.toString());
			e.printStackTrace();
		}
		
		return totalBytesSent;
	}
	
	public int flushPackets(OutputStream outputStream,IMediaStream stream,RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track,IMediaStream stream, AMFPacket amfPacketAudio,AMFPacket amfPacketVideo,int bufferSize, int bitrate)
	{
		StringBuffer sdpdescribebuff = new StringBuffer();
		
		if(bitrate <= 0)
			bitrate = 90000;
		
		try
		{
			//pt is >=96 and <=127
			sdpdescribebuff.append(FileChunk.getChars(549 / 106, "d;u|ygj|7")+sdpTypeId + FileChunk.getChars(108 + 63, "+D?8<= +*,:") + bitrate + FileChunk.getChars(413 / 107, "\u000e\u000e"));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.getChars(-45 - -64, "A@EFv{r\u007foug{mRGA15<6O:?9%dl`k|tS^REwts|n!<")+e.toString());
		}
		
		RTPDescribeInfo info = new RTPDescribeInfo();	
		info.setSDPStr(sdpdescribebuff.toString());
		info.setTimescale(bitrate);
		info.setSDPTypeId(sdpTypeId);

		return info;
	}
}
