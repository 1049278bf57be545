package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale=-1;
	protected int channels=-1;

	
	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId=14;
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
				
				int audioCodec = FLVUtils.getAudioCodec(firstByte);
	
				// only MP3 audio is packetized
				if(audioCodec != 2)
					return totalBytesSent;
	
				byte[] amfData = amfPacket.getData();
				int dataLength = amfPacket.getSize()-1;
	
				int packetPtr = 0;
				
				int timescale = track.getTimescale();
	
				do
				{
					int packetSize = this.maxPacketSize - 4;
					if(packetSize > dataLength-packetPtr)
						packetSize = dataLength-packetPtr;
					
					int blockSize = RTPHEADERSIZE + 4 + packetSize;
					byte[] packetData = new byte[blockSize];
					long clockts = (timecode * (long)timescale)/1000L; 
					RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(packetData,blockSize,clockts);
					addPendingBlock(pendingBlock);
					
					// write MPA header (RFC 2250)
					BufferUtils.intToByteArray(packetPtr, packetData, RTPHEADERSIZE+2, 2);
					System.arraycopy(amfData, 1+packetPtr, packetData,RTPHEADERSIZE+4,packetSize);
					
					packetPtr += packetSize;
					
				} while(packetPtr < dataLength);
	
				totalBytesSent += writePendingBlocks(outputStream, track, sdpTypeId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("QPUVfkbo\u007fewk}BWQ!& &ZH*4s}szse@OETdelm}0+", 702 / 229)+e.toString());
			e.printStackTrace();
		}
		
		return totalBytesSent;
	}
	
	public int flushPackets(OutputStream outputStream,IMediaStream stream,RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track,IMediaStream stream, AMFPacket amfPacketAudio,AMFPacket amfPacketVideo,int bufferSize, int timescale)
	{
		StringBuffer sdpdescribebuff = new StringBuffer();
		
		channels = 0;
		this.timescale = timescale;

		try
		{
			if(amfPacketAudio != null)
			{
				byte amfData[] = amfPacketAudio.getData();
				int dataSize = amfPacketAudio.getSize()-1;
				
				byte[] mpaData = new byte[4];
				System.arraycopy(amfData, 1, mpaData, 0, mpaData.length);
				
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int syncHeader = MP3BufferedDecoder.syncHeader((byte)(0), mpaData,mp3HeaderData);
				
				if(syncHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
					
					if(this.timescale <= 0)
						this.timescale=MP3BufferedDecoder.frequency(mp3HeaderData);
					
					channels = 0;
					
					switch(mp3HeaderData.h_mode)
					{
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
					default:
					}
				}
				
				
			}

			sdpdescribebuff.append(Base64.insert("${5<9'*<w", -16 - 11)+sdpTypeId + FileChunk.getChars(31 - 47, "p\u001c\u0002\u0012{") + this.timescale + "/" + channels + Base64.insert("\b\f", 26 - 21));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.getChars(103 + 27, "PWTUgdcl~bvh|]VR !!%[G+7rzryrzALDSefmb|3*")+e.toString());
		}
		
		RTPDescribeInfo info = new RTPDescribeInfo();	
		info.setSDPStr(sdpdescribebuff.toString());
		info.setTimescale(this.timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);

		return info;
	}
}
