/*
 * Provides the shared helpers and per-stream state that concrete depacketizers build on. It strips
 * RTP padding and header extensions, and publishes audio and video codec ids once per instance. It
 * checks that RTP and RTCP packets keep coming from the first source address and SSRC, warns at
 * intervals while RTCP time sync is missing, and can attach an RTCP listener class named in the
 * properties. Callers must set properties before calling init, because init reads the RTCP warning
 * interval from them.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
    /**
     * Both stay null until init assigns them.
     */
    protected RTPContext rtpContext = null;
    protected RTPDePacketizerItem rtpDePacketizerItem = null;
    
   	// RTP validation logic
    private long  lastSSRC = -1;
    /**
     * Each of these flags is set after the first matching warning, so that warning appears at most
     * once per instance. The RTP flag also guards the address warning in checkRTCPSSRC.
     */
    private boolean rtpWarningLogged = false;
    private boolean rtcpWarningLogged = false;
    
	protected boolean debugLog = false;
	/**
	 * True until the first checkRTPSSRC call. That call copies the stream's check settings, so
	 * later changes to the stream's flags are not seen.
	 */
	private boolean rtpFirstCheck = true;
	private boolean rtpCheckSSRC = true;
	private String rtpRemoteHost = null;
	private boolean rtcpFirstCheck = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpRemoteHost = null;

	/**
	 * The default is 5000 + 1000 = 6000 ms, and init may replace it from the properties. A value
	 * of zero or less turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 5000 + 1000;
	/**
	 * -1 means the missing-RTCP timer has not started yet.
	 */
	protected long lastRTCPCheckTime = -1L;
	protected static final String RTCPWAITING_WARNING = "";
	
	// properties used with depacketizers
	protected WMSProperties properties = new WMSProperties();
    
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	// used to make sure we only set these values once
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Returns the payload-bearing length of the packet. When the padding flag is set, the last
	 * byte holds the pad count, which is taken off len. An empty packet is returned unchanged.
	 */
	protected int removeRTPPadding(byte[] data, int offset, int len)
	{
		int nLength = len;
		
		// padding flag is bit 5 of the first header byte
		boolean isPadding = nLength > 0 && ((data[offset + 0]>>5) & 0x01) == 1;
	
		if(isPadding)
		{
			byte lastByte = data[offset + len - 1];
			// For example, len 172 with a last byte of 4 gives 168. Masking with 0xFF keeps counts
			// above 127 positive.
			nLength -= lastByte & 0xFF;
			// A pad count larger than the packet clamps the length to 0 instead of going negative.
			if(nLength < 0)
				nLength = 0;
		}
		
		return nLength;
	}

	/**
	 * Only the first call has any effect. Later calls, even with a different codecId, are ignored
	 * for the life of the instance.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{	
		if(!setVideoCodecId)
		{	
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
		
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{	
		if(!setAudioCodecId)
		{	
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	/**
	 * Merges into the existing map: keys that are present are overwritten and other keys are kept.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
	    this.rtpContext = rtpContext;
	    this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// Keeps the current value when the key is absent.
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.insert("", 51 + 103), rtcpMissingWarningTime);
		initDebugLog();
	}

	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	/**
	 * The first call only starts the timer. Each later call logs a warning once more than
	 * rtcpMissingWarningTime ms have passed, then restarts the timer, so the warning repeats about
	 * once per interval while sync is missing.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(762 / 209, ""));					
			lastRTCPCheckTime = System.currentTimeMillis();
		}

	}
		
	/**
	 * Returns false when the packet's source address differs from the first one seen, with address
	 * checking on, or when its SSRC differs from the latched one, with SSRC checking on. With both
	 * checks off, every packet passes.
	 */
	public boolean checkRTPSSRC(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		boolean rtpIPAddrValid = true;
		boolean rtpSSRCValid = true;
	    
		if(rtpFirstCheck)
		{
			rtpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr() && socketAddress != null && socketAddress instanceof InetSocketAddress)
			{
				rtpRemoteHost = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			rtpFirstCheck = false;
		}
		
		// The comparison uses the textual host address and ignores the port.
		if (rtpRemoteHost != null && socketAddress != null && socketAddress instanceof InetSocketAddress)
		{
			rtpIPAddrValid = ((InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtpRemoteHost);
			// check if we have a mismatch and haven't logged this yet.
			if (!rtpIPAddrValid && !rtpWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", -56 - 15)+((InetSocketAddress)socketAddress).getAddress().getHostAddress()+"" + rtpRemoteHost);
				rtpWarningLogged = true;
			}
		}

		// Check the packet contains the 1st SSRC
		if(rtpCheckSSRC)
		{
			rtpSSRCValid = false;
			// The RTP SSRC sits at bytes 8 to 11 of the fixed header.
			long thisSSRC = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+8, 4);
			if(lastSSRC == -1)
			{
				lastSSRC = thisSSRC;
				rtpSSRCValid = true;
			}
			else if(thisSSRC == lastSSRC)
			{
				rtpSSRCValid = true;
			}
			
			// check if we have a mismatch and haven't logged this yet.
			if (!rtpSSRCValid && !rtpWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", 112 + 70)+Long.toHexString(lastSSRC)+"" + Long.toHexString(thisSSRC));
				rtpWarningLogged = true;
			}
		}
		
		return rtpIPAddrValid && rtpSSRCValid;
	}
	
	/**
	 * Follows the same flow as checkRTPSSRC, with its own first-check fields but the same
	 * lastSSRC.
	 */
	public boolean checkRTCPSSRC(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		boolean rtpIPAddrValid = true;
		boolean rtpSSRCValid = true;
	    
		if(rtcpFirstCheck)
		{
			rtcpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr() && socketAddress != null && socketAddress instanceof InetSocketAddress)
			{
				rtcpRemoteHost = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			rtcpFirstCheck = false;
		}
		
		if (rtcpRemoteHost != null && socketAddress != null && socketAddress instanceof InetSocketAddress)
		{
			rtpIPAddrValid = ((InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtcpRemoteHost);
			// check if we have a mismatch and haven't logged this yet.
			if (!rtpIPAddrValid && !rtpWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(62 - 58, "")+((InetSocketAddress)socketAddress).getAddress().getHostAddress()+"" + rtpRemoteHost);
				rtpWarningLogged = true;
			}
		}

		// Check the packet contains the 1st SSRC
		if(rtcpCheckSSRC)
		{
			rtpSSRCValid = false;
			// The RTCP sender SSRC sits at bytes 4 to 7, right after the 4-byte common header.
			long thisSSRC = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+4, 4);
			if(lastSSRC == -1)
			{
				lastSSRC = thisSSRC;
				rtpSSRCValid = true;
			}
			else if(thisSSRC == lastSSRC)
			{
				rtpSSRCValid = true;
			}
			
			// check if we have a mismatch and haven't logged this yet.
			if (!rtpSSRCValid && !rtcpWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(208, "")+Long.toHexString(lastSSRC)+"" + Long.toHexString(thisSSRC));
				rtcpWarningLogged = true;
			}
		}
		
		return rtpIPAddrValid && rtpSSRCValid;
	}

	/**
	 * Runs only when the track's stream has an application instance and the properties name a
	 * listener class. The class is loaded by name, built through a public no-argument constructor,
	 * handed the timecode provider and added to the RTCP handler. Any failure is logged as an
	 * error and not rethrown.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		// check for an application specific IRTCPEventNotify class and create an instance to attach to the RTCPHandler event handler.
		if (rtpTrack.getStream().getAppInstance() != null)
		{
			String rtcpEventHandlerClassName = properties.getPropertyStr(FileChunk.getChars(28 - -21, ""));
			if (rtcpEventHandlerClassName != null)
			{
				try
				{
					Class<?> rtcpEventHandlerClass = Class.forName(rtcpEventHandlerClassName);
					if (rtcpEventHandlerClass != null)
					{
						IRTCPEventNotify rtcpEventHandlerInstance = (IRTCPEventNotify)rtcpEventHandlerClass.newInstance();
						if (rtcpEventHandlerInstance != null)
						{
							rtcpEventHandlerInstance.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventHandlerInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.insert("", 117 - 20)+rtcpEventHandlerClassName);					
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.insert("", 4 - -57)+rtcpEventHandlerClassName);					
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.getChars(61 * 57, "")+e.toString());
				}
			}
		}
	}

	
	/**
	 * Skip the RTP extensions.
	 * @param data data buffer
	 * @param offset offset to first RTP header byte in buffer
	 * @param len length of the packet
	 * @param index index of where the extensions should start
	 * @return new index past the extensions, or index if they would run past len.
	 */
	public int skipRTPExtensions(byte[] data, int offset, int len, int index)
	{
		byte firstByte = data[offset + 0];

		// extension flag is bit 4 of the first header byte
		boolean isExtensionPresent = ((firstByte>>4) & 0x01) == 1;
		
		int newIndex = index;
		if (isExtensionPresent)
		{
			// The extension length field counts 32-bit words and excludes the 4-byte extension
			// header, so (length + 1) << 2 gives the bytes to skip. For example, a length of 2
			// with index 12 gives 12 bytes, so the new index is 24.
			int extensionLen = ((data[offset + index + 2] & 0xFF) << 8) + 
								(data[offset + index + 3] & 0xFF) + 1 << 2;
			
			newIndex += extensionLen;
			
			// An extension that would reach or pass the end of the packet is ignored, and the
			// original index is returned.
			if (newIndex >= len)
				newIndex = index;
		}

		return newIndex;		
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
}
