/*
 * Parses incoming RTCP compound packets for one RTP track, anchors RTP timestamps to NTP
 * wall-clock time from sender reports, passes SDES items to registered listeners, and answers with
 * receiver reports. handleRTCPPacket walks each sub-packet, feeding sender-report data into
 * setTimeSyncValues and each SDES chunk into notifyEventSDES, then calls sendReceiverReport.
 * Depacketizers call isTimeSyncReady before writing media and convertTimeSyncTimecode to map an
 * RTP timecode onto the sync timeline. The timeSync fields are shared state guarded by this
 * object's monitor, and -1 in them means not yet set.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	class RTCPTests
	{
		long startValue = 0;
		long endValue = 0;
		
		public RTCPTests(long startValue, long endValue)
		{
			this.startValue = startValue;
			this.endValue = endValue;
		}
	}

	public static final int RTCPPACKETTYPE_SR      = 200;
	public static final int RTCPPACKETTYPE_SDES      = 202;
	
	/**
	 * Sync base in milliseconds, the RTP timecode it belongs to, and that timecode cached in
	 * milliseconds; timeSyncBase of -1 means no anchor yet, which isTimeSyncReady treats as not
	 * ready outside the non-SR sync methods.
	 */
	private long timeSyncBase = -1;
	private long timeSyncTimecode = -1;
	private long timeSyncOffset = -1;
	
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Wall-clock time of the first not-ready check, used to time out the wait for a sender report.
	 */
	private long syncWaitStartTime = -1;
	/**
	 * Smallest RTP timecode passed to isTimeSyncReady so far; it becomes the anchor when falling
	 * back to RTP timecode sync.
	 */
	private long minTimecode = -1;
	private long pendingTimestamp = -1;
	private long lastRtpTimestamp = -1;
	private RTPTrack rtpTrack = null;
	
	/**
	 * Fed the 32-bit RTP timestamp of each sender report; its get() value is the timecode used for
	 * the sync anchor.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);

	/**
	 * Limits the receiver-report log line to the first report this handler sends.
	 */
	private boolean firstRRLogPending = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportsDisabled = false;	
	private IRTPDePacketizer depacketizer = null;
	private boolean zeroTimescaleWarningPending = true;
	private long ssrc = 0;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;

		// Random SSRC that identifies this receiver in outgoing reports, seeded from the clock at
		// construction.
		ssrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
	/**
	 * Builds a receiver report (version 2, type 201) carrying this handler's SSRC and sends it to
	 * the sender's address through the track's RTCP port. Without reception data only the 8-byte
	 * header goes out, with a length field of 1 (two 32-bit words minus one). Exceptions are
	 * logged and swallowed, so sending a report never interrupts packet handling.
	 */
	private final void sendReceiverReport(SocketAddress fromAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length, long ntptc)
	{
		try
		{
			long receivedSsrc = 0;
			// The sender's SSRC sits at bytes 4-7 of the incoming packet and is read only for the
			// log line.
			if (length >=8)
				receivedSsrc = BufferUtils.byteArrayToLong(buffer, offset+4, 4);				
			
			RTPPort rtcpPort = rtpTrack.getRTCPPort();

			byte[] receiverReport = new byte[32];
			
			receiverReport[0] = (byte)0x80;					
			receiverReport[1] = (byte)0xC9;		// receiver report (201)
			
			receiverReport[2] = 0;					
			receiverReport[3] = 1;							// length =1					
			
			// report has our ssrc value
			BufferUtils.longToByteArray(ssrc, receiverReport, 4, 4);
			int pos = 8;
			boolean hasReceptionData = false;
			
			if (!receiverReportsDisabled && depacketizer != null)
			{
				RTPReceiverReportHandler receReportHandler = depacketizer.getReceiverReportHandler();
				if (receReportHandler != null)
					hasReceptionData = receReportHandler.fillInRTCP(receiverReport, pos, ntptc);
			}
			if (hasReceptionData)
			{
				// one reception report block follows the header
				receiverReport[0] = (byte)0x81;					
				receiverReport[1] = (byte)0xC9;
				
				receiverReport[2] = 0;					
				receiverReport[3] = 7;							// length =7					
				// 8 header bytes plus the 24-byte report block give the 32 bytes sent, and 32/4 -
				// 1 = 7 matches the length field.
				pos += 24;
			}
			if (firstRRLogPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(FileChunk.getChars(666 / 101, "") +
								receivedSsrc + "" + ((rtcpPort == null) ? 0 : rtcpPort.getInPort()) + "" + fromAddr + "");
				firstRRLogPending = false;
			}
			// With no RTCP port the report is built but not sent.
			if (rtcpPort != null)
				rtcpPort.sendResponse(receiverReport, 0, pos, fromAddr);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.insert("", -41 - -16) + e.toString());
			e.printStackTrace();
		}
	}
	
	public synchronized void handleRTCPPacket(SocketAddress fromAddr, RTPTrack rtpTrack, byte[] buffer, int bufferOffset, int bufferLength)
	{
		long ntptc = -1;
		
		// on the first message set the sendRTCPRR value to the default value
		if (this.rtpTrack == null)
		{
			this.rtpTrack = rtpTrack;
			
			sendRTCPRR = true;
			RTPPort rtpPort = rtpTrack.getRTPPort();
			// Multicast receivers default to not sending reports; the properties below can change
			// either default.
			if (rtpPort != null&&rtpPort.isMulticast())
				sendRTCPRR = false;
			
			// the defaults can be overridden by the depacketizer properties
			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				
				sendRTCPRR = props.getPropertyBoolean(Base64.insert("", -59 - -6),sendRTCPRR);
				receiverReportsDisabled = props.getPropertyBoolean(Base64.insert("", 1645 / 245),receiverReportsDisabled);
			}

		}
		
		try
		{
			rtpTrack.getRTPStream().touch();
			
			int pos = 0;
			
			// Each pass handles one sub-packet of a compound packet while a full 4-byte header
			// remains, so a trailing fragment shorter than that is ignored.
			while((bufferLength-pos)>=4)
			{
				int rc = buffer[bufferOffset + pos + 0] & 0x1f;
				int pt = buffer[bufferOffset + pos + 1] & 0xff;
				int rtcpLength = ((buffer[bufferOffset + pos + 2] & 0xff) << 8) + (buffer[bufferOffset + pos + 3] & 0xff);
				
				// The length field counts 32-bit words minus one, so it is converted to bytes: a
				// field of 6 gives (6+1)*4 = 28, a sender report with no report blocks. The result
				// is at least 4, so the loop always advances.
				rtcpLength++;
				rtcpLength <<= 2;

				synchronized (rtpTrack.getRTPStream())
				{
					
					if (pt == RTCPPACKETTYPE_SR)
					{
						// The 64-bit NTP timestamp at offset 8 is copied behind a zero byte so
						// that BigInteger reads it as unsigned.
						byte[] ntptcBytes = new byte[9];
						ntptcBytes[0] = 0;					
						System.arraycopy(buffer, bufferOffset + pos + 8, ntptcBytes, 1, 8);
						// The four bytes at offset 12 are kept in ntptc and later passed to the
						// receiver-report handler.
						ntptc = BufferUtils.byteArrayToLong(buffer, bufferOffset + pos + 8 + 4, 4);
						
						BigInteger ntpx2FRTime = new BigInteger(ntptcBytes);
						
						// convert from NTP 2^32 fractions to millis.  Ntp 2^32 fractions is seconds elapsed/4294967296
						// Convert seconds to milliseconds by multiplying by 1000.0
						long ntpMillis = Math.round(new BigDecimal(ntpx2FRTime).divide(new BigDecimal(4294967296.0)).doubleValue()*1000.0);

						// The RTP timestamp that pairs with the NTP time sits at offset 16 of the
						// sender report.
						rolloverTimestamp.set(BufferUtils.byteArrayToLong(buffer, bufferOffset + pos + 16, 4));
						
						// 1: sync on sender reports
						if (rtpTrack.getRTPStream().getAVSyncMethod()==1)
							setTimeSyncValues(rtpTrack, ntpMillis, rolloverTimestamp.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.insert("", 1145 / 232) + rtpTrack.getTrackId() + FileChunk.getChars(17 * 25, "") + ntpMillis + Base64.insert("", 41 * 61) + rolloverTimestamp.get());
						
					}
					else if (pt == RTCPPACKETTYPE_SDES)
					{
						rc = buffer[bufferOffset + pos + 0] & 0x1f;
						 
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.insert("", 17 * 43) + rc);
						// Chunks start after the 4-byte header; each chunk is an SSRC followed by
						// items of one type byte, one length byte and the value.
						int pos2 = 4;
						for (int i =0; i < rc; i++)
						{
							long ssrc  = BufferUtils.byteArrayToLong(buffer, bufferOffset + pos + pos2,4);
							pos2 += 4;
							
							Map<String, String> items = new HashMap<String, String>();
							
							HashMap<Integer, Integer> itemCount = new HashMap<Integer, Integer>(); // to handle recording of items which repeat
							while(true)
							{
								int sdesItemType = BufferUtils.byteArrayToInt(buffer, bufferOffset + pos + pos2,1);
								pos2 += 1;
								
								if (sdesItemType == 0)
								{
									// "The end of the item list is identified by an item of type END or a
									// special item length value. The end marker must have a NULL value
									// (0). Then  if the size of the chunk is not an integer multiple of 32
									// bits, the sender must pad the chunk with zeros to a 32 bit
									// boundary."
									if (pos2 % 4 != 0)
										pos2 += 4 - (pos2 % 4);
									break; //padding at end of list
								}
								int sdesItemLength = BufferUtils.byteArrayToInt(buffer, bufferOffset + pos + pos2,1);
								
								// The key is built before pos2 moves past the length byte, and
								// buildSdesKey numbers repeats of a type so they do not overwrite
								// each other in the map.
								String sdesItem = buildSdesKey(sdesItemType, itemCount);
								pos2 += 1;	
								
								String sdesItemVal ="";
								if (sdesItemLength > 0)
								{
									sdesItemVal = BufferUtils.byteArrayToString(buffer, bufferOffset + pos + pos2,sdesItemLength);
									
									pos2 += sdesItemLength;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.getChars(-17 - -15, "") + sdesItem + "" + sdesItemVal);
								items.put(sdesItem, sdesItemVal);	
								// Stops when the item list reaches the end of the buffer without
								// an END item.
								if ((pos + pos2) >= bufferLength)
									break; //no terminating chunk
							}
							
							// Each chunk produces one listener call with its own map, which is
							// empty if the chunk starts with END.
							notifyEventSDES(rtpTrack, ssrc, items);
						}
						

						
					}
					
					
				}
								
				
				// Moving on by the declared length skips packet types other than 200 and 202
				// without parsing them.
				pos += rtcpLength;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.insert("", 52 + 92) + e.toString());
			e.printStackTrace();
		}
		// The report is still sent if parsing threw, and ntptc stays -1 when the packet held no
		// sender report.
		if (isSendRTCPRR() && fromAddr != null)
			sendReceiverReport(fromAddr, rtpTrack, buffer, bufferOffset, bufferLength, ntptc);
	}
	
	/**
	 * Maps an SDES item type to a key name and numbers repeats so later items keep their own key:
	 * the first of a type gets the bare name, the second the name plus 1, the third plus 2. Types
	 * outside 1-8 get a generic prefix followed by the type number.
	 */
	private final String buildSdesKey(int sdesItemType, Map<Integer, Integer> itemCount)
	{
		String key = FileChunk.getChars(92 - 37, "");
		
		switch (sdesItemType)
		{
		
			case 1: // CNAME
				key =  Base64.insert("", 15 - -20);
				break;
			case 2: // NAME
				key =  Base64.insert("", 69 + 53);
				break;
			case 3: // EMAIL
				key =  Base64.insert("", 10 + 51);
				break;   				
			case 4: // PHONE
				key =  Base64.insert("", 398 / 120);
				break;   
			case 5: // LOC
				key =  Base64.insert("", 1421 / 225);
				break;
			case 6: // TOOL
				key =  Base64.insert("", 19 - -34);
				break;
			case 7: // NOTE
				key = FileChunk.getChars(23 + 75, "");
				break;   	
			case 8: // PRIV
				key = Base64.insert("", 43 * 31);
				break;
			default:
				key =  FileChunk.getChars(11 * 25, "") + sdesItemType;
				break;
		
		}
				
  		Integer sdesCount = new Integer(sdesItemType);
  		Integer ct = itemCount.get(sdesCount);
  		if (ct != null){
  			ct++;
  			key = key + "" + ct + "";
  			itemCount.put(sdesCount, ct);
  		}
  		else
  			itemCount.put(sdesCount, 0);
  		return key; 
	}
	
	/**
	 * Anchors tc to the current wall-clock time; clearing timeSyncOffset makes
	 * convertTimeSyncTimecode recompute it with the timescale it is given next.
	 */
	public synchronized void setTimeSyncValuesNow(long tc)
	{
		// sets base time to now
		timeSyncBase = System.currentTimeMillis();
		timeSyncTimecode = tc;
		timeSyncOffset = -1;		
	}

	/**
	 * Sets base, timecode and offset to 0, so convertTimeSyncTimecode returns tc*1000/timescale,
	 * the plain RTP time in milliseconds.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long tc)
	{
		timeSyncBase = 0;
		timeSyncTimecode = 0;
		timeSyncOffset = 0;		
	}

	/**
	 * Called for sender reports; it sets the anchor only while none exists, or on every report
	 * when the stream asks to resync on SR.
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtpTrack,long baseTime, long tc)
	{
		if (timeSyncBase == -1 || rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
			timeSyncBase = baseTime & 0x1ffffffffL;
			timeSyncTimecode = tc;
			timeSyncOffset = -1;
		}
	}
	

	/**
	 * Decides whether timecodes can be converted yet. For non-SR sync it sets the anchor on the
	 * first call (method 2 from server time, method 3 from RTP time) and returns true. Otherwise a
	 * sender report must have set timeSyncBase; the first not-ready call starts a timer. Once more
	 * than a positive getMaxRTCPWaitTime passes, the stream switches to method 3 and reports
	 * ready: with 3000 ms, a call 3001 ms after the first falls back.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long minRtpTC)
	{
		if (minTimecode == -1 || minRtpTC < minTimecode)
			minTimecode = minRtpTC;
		
		if (rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
			
			// For a method other than 2 or 3 the base stays -1, yet true is still returned.
			if (timeSyncBase == -1)
			{
				// 2: server time, 3: RTP timecode
				if (avSyncMethod == 2)
				{
					setTimeSyncValuesNow(minRtpTC);
				}
				else if (avSyncMethod == 3)
				{
					setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}
			
			return true;
		}
		
		boolean isReady = timeSyncBase != -1;
		if (!isReady)
		{
			if (syncWaitStartTime == -1)
			{
				syncWaitStartTime = System.currentTimeMillis();
			}
			else
			{
				int maxRTCPWaitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
				if (maxRTCPWaitTime > 0 && (System.currentTimeMillis()-syncWaitStartTime) > maxRTCPWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.insert("", -55 - 27));
					rtpTrack.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(minTimecode);
					isReady = true;
				}
			}	
		}

		return isReady;
	}

	/**
	 * Maps an RTP timecode to milliseconds on the sync timeline as base + tc*1000/timescale -
	 * offset, where the offset is the anchor timecode in milliseconds, cached after the first
	 * call. For example, base 10000 and anchor 90000 at timescale 90000 give offset 1000, and tc
	 * 180000 becomes 10000 + 2000 - 1000 = 11000. A timescale of 0 or less is replaced by 1000,
	 * with a warning logged only once.
	 */
	public synchronized long convertTimeSyncTimecode(long tc, long timescale)
	{
		if (timescale <= 0)
		{
			if (zeroTimescaleWarningPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.insert("", 52 - 27) + timescale);
				zeroTimescaleWarningPending = false;
			}

			timescale = 1000;
		}
		if (timeSyncOffset == -1)
			timeSyncOffset = Math.round(timeSyncTimecode * 1000.0 / timescale);
		return timeSyncBase + (tc * (long)1000 / timescale) - timeSyncOffset;
	}

	
	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized (eventListeners)
		{
			eventListeners.add(listener);
		}
	}

	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized (eventListeners)
		{
			eventListeners.remove(listener);
		}
	}

	/**
	 * The listener list is copied under its lock and the copy is iterated outside it, so a
	 * listener may add or remove listeners during the call without breaking the iteration.
	 */
	public void notifyEventSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> items)
	{
		ArrayList<IRTCPEventNotify> list = null;
		
		synchronized (eventListeners)
		{
			list = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
	    for(IRTCPEventNotify notify: list)
	    	notify.onSDES(rtpTrack, ssrc, items);
	}
	
	public boolean isSendRTCPRR() {
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPSR)
	{
		this.sendRTCPRR = sendRTCPSR;
	}
}
