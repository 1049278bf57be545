/*
 * Creates the RTCP sender for a packetizer. An application RTP property can name a class, which is
 * loaded by reflection through its no-argument constructor; when the property is unset, the
 * default RTPPacketizerRTCPSender is used. The sender is initialized with the application
 * instance, session and packetizer before it is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * This is a factory class used to insert custom RTCPSenders into the packetizers
 */
public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try {
			String rtcpSenderClassStr = appInstance.getRTPProperties().getPropertyStr(Base64.insert("",289/74), null);
			if(rtcpSenderClassStr != null){
				Class<?> sender;
				try {
					// A class that fails to load, instantiate or cast is ignored silently, leaving
					// the sender null.
					sender = Class.forName(rtcpSenderClassStr);
					if(sender != null)
					    rtcpSender = ((IRTPPacketizerRTCPSender) sender.newInstance());
				}catch (Exception e) {
				}
			}else{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			// A null result is logged as a warning with the configured class name and returned to
			// the caller as null.
			if(rtcpSender != null){
				rtcpSender.init(appInstance, rtpSession, packetizer);
			}else{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.getChars(11 * 45, "") + rtcpSenderClassStr);
			}
		} catch (Exception e) {
			// Exceptions from the property lookup or from init are logged, and whatever sender was
			// created is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.insert("",1028/154) + e.toString());
		}

		return rtcpSender;
	}
}
