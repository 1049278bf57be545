/*
 * Rebuilds video frames from RTP packets that carry a QuickTime-style payload header.
 * handleRTPPacket feeds each packet's RTP timestamp into a RolloverLong. It gathers any sample
 * description, which may span consecutive packets, and passes it to parsePayloadDescription, which
 * stores the codec config on the track. Remaining payload bytes are appended as fragments to
 * currentPacket, and sendPacket is called when the marker bit ends the frame. Sequence gaps flush
 * or drop the partial frame and can set waitingForStart, which discards data until a marker-bit
 * packet arrives. startup registers this object as timecode provider for RTCP events, and
 * getAdjTimecode answers from keyTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Yields the sequence number (longValue) that is compared with lastSequence and
	 * pendingDescriptionSequence.
	 */
	private RTPSequence			rtpSequence			= new RTPSequence();
	/**
	 * Frame being assembled; null between frames, after a flush and while waiting for a start.
	 */
	private RTPPacket           currentPacket		= null;

	/**
	 * Description bytes collected so far; pendingDescriptionSequence is the sequence of the last
	 * packet appended, or -1 when nothing is pending.
	 */
	private byte[]				pendingDescription	= null;
	private long				pendingDescriptionSequence = -1;

	private Object				configLock = new Object();
	
	/**
	 * Timestamp of the last accepted packet, -1 until one is accepted; getAdjTimecode converts it.
	 */
	private long				keyTimecode			= -1;
	private long				lastSequence		= -1;
	/**
	 * While true, payload is discarded until a packet with the marker bit arrives; startup
	 * replaces the initial value with the track's setting.
	 */
	private boolean				waitingForStart		= true;
	private int					frameCount			= 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Latches to true: nothing in this class clears it once set.
	 */
	private boolean codecConfigReady = false;
	
	public RTPDePacketizerQuicktimeH264()
	{
		super();
	}
	
	public void init(RTPContext rtpContext,RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext,depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 19*49));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType=rtpTrack.getSampleType();
			if (sampleType!=null && sampleType.toLowerCase().startsWith(Base64.insert("", -11-(-10))))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{	
			int loglen=length;
			loglen=Math.min(loglen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",693/163)+rtpTrack.getTrackId()+""+length+Base64.insert("",793/201)+DebugUtils.formatBytesShort(buffer, offset, loglen)+"");
		}
		// Packets failing the SSRC check never reach rtcpHandler.
		if (!checkRTCPSSRC(localAddress, rtpTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(localAddress, rtpTrack, buffer, offset, length);
	}
	
	/**
	 * Copies the given range into a new array, so the config stored on the track does not depend
	 * on later changes to the caller's buffer.
	 */
	public void setCodecConfig(RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		synchronized(configLock)
		{
			byte[] codecConfig = new byte[length];
			System.arraycopy(data, offset, codecConfig, 0, length);
			
			rtpTrack.setCodecConfig(codecConfig);
			codecConfigReady = true;
		}
	}
	
	/**
	 * Asks the track only until the answer is true, then keeps answering from the cached flag.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigReady)
			codecConfigReady = rtpTrack.isCodecConfig();
		return codecConfigReady;
	}
	
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name (or a fixed text when the track is null) followed
	 * by the current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String timeContext = "";
		
		Date currentTime = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.insert("", 622/89), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		timeContext += (rtpTrack == null ? Base64.insert("", 104+76) : rtpTrack.getStream().getStreamName()) + FileChunk.getChars(-61-(-48), "");
		timeContext += df.format(currentTime)+Base64.insert("", 534/163);
		return timeContext;
	}
	
	// Quicktime specific
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] data)
	{
		String version = "";
		if (data.length >= 4)
			version = BufferUtils.byteArrayToString(data, 0, 4);
		if (!version.equals(FileChunk.getChars(13+71, "")))
			return;

		int offset = 8;
		int length;
		String type;
		while(offset < data.length)
		{
			length = BufferUtils.byteArrayToInt(data, offset, 2);
			type = BufferUtils.byteArrayToString(data, offset+2, 2);
			try
			{
				if (type.equals(FileChunk.getChars(40+54, "")))
				{
					// startPos points at the description's 4-byte size, so stopPos is the first
					// byte past the whole description.
					int startPos = offset+4;
					int stopPos = startPos + BufferUtils.byteArrayToInt(data, startPos, 4);
					String descriptionName = BufferUtils.byteArrayToString(data, startPos+4, 4);
					if (descriptionName.equals(Base64.insert("", 61*11)))
					{
						startPos+=8;
						int elemType = 0;
						int propPos = 0;
						
						// skip the fixed size fields of the sample description
						elemType=8;
						elemType+=4;
						elemType+=4;
						elemType+=4;
						elemType+=4;
						elemType+=2;
						elemType+=2;
						elemType+=4;
						elemType+=4;
						elemType+=4;
						elemType+=2;
						
						// The name is read and discarded; positions do not depend on its length
						// because the field is fixed at 32 bytes.
						propPos=BufferUtils.byteArrayToInt(data, startPos+elemType, 1);
						BufferUtils.byteArrayToString(data, startPos+elemType+1, propPos);
						// compressor name: a Pascal string in a fixed 32 byte field, then depth and color table id
						elemType+=32;
						elemType+=4;

						// walk the extension atoms that follow
						startPos += elemType;
						do
						{
							int Len = BufferUtils.byteArrayToInt(data, startPos, 4);
							// A zero length would leave startPos unchanged and loop forever, so it
							// ends the walk.
							if(Len == 0)
								break;
							
							String NalString = BufferUtils.byteArrayToString(data, startPos+4, 4);
							
							if (NalString.equals(Base64.insert("", 19*17)))
							{
								// Len includes the 8-byte size-and-name header, so only Len-8
								// bytes are stored.
								setCodecConfig(rtpTrack, data, startPos+8, Len-8);
							}
							
							startPos += Len;
						}
						while(startPos < stopPos);
					}
				}
			}
			catch(Exception e)
			{
				// A failure in one entry is logged and the loop goes on with the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("",-62-(56))+e.toString());
				e.printStackTrace();
			}
			// length excludes the 4-byte entry header, hence the +4; the loop also stops when
			// fewer than 4 bytes remain for another header.
			offset+=length+4;
			if ((offset+4) >= data.length)
				break;
		}
	}

	public void handleRTPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{	
			int loglen=length;
			loglen=Math.min(loglen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",44-(33))+rtpTrack.getTrackId()+""+length+FileChunk.getChars(13*35, "")+DebugUtils.formatBytesShort(buffer, offset, loglen)+"");
		}
		// The receiver-report handler sees every packet, even those the SSRC check then drops.
		receiverReportHandler.handleRTPPacket(localAddress, rtpTrack, buffer, offset, length);
		if (!checkRTPSSRC(localAddress, rtpTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);
		
		// Bytes 4..7 of the RTP header hold the 32-bit timestamp.
		long curTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		
		timestamp.set(curTimecode);
		
		setVideoCodecId(rtpTrack, 7);
		
		try
		{
			// marker bit signals the last payload of a video frame
			int Mbit            = ((int)buffer[offset + 1] >> 7) & 0x01;

			boolean endOfFrame  = (Mbit==1);

			// Offset where the QuickTime payload header begins: past the 12-byte fixed RTP header
			// and whatever skipRTPExtensions skips.
			int xssrcOffset     = skipRTPExtensions(buffer, offset, length, 12);

			// QuickTime payload header
			int payloadHeaderSize = 4;

			// Flags in the payload header: byte 0 bit 1 is key frame, byte 0 bit 0 is description
			// present, byte 1 bit 7 is sample info present.
			boolean keyFrame    = (((int)buffer[offset + xssrcOffset + 0] >> 1) & 0x01) == 1;
			boolean hasPayloadDescription = ((int)buffer[offset + xssrcOffset + 0] & 0x01) == 1;
			boolean hasSampleInfo = (((int)buffer[offset + xssrcOffset + 1] >> 7) & 0x01) == 1;

			int headerLength = 0;

			if (hasPayloadDescription)
			{
				int descPos = offset + xssrcOffset + payloadHeaderSize;
				boolean descriptionStart = (((int)buffer[descPos + 0] >> 5) & 0x01) == 1;
				boolean descriptionEnd = (((int)buffer[descPos + 0] >> 4) & 0x01) == 1;
				int descriptionLength = ((buffer[descPos + 2] & 0xff) << 8) + (buffer[descPos + 3] & 0xff);

				// padded to a multiple of 4 bytes
				int padding = 4 - descriptionLength % 4;
				if (padding == 4)
					padding = 0;
				int paddedLength = descriptionLength + padding;

				// A description shorter than its own 4-byte header or running past the packet end
				// aborts the packet and discards any partial description.
				if (paddedLength < 4 || paddedLength > (offset + length) - descPos)
				{
					pendingDescription = null;
					pendingDescriptionSequence = -1;
					return;
				}

				if (!isCodecConfig(rtpTrack))
				{
					if (descriptionStart)
					{
						// The 4-byte description header is left out, so paddedLength-4 bytes are
						// kept.
						pendingDescription = new byte[paddedLength - 4];
						System.arraycopy(buffer, descPos + 4, pendingDescription, 0, pendingDescription.length);
						pendingDescriptionSequence = rtpSequence.longValue();
					}
					else if (pendingDescription != null && pendingDescriptionSequence != -1 && rtpSequence.longValue() == pendingDescriptionSequence + 1)
					{
						byte[] combined = new byte[pendingDescription.length + paddedLength - 4];
						System.arraycopy(pendingDescription, 0, combined, 0, pendingDescription.length);
						System.arraycopy(buffer, descPos + 4, combined, pendingDescription.length, paddedLength - 4);
						pendingDescription = combined;
						pendingDescriptionSequence = rtpSequence.longValue();
					}

					if (descriptionEnd)
					{
						if (pendingDescription != null)
						{
							parsePayloadDescription(rtpTrack, pendingDescription);
							pendingDescription = null;
						}
						pendingDescriptionSequence = -1;
					}
				}
				// Added even when nothing was collected, so the payload start always skips the
				// description.
				headerLength += paddedLength;
			}

			if (hasSampleInfo)
			{
				int infoPos = offset + xssrcOffset + payloadHeaderSize + headerLength;
				int sampleInfoLength = ((buffer[infoPos + 2] & 0xff) << 8) + (buffer[infoPos + 3] & 0xff);
				int padding = 4 - sampleInfoLength % 4;
				if (padding == 4)
					padding = 0;
				headerLength += sampleInfoLength + padding;
			}

			// Relative to offset, like length, so length-payloadStart is the frame data in this
			// packet.
			int payloadStart = xssrcOffset + payloadHeaderSize + headerLength;

			if (waitingForStart)
			{
				// A marker bit ends a frame, so the next packet begins a fresh one; keyTimecode
				// and lastSequence are recorded so gap checks start from here.
				if (endOfFrame)
				{
					keyTimecode = timestamp.get();
					lastSequence = rtpSequence.longValue();
					waitingForStart = false;
				}
				
				frameCount++;
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.insert("",49*17)+frameCount);
			}
			else
			{
				long currentSequence = rtpSequence.longValue();
				
				if (lastSequence != -1 && (lastSequence+1) != currentSequence)
				{
					boolean bReset = false;
					// A repeated or older sequence is dropped without touching any state.
					if (currentSequence <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.insert("",195/32)+currentSequence+Base64.insert("",534/133)+lastSequence);
						return;
					}

					// Exactly one packet lost, for example last 100 and current 102. Assembly goes
					// on only if a frame is in progress and the timestamp has changed since the
					// last accepted packet.
					if (lastSequence+2 == currentSequence)
					{
						bReset = true;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.insert("",118+44)+currentSequence+Base64.insert("",83+24)+lastSequence);
						}

						if (keyTimecode==-1 || currentPacket==null || keyTimecode==timestamp.get())
						{
							waitingForStart = true;
							frameCount = 0;
						}
					}
					else
					{
						// A larger gap always waits for the next frame end.
						bReset = true;
						waitingForStart = true;
						frameCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.getChars(45-(-8), "")+currentSequence+Base64.insert("",85-(3))+lastSequence);
					}

					if (bReset)
					{
						// The partial frame is still delivered, with true as the third argument,
						// unlike the false used at a normal frame end.
						if (currentPacket != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.getChars(-48-(56), ""));
							sendPacket(rtpTrack, currentPacket, true);
						}
						currentPacket = null;
					}

					// if no start frame, discard all frames until mark
					if (waitingForStart)
					{
						currentPacket = null;
						return;
					}
				}
				
				keyTimecode = timestamp.get();
				lastSequence = rtpSequence.longValue();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(21*27, "")+(length-payloadStart)+FileChunk.getChars(22-(8), "")+timestamp+FileChunk.getChars(640/210, "")+endOfFrame+Base64.insert("",33*57)+rtpSequence.longValue());
				
				// A packet holding only headers adds nothing but can still end the frame.
				if (payloadStart < length)
				{
					if (currentPacket == null)
					{
						// The first packet of a frame fixes its type, codec and timecode: frame
						// type 1 if its key-frame flag is set, else 2.
						int frameType = keyFrame ? 1 : 2;
						
						currentPacket = new RTPPacket();
						currentPacket.setType(9);
						currentPacket.setCodec(7);
						currentPacket.setFrameType(frameType);
						currentPacket.setTimecode(timestamp.get());
					}					

					PacketFragment fragment = new PacketFragment(buffer, offset + payloadStart, length-payloadStart);

					currentPacket.addFragment(fragment);	
				}
				
				if (endOfFrame)
				{
					if (currentPacket != null)
					{
						sendPacket(rtpTrack, currentPacket, false);
					}
					currentPacket = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(-28-(44), "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Overrides the field's initial value with the track's own setting.
		waitingForStart = rtpTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{

	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync covers its timecode.
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, keyTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(keyTimecode, rtpTrack.getTimescale());
		}

		return -1;
	}
}
