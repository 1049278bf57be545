/*
 * Static helpers for pulling and parsing RTP streams. They rewrite description text for a
 * destination's ports and hosts, parse range values, start and stop a server-side pull toward an
 * RTPDestination, push codec-configuration packets into a track's media stream, load depacketizer
 * entries from an XML file into an RTPContext, parse description text into an RTPStream with
 * tracks, and build SPS/PPS decoder-configuration records. The class keeps no state of its own;
 * sessions, streams and the context passed in carry it. startRTPPull registers an RTPSession,
 * describes and sets up its tracks, plays them and registers an idle handler, which stopRTPPull
 * later unregisters before shutting the session down. Several methods catch every exception and
 * log it instead of throwing, returning a fallback value.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * Rewrites the text line by line for a destination. Empty lines are dropped, lines with one
	 * marker prefix are removed, and lines with a second marker prefix get a port substituted.
	 * Each such line is then followed by a connection line naming the destination host.
	 */
	public static String updateSDPDestination(RTPDestination dest, String sdpData)
	{
		// Starts as the input, so a null input, or an exception part way through the rewrite,
		// returns exactly what was passed in.
		String updatedSDPData = sdpData;

		try
		{
			if (sdpData != null)
			{
				// BEGIN Modify the SDP to reflect the appropriate ports and host
			
				String[] sdpLines = sdpData.split(FileChunk.getChars(-24 + 45, ""));
				StringBuffer sdpOut = new StringBuffer();
				
				String connectionDataLine = null;
				// A stream destination sends everything through its stream port, which then takes
				// the place of the video port; only lines detected as audio use the audio port.
				int desPort = dest.isStream() ? dest.getStreamPort() : dest.getVideoPort();
				int desAudioPort = dest.getAudioPort();
				boolean isMulticast = dest.isMulticast();
				
				for (int i = 0; i < sdpLines.length; i++)
				{
					String sdpLine = sdpLines[i].trim();
					if (sdpLine.length() > 0)
					{
						// Lines are kept by default; only the first marker prefix clears this
						// flag.
						boolean addSDPLine=true;
						if (sdpLine.startsWith(Base64.insert("", -41 + 98)))
						{
							// dont' include this
							addSDPLine=false;
						}
						else if (sdpLine.startsWith(Base64.insert("", 26 - 17)))
						{
							// A further prefix test marks the line as audio; that choice picks
							// both the substituted port and which destination host goes into the
							// connection line.
							boolean isAudio = sdpLine.startsWith(FileChunk.getChars(10 + 26, ""));
							
							int useTrackPort = isAudio ? desAudioPort : desPort;
							
							// The three characters starting at the matched position are replaced
							// by the port padded with one space on each side. If the token is
							// absent, the line is kept unchanged but a connection line is still
							// queued.
							int pPos = sdpLine.indexOf(FileChunk.getChars(-65 + 89, ""));
							if (pPos >= 0)
							{
								sdpLine = sdpLine.substring(0, pPos) + " "+useTrackPort +" "+  sdpLine.substring(pPos + 3);
							}
							// The connection line is a fixed prefix, the host type and the audio
							// or video host; in multicast mode the TTL is appended directly after
							// the host with no separator added here.
							if (isAudio)
								connectionDataLine = Base64.insert("", 3 * 7)+dest.getHostType()+" "+dest.getAudioHost()+(isMulticast?""+dest.getTTL():"");
							else
								connectionDataLine = Base64.insert("", 31 * 59)+dest.getHostType()+" "+dest.getVideoHost()+(isMulticast?""+dest.getTTL():"");
						}
									

						// The queued connection line is written right after the line that produced
						// it and then cleared, so it appears once and only in that position.
						if (addSDPLine)
						{
							sdpOut.append(sdpLine+Base64.insert("", -44 - -42));
							
							// if we've saved a connection data line...add it.
							if (connectionDataLine!=null)
							{
								sdpOut.append(connectionDataLine+Base64.insert("", -3 - 23));
								connectionDataLine=null;
							}
						}
					}
					
				}
				
				updatedSDPData = sdpOut.toString();
				
				// END Modify the SDP to reflect the appropriate ports and host
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 49 * 15)+e.toString());
		}
		
		return updatedSDPData;
	}
	
	/**
	 * Returns a two-element array {start, end}, each -1 when missing or unparseable. A range that
	 * lacks the expected prefix logs a warning and yields {-1, -1}; with the prefix, its first
	 * four characters are dropped before parsing.
	 */
	public static double[] decodeRangeHeader(String range)
	{
		double startEnd[] = new double[2];
		startEnd[0] = -1;
		startEnd[1] = -1;

		if (range!=null)
		{
			String rangeSubStr = null;
			if (range.startsWith(Base64.insert("", 25 - 58)))
			{
				rangeSubStr = range.substring(4).trim();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("", 207 / 69)+range);
			}
	
			if (rangeSubStr!=null)
			{
				String endTime = null;
				String startTime = rangeSubStr;
	
				// The remainder is cut at the found position: the text after it becomes the end
				// value and the text before it the start; an end that trims to empty counts as
				// absent.
				int ePosn = rangeSubStr.indexOf("");
				if (ePosn>=0)
				{
					endTime = rangeSubStr.substring(ePosn+1).trim();
					startTime = rangeSubStr.substring(0,ePosn).trim();
	
					if (endTime.length()<=0)
						endTime=null;
				}
	
				// A start beginning with a particular marker skips numeric parsing altogether, so
				// both values stay -1 even if an end is present.
				if (!startTime.startsWith(Base64.insert("", 14 + 70)))
				{
					try
					{
						// Each bound swallows its own parse failure, so for example a start of
						// 12.5 with an unparseable end gives {12.5, -1}.
						startEnd[0] = Double.parseDouble(startTime);
					}
					catch(Exception e){}
	
					if (endTime!=null)
					{
						try
						{
							startEnd[1] = Double.parseDouble(endTime);
						}
						catch(Exception e){}
					}
				}
			}
		}
		return startEnd;
	}
	
	/**
	 * Undoes startRTPPull. The session's idle handler is unregistered from the vhost's idle
	 * workers before the session is shut down with a fresh status object. Nothing happens when the
	 * session or its application instance is null. A null pullSession causes an exception that is
	 * logged and printed, not rethrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession pullSession)
	{
		try
		{
			RTPSession rtpSession = pullSession.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance!=null)
				{
					IVHost vhost = appInstance.getVHost();
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler!=null)
					{
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}
					
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					if (rtpSession!=null)
					{
						rtpSession.shutdown(requestStatus);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(19 * 17, "")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Passes -1 as the audio port and keeps the caller's wrapping flag.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isTCP, String hostIp, int port, boolean isRTPwrapped)
	{
		return startRTPPull(appInstance,streamName, isTCP, hostIp, port, -1, isRTPwrapped);
	}

	/**
	 * Passes -1 as the audio port and turns wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isTCP, String hostIp, int port)
	{
		return startRTPPull(appInstance, streamName, isTCP, hostIp, port, -1, true);
	}
	
	/**
	 * Separate video and audio ports, with wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isTCP, String hostIp, int videoPort, int audioPort)
	{
		return startRTPPull(appInstance, streamName, isTCP, hostIp, videoPort, audioPort, true);
	}

	/**
	 * With isTCP set, only the stream port is filled, from videoPort, and audioPort is ignored;
	 * otherwise audio and video ports are set and the stream port is left untouched. The
	 * destination overload then does all the work.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isTCP, String hostIp, int videoPort, int audioPort, boolean isRTPwrapped)
	{
		RTPDestination rtpDestination = new RTPDestination();
		rtpDestination.setHost(hostIp);
		if (isTCP)
			rtpDestination.setStreamPort(videoPort);
		else
		{
			rtpDestination.setAudioPort(audioPort);
			rtpDestination.setVideoPort(videoPort);
		}
		rtpDestination.setRTPWrapped(isRTPwrapped);
		return startRTPPull(appInstance,streamName, rtpDestination);
	}
	
	/**
	 * Creates a session with the next id and registers it in the vhost's RTP context, then
	 * attaches a stream keyed by application, instance and stream name. It describes the stream,
	 * creates it if needed, sets up tracks toward the destination, plays them and registers an
	 * idle handler. It returns a wrapper around the session and the describe text whenever the
	 * session object was built, even if a later step failed; it returns null only when the failure
	 * came earlier.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{
		RTPSession rtpSession = null;

		String sdpData = null;
		
		int streamPort = rtpDestination.getStreamPort();
		int videoPort = rtpDestination.getVideoPort();
		int audioPort = rtpDestination.getAudioPort();
		
		String hostIp = rtpDestination.getHost();
		String audioHostIp = rtpDestination.getAudioHost();
		String videoHostIp = rtpDestination.getVideoHost();
		// Describe is asked for track 1 when the destination is a single stream, and -1 otherwise.
		int trackId = rtpDestination.isStream() ? 1 : -1;
		// This local holds the destination's wrapped flag; it is the value every set-up track
		// receives through setRTPWrapped.
		boolean isTCP = rtpDestination.isRTPWrapped();
		boolean isMulticast = rtpDestination.isMulticast();
		int ttl = rtpDestination.getTTL();

		// The general host falls back to the video host, then to the audio host; each per-track
		// host then falls back to that result. For example, if only an audio host is given, it
		// becomes the general host and the video host as well.
		if (hostIp==null)
			hostIp = videoHostIp;
		if (hostIp==null)
			hostIp = audioHostIp;

		if (audioHostIp==null)
			audioHostIp = hostIp;
		if (videoHostIp==null)
			videoHostIp = hostIp;

		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			
			RTPSessions rtpSessions = rtpContext.getSessions();
			
			String sessionID = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionID);
			// The session joins the shared session table as soon as it exists; an exception later
			// on leaves it registered, and it is still returned to the caller.
			rtpSessions.addSession(rtpSession);
			
			// The key is the application name, instance name and stream name joined with no
			// separator.
			String streamNameKey = appInstance.getApplication().getName() +""+appInstance.getName()+""+ streamName;
			
			RTPStream rtpStream = new RTPStream(rtpContext, streamNameKey);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);			
			rtpStream.setOutHost(hostIp);

			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);									
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			

			// The name is split into a base name and an extension, with a default extension
			// argument; the base name is used both for the stream and for logging.
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName,FileChunk.getChars(110 - 43, ""));
			String sName = streamNameParts[0];
			String sExt = streamNameParts[1];			
			
			rtpStream.setStreamName(sName);
			rtpStream.setStreamNameLogging(sName);
			rtpStream.setStreamExt(sExt);

			// For this pull, SSRC matching is turned off while the source address is still
			// checked.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
		
			// Session listeners are notified before describe runs, so they see the session before
			// any track exists.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			// The describe flag is set first; the text describe returns is what the caller
			// receives, even if setup later fails.
			rtpSession.setDescribe(true);
			sdpData = rtpStream.describe(rtpSession, trackId,  rtpRequestStatus);
			
			// Describe may already have created the stream; createStream runs only when it has
			// not, and setup happens only if a stream exists afterwards.
			if (!rtpStream.streamExists())
			{
				rtpStream.createStream(rtpRequestStatus);
			}
			
			if (rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack();
				
				// The setup text combines two prefixes, chosen by whether a single stream track
				// exists and by multicast mode. Each setup call then appends a port and that port
				// plus one, so port 5000 contributes 5000 followed by 5001.
				String setupHeader = (streamTrack != null ? FileChunk.getChars(57 - 17, "") : Base64.insert("", -63 - -33)) + "" + (isMulticast ? FileChunk.getChars(391 / 127, "") : Base64.insert("", -18 - 32)) + ""; 	
				// A single stream track takes the stream port and the general host. Otherwise the
				// video and audio tracks are set up separately, each with its own port and host.
				// Out host and TTLs are applied only in multicast mode.
				if (streamTrack!=null)
				{
					streamTrack.setup(rtpRequestStatus, setupHeader+FileChunk.getChars(1343 / 216, "")+streamPort+""+(streamPort+1));
					streamTrack.setRTPWrapped(isTCP);
					if (isMulticast)
					{
						streamTrack.setOutHost(hostIp);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack!=null)
					{
						videoTrack.setup(rtpRequestStatus, setupHeader+FileChunk.getChars(748 / 195, "")+videoPort+""+(videoPort+1));
						videoTrack.setRTPWrapped(isTCP);
						if (isMulticast)
						{
							videoTrack.setOutHost(videoHostIp);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}
					
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack!=null)
					{
						audioTrack.setup(rtpRequestStatus, setupHeader+FileChunk.getChars(412 / 91, "")+audioPort+""+(audioPort+1));
						audioTrack.setRTPWrapped(isTCP);
						if (isMulticast)
						{
							audioTrack.setOutHost(audioHostIp);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}
				}
				
				// Every track is played before the stream itself is played.
				for (String trackName : rtpStream.getTrackNames())
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					track.play(rtpRequestStatus, false);
				}
				
				rtpStream.play(rtpRequestStatus);
				
				rtpStream.getMetadataPacket();
								
				// register idle handler
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				// The handler is stored on the session so that stopRTPPull can find it later and
				// unregister it.
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(60 + 45, "")+e.toString());
			e.printStackTrace();
		}
		
		RTPPushPublishSession pushPublishSession = null;
		// A null session here means the exception happened before the session object was
		// constructed.
		if (rtpSession!=null)
		{
			pushPublishSession = new RTPPushPublishSession();
			pushPublishSession.setRTPSession(rtpSession);
			pushPublishSession.setSDPData(sdpData);
		}
		
		return pushPublishSession;
	}

	/**
	 * Pushes one configuration packet: a short header followed by codecSetup. The audio header has
	 * 2 bytes, with fType in the high nibble and all ones in the low nibble, so fType 10 gives
	 * 0xaf. The video header has 5 bytes starting with 0x10 | fType, so fType 7 gives 0x17. The
	 * other header bytes are zero.
	 */
	public static void writeCodecConfig(RTPTrack track, int fType, long tc, byte[] codecSetup)
	{
		try
		{
			byte flvCodecBuf[] = null;
			
			if (track.isAudio())
			{
				flvCodecBuf = new byte[2];
				flvCodecBuf[0] = (byte)((fType << 4) | 0xf);
				flvCodecBuf[1] = (byte)0x00;
			}
			else
			{
				flvCodecBuf = new byte[5];		
				flvCodecBuf[0] = (byte)(0x10 | fType);
				flvCodecBuf[1] = (byte)0x00;
				flvCodecBuf[2] = (byte)0x00;
				flvCodecBuf[3] = (byte)0x00;
				flvCodecBuf[4] = (byte)0x00;
			}
			
			byte data[] = codecSetup;

			// The declared size is the sum of both chunks added afterwards; for example five audio
			// setup bytes give 2 + 5 = 7. A null codecSetup throws here and is only logged.
			int packetSize = data.length+flvCodecBuf.length;
			
			RTPStream rtpStream = track.getRTPStream();
			IMediaStream stream = rtpStream.getStream();
			// If the track's RTP stream has no media stream yet, nothing is written.
			if (stream != null)
			{
				if (track.isAudio())
				{
					// The order is the same in both branches: timecode with the true flag, then
					// size, then start the packet, then header bytes, then setup bytes.
					stream.setAudioTC(tc, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(flvCodecBuf, 0, flvCodecBuf.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(tc, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(flvCodecBuf, 0, flvCodecBuf.length);
					stream.addVideoData(data, 0, data.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(52 + 85, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the fType overload but with fixed first bytes, 0xaf for audio and 0x17 for video;
	 * these equal the other overload's output for fType 10 and fType 7.
	 */
	public static void writeCodecConfig(RTPTrack track, long tc, byte[] codecSetup)
	{
		try
		{
			byte flvCodecBuf[] = null;
			
			if (track.isAudio())
			{
				flvCodecBuf = new byte[2];
				flvCodecBuf[0] = (byte)0xaf;
				flvCodecBuf[1] = (byte)0x00;
			}
			else
			{
				flvCodecBuf = new byte[5];		
				flvCodecBuf[0] = (byte)0x17;
				flvCodecBuf[1] = (byte)0x00;
				flvCodecBuf[2] = (byte)0x00;
				flvCodecBuf[3] = (byte)0x00;
				flvCodecBuf[4] = (byte)0x00;
			}
			
			byte data[] = codecSetup;

			int packetSize = data.length+flvCodecBuf.length;
			
			RTPStream rtpStream = track.getRTPStream();
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(tc, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(flvCodecBuf, 0, flvCodecBuf.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(tc, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(flvCodecBuf, 0, flvCodecBuf.length);
					stream.addVideoData(data, 0, data.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("", 34 - 57)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Compiles three XPath expressions: one selects entry nodes under rootNode, and two select
	 * property nodes relative to each entry. Each entry needs name and class children, while the
	 * description is optional. Any exception stops the loop, so later entries are not loaded, and
	 * is logged.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element rootNode)
	{
		try
		{
    		XPath xPath = XMLUtils.newXPathFactory().newXPath();
    		
    		// look for depacketizers
    		String xpathList =  Base64.insert("", 109 - 107);
    		XPathExpression xpathConfigNodes = xPath.compile(xpathList);
    		// get properties
    		XPathExpression xpathExtraProperties = xPath.compile(FileChunk.getChars(112 - 28, ""));
    		XPathExpression xpathProperties = xPath.compile(FileChunk.getChars(59 * 9, ""));
    		
    		NodeList configNodes = (NodeList)xpathConfigNodes.evaluate(rootNode, XPathConstants.NODESET);
    		if (configNodes!=null)
    		{
    			for(int i=0;i<configNodes.getLength();i++)
    			{
    				Element configNodeElem = (Element)configNodes.item(i);

    				Node configNameNode = XMLUtils.getNodeByTagName(configNodeElem,FileChunk.getChars(963 / 217, ""));
    				Node configClassNode = XMLUtils.getNodeByTagName(configNodeElem,Base64.insert("", 706 / 168));
    				Node configDescNode = XMLUtils.getNodeByTagName(configNodeElem,Base64.insert("", 1037 / 178));
    				
    				// The list is the context's own; entries are added to it in place, not
    				// collected and swapped in.
    				RTPDePacketizerList rtpDepacketizerList = rtpContext.getDePacketizerList();
    				
    				// Entries without a name or class node are skipped with no log message.
    				if (configNameNode != null && configClassNode != null)
    				{
    					String configName = XMLUtils.getNodeValue(configNameNode);
    					String configClassName = XMLUtils.getNodeValue(configClassNode);
    					String configDescription = null;
    					if (configDescNode != null)
    					{
    						configDescription = XMLUtils.getNodeValue(configDescNode);
    					}
    					
    					// A name already in the list gets the first free numeric suffix; for
    					// example, with name and name1 both present, the entry is stored as name2.
    					if (rtpDepacketizerList.exists(configName))
    					{
    						boolean foundId = false;
    						int idx = 1;
    						String idStr = null;
    						while (!foundId)
    						{
    							idStr = configName+""+(idx++)+"";
    							if (!rtpDepacketizerList.exists(idStr))
    							{
    								configName = idStr;
    								foundId = true;
    							}
    						}
    					}
    					
    					RTPDePacketizerItem rtpDePacketizerItem = new RTPDePacketizerItem(configName, configClassName);
    					if (configDescription != null)
    					{
    						rtpDePacketizerItem.setDescription(configDescription);
    					}

			    		WMSProperties configProperies = rtpDePacketizerItem.getProperties();
			    		
			    		
			    		// Properties from the first expression are loaded before the remaining
			    		// ones from the second, into the same properties object.
			    		NodeList configProperyNodes = (NodeList)xpathProperties.evaluate(configNodeElem, XPathConstants.NODESET);
			    		if (configProperyNodes != null)
			    		{
			    			XMLUtils.loadConfigProperies(configProperyNodes, configProperies);
			    		}
			    		
			    		// load the remaining properties
			    		NodeList extraProperyNodes = (NodeList)xpathExtraProperties.evaluate(configNodeElem, XPathConstants.NODESET);
			    		if (extraProperyNodes != null)
			    		{
			    			XMLUtils.loadConfigProperies(extraProperyNodes, configProperies);
			    		}

			    		
			    		// The item always receives the created instance, but it is only put into
			    		// the list when that instance is non-null.
			    		IRTPDePacketizer rtpDepacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem);
			    		rtpDePacketizerItem.setInstance(rtpDepacketizer);
			    		
			    		if (rtpDepacketizer != null)
			    		{
			    			rtpDepacketizerList.put(configName, rtpDePacketizerItem);
			    			// The debug output uses another utility class's logger, so enabling
			    			// debug for this class alone does not show it.
			    			if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
			    			{
			    				WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(rtpDePacketizerItem.toString());
			    			}
			    		}
			    		
    				}
    			}
    		}
    		else
    		{
				// A null node set is logged as an error that includes the XPath that was used.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", -29 - 58)+xpathList+Base64.insert("", 599 / 109));
    		}			    			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(1584 / 246, "")+e.toString());
            e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file as XML with entity-reference expansion turned off and hands the root element
	 * to loadDePacketizers. Parse failures, including an unreadable file, are logged with the file
	 * name, and the context's list is left as it was.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String fileName)
	{
		try
		{			
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while reading the configuration
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setExpandEntityReferences(false);
			Document document = builderFactory.newDocumentBuilder().parse(fileName);
			
    		XMLUtils.newXPathFactory().newXPath();
    		
    		if (document!=null)
    		{
    			Element rootNode = document.getDocumentElement();
    			loadDePacketizers(rtpContext, rootNode);
    		}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(61 * 57, "")+fileName+Base64.insert("", 87 + 80)+e.toString());
            e.printStackTrace();
		}
	}
	
	/**
	 * Parses description text into a new stream in one pass. A track-start line finishes the
	 * current track, storing its accumulated text and adding it to the stream, and begins a new
	 * one. Lines before the first track fill stream-level info; most lines after it update the
	 * current track. Numeric fields that fail to parse are skipped quietly and keep their
	 * defaults.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamNameKey, String sdp)
	{
		RTPStream stream = new RTPStream(rtpContext, streamNameKey);
		
		// The logger is set to null when debug is off, so the per-line message is never built in
		// that case.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger=null;
		
		RTPTrack track = null;

		String announceData = "";

		int allStreamTrackTTL = -1;

		// One separator string and bare carriage returns are both turned into newlines before
		// splitting, so every line style ends up split the same way.
		String tmpSdp = sdp.replace(FileChunk.getChars(59 - 25, ""), "\n");
		tmpSdp = tmpSdp.replace("\r", "\n");

		String[] sdpLines = tmpSdp.split("\n");
		for (int i = 0; i < sdpLines.length; i++)
		{
			String line = sdpLines[i].trim();

			if (logger!=null)
				logger.debug(Base64.insert("", 2 - -26)+ line);
			if (line.startsWith(FileChunk.getChars(19 * 3, "")))
			{
				// The accumulated text is reset only when a previous track existed, so the first
				// track's text also contains every session-level line before it.
				if (track != null)
				{
					track.setAnnounceData(announceData);

					// A track whose id equals a particular default value gets a video- or
					// audio-specific id instead; a track that is neither keeps that value.
					if (track.getTrackId().equals(FileChunk.getChars(37 + 18, "")))
					{
						if (track.isVideo())
							track.setTrackId(Base64.insert("", 24 - -58));
						if (track.isAudio())
							track.setTrackId(FileChunk.getChars(31 * 39, ""));
					}
					stream.addTrack(track);

					announceData = "";
				}

				// A new track inherits the session-wide TTL only when an earlier session-level
				// line set one greater than zero.
				track = new RTPTrack(Base64.insert("", 47 * 41));
				track.setStream(stream);
				if (allStreamTrackTTL > 0)
				{
					track.setRTPTTL(allStreamTrackTTL);
					track.setRTCPTTL(allStreamTrackTTL);
				}

				// After the two-character prefix, the line is split into fields: field 0 is the
				// media kind, field 1 holds the port, and field 3 the map type.
				String[] trackParts = line.substring(2).split(Base64.insert("", 990 / 177));

				// Two media kinds set track types 8 and 9; a third kind sets no type and only
				// turns RTCP off.
				String tmp = trackParts[0].trim().toLowerCase();
				if (tmp.startsWith(FileChunk.getChars(48 - -49, "")))
				{
					track.setTrackType(8);
				}
				else if (tmp.startsWith(Base64.insert("", 174 / 55)))
				{
					track.setTrackType(9);
				}
				// disable rtcp for these cases
				else if (tmp.startsWith(Base64.insert("", -60 - 40)))
				{
					track.setRTCP(false);
				}

				// <port>
				if (trackParts.length > 1)
				{
					try
					{
						// A positive port p sets the RTP in-port to p and the RTCP in-port to p +
						// 1, so 5004 gives 5004 and 5005.
						int useTrackPort = Integer.parseInt(trackParts[1].split("")[0]);
						if (useTrackPort > 0)
						{
							track.setRTPInPortNum(useTrackPort);
							track.setRTCPInPortNum(useTrackPort + 1);
						}
					}
					catch (Exception e)
					{
						;
					}
				}

				// trackParts[3] rtp map 
				if (trackParts.length > 3)
				{
					int rtpMapType = -1;
					try
					{
						// A field 3 that fails to parse, or is negative, leaves the map type
						// untouched.
						rtpMapType = Integer.parseInt(trackParts[3].trim());
					}
					catch (Exception e)
					{
						;
					}
					if (rtpMapType >= 0)
						track.setMMapType(rtpMapType);
				}

			}
			else if (line.startsWith(Base64.insert("", -12 - -42)))
			{
				String language = null;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					language = line.substring(pos + 1).trim();
				}
				if (language != null)
					stream.setMPEGTSAudioLanguage(language);
			}
			else if (line.startsWith(Base64.insert("", 920 / 233)) || line.startsWith(FileChunk.getChars(-41 - 61, "")) || line.startsWith(Base64.insert("", 53 + 101)))
			{
				int useTrackPort = -1;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String pid = line.substring(pos + 1).trim();
					int radix = 10;
					if (pid.startsWith(FileChunk.getChars(61 - 54, "")))
					{
						radix = 16;
						pid = pid.substring(2);
					}

					try
					{
						useTrackPort = Integer.parseInt(pid, radix);
					}
					catch (Exception e)
					{
						;
					}
				}

				if (useTrackPort >= 0)
				{
					if (line.startsWith(Base64.insert("", -57 - -43)))
						stream.setMPEGTSVideoPID(useTrackPort);
					else if (line.startsWith(FileChunk.getChars(121 / 39, "")))
						stream.setMPEGTSAudioPID(useTrackPort);
					else if (line.startsWith(Base64.insert("", 36 + 35)))
						stream.setMPEGTSProgramID(useTrackPort);
				}
			}
			else if (line.startsWith(Base64.insert("", -2 - 62)))
			{
				// Applies only when a track is open: the text is split on spaces, the first field
				// is the map type and the last field is split again into sample type, timescale
				// and channel count.
				if (track != null)
				{
					int typeQualPos = line.indexOf("");
					if (typeQualPos >= 0)
					{
						line = line.substring(typeQualPos + 1);
					}

					String[] vInfo = line.split(" ");
					if (vInfo.length > 0)
					{
						// set the map id
						int mapType = -1;
						try
						{
							mapType = Integer.parseInt(vInfo[0].trim());
						}
						catch (Exception e)
						{
							;
						}
						// Unlike field 3 of the track-start line, a value that fails to parse here
						// is still stored, as -1.
						track.setRTPMapType(mapType);
					}

					if (vInfo.length > 1)
					{
						String[] vInfoParts = vInfo[vInfo.length - 1].trim().split(FileChunk.getChars(7 - 4, ""));
						if (vInfoParts.length > 0)
						{
							track.addTrackInfo(FileChunk.getChars(17 * 63, ""), vInfoParts[0]);
							track.setSampleType(vInfoParts[0]);

							// A sample type with a particular prefix also turns RTCP off for this
							// track.
							if (vInfoParts[0].startsWith(Base64.insert("", -35 - -17)))
							{
								track.setRTCP(false);
							}
						}

						if (vInfoParts.length > 1)
						{
							track.addTrackInfo(FileChunk.getChars(3 * 5, ""), vInfoParts[1]);
							try
							{
								track.setTimescale(Integer.parseInt(vInfoParts[1]));
							}
							catch (Exception e)
							{
								;
							}
						}

						// Channel count is read only for audio tracks, which depends on the track
						// type set by that track's start line.
						if (track.isAudio())
						{
							if (vInfoParts.length > 2)
							{
								track.addTrackInfo(Base64.insert("", 9 * 23), vInfoParts[2]);
								try
								{
									track.setChannelCount(Integer.parseInt(vInfoParts[2]));
								}
								catch (Exception e)
								{
									;
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.getChars(37 - 9, "")))
			{
				if (track != null)
				{
					int spacePos = line.indexOf(" ");
					if (spacePos >= 0)
					{
						// Text after the first space is split into pairs; each non-empty pair is
						// cut at the found position into a lowercase name and a trimmed value, and
						// stored as track info.
						String[] codecInfoParts = line.substring(spacePos + 1).trim().split(Base64.insert("", 114 + 35));
						for (int j = 0; j < codecInfoParts.length; j++)
						{
							String codecInfoPair = codecInfoParts[j].trim();
							if (codecInfoPair.length() != 0)
							{
								int eqPos = codecInfoPair.indexOf("");
								if (eqPos >= 0)
								{
									String codecInfoName = codecInfoPair.substring(0, eqPos).trim().toLowerCase();
									String codecInfoValue = codecInfoPair.substring(eqPos + 1).trim();
									track.addTrackInfo(codecInfoName, codecInfoValue);
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.insert("", 121 - 70)))
			{
				if (track != null)
				{
					int colonPos = line.indexOf("");
					if (colonPos >= 0)
					{
						// The id is taken from the text after the found position without trimming.
						track.setTrackId(line.substring(colonPos + 1));
					}
				}
			}
			else if (line.startsWith(FileChunk.getChars(8 + 108, "")))
			{
				if (track != null)
				{
					int colonPos = line.indexOf("");
					if (colonPos >= 0)
					{
						String value = line.substring(colonPos + 1).trim();
						track.addTrackInfo(Base64.insert("", 267 / 41), value);
					}
				}
			}
			else if (line.startsWith(Base64.insert("", -32 - -16)))
			{
				if (track != null)
				{
					int colonPos = line.indexOf("");
					if (colonPos >= 0)
					{
						String value = line.substring(colonPos + 1).trim();
						String[] vParts = value.split(FileChunk.getChars(19 * 39, ""));
						// The second piece of the value is split again into width and height;
						// width is set first, so a bad height still leaves the new width in place.
						if (vParts.length >= 2)
						{
							vParts = vParts[1].split(Base64.insert("", 57 * 61));
							if (vParts.length >= 2)
							{
								try
								{
									track.setFrameWidth(Integer.parseInt(vParts[0]));
									track.setFrameHeight(Integer.parseInt(vParts[1]));
								}
								catch (Exception e)
								{
									;
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.insert("", 9 * 37)))
			{
				// This branch sets the upper 32 bits of the track's 64-bit SSRC and keeps the
				// lower 32. For example, an existing 0x5 with value 2 gives 0x200000005. A value
				// that fails to parse counts as 0 and clears the upper half.
				long ssrc = 0;
				int colonPos = line.indexOf("");
				if (colonPos >= 0)
				{
					String[] vParts = line.substring(colonPos + 1).trim().split(Base64.insert("", -37 - 34));
					if (vParts.length > 0)
					{
						int radix = 10;
						;
						if (vParts[0].startsWith(FileChunk.getChars(107 + 105, "")))
						{
							radix = 16;
							vParts[0] = vParts[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(vParts[0], radix);
						}
						catch (Exception e)
						{
							;
						}

						if (track != null)
						{
							// high 32
							track.setSSRC(((track.getSSRC() & 0xFFFFFFFFL) + (ssrc << 32l)));
						}
					}
				}
			}
			else if (line.startsWith(Base64.insert("", 57 * 43)))
			{
				// This branch keeps the upper 32 bits and adds the value, so an existing
				// 0x200000005 with value 7 gives 0x200000007.
				long ssrc = 0;
				int colonPos = line.indexOf("");
				if (colonPos >= 0)
				{
					String[] vParts = line.substring(colonPos + 1).trim().split(Base64.insert("", 34 - 59));
					if (vParts.length > 0)
					{
						int radix = 10;
						;
						if (vParts[0].startsWith(FileChunk.getChars(1080 / 163, "")))
						{
							radix = 16;
							vParts[0] = vParts[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(vParts[0], radix);
						}
						catch (Exception e)
						{
							;
						}

						if (track != null)
						{
							// low 32
							track.setSSRC(((track.getSSRC() & 0xFFFFFFFF00000000L) + ssrc));
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.getChars(297 / 64, "")))
			{
				// This branch replaces the whole 64-bit SSRC with the parsed value, or with 0 when
				// parsing fails.
				long ssrc = 0;
				int colonPos = line.indexOf("");
				if (colonPos >= 0)
				{
					String[] vParts = line.substring(colonPos + 1).trim().split(Base64.insert("", 794 / 117));
					if (vParts.length > 0)
					{
						int radix = 10;
						;
						if (vParts[0].startsWith(Base64.insert("", 1315 / 190)))
						{
							radix = 16;
							vParts[0] = vParts[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(vParts[0], radix);
						}
						catch (Exception e)
						{
							;
						}

						if (track != null)
						{
							track.setSSRC(ssrc);
						}
					}
				}
			}
			else if (track == null && line.startsWith(Base64.insert("", 9 * 5)))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
					stream.addStreamInfo(Base64.insert("", 3 * 15), tmpData);
			}
			else if (track == null && line.startsWith(Base64.insert("", 51 * 5)))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
				{
					stream.addStreamInfo(FileChunk.getChars(717 / 154, ""), tmpData);

					// decode SessionID, Version, IP Addr
					String[] sessionParts = tmpData.split(FileChunk.getChars(33 - -20, ""));
					if (sessionParts.length > 1)
					{
						long tmpLONG = -1;
						try
						{
							tmpLONG = Long.parseLong(sessionParts[1]);
						}
						catch (Exception e)
						{
							;
						}
						stream.setStreamSessionId(tmpLONG);
					}

					if (sessionParts.length > 2)
					{
						long tmpLONG = -1;
						try
						{
							tmpLONG = Long.parseLong(sessionParts[2]);
						}
						catch (Exception e)
						{
							;
						}
						stream.setStreamSessionVersion(tmpLONG);
					}

					if (sessionParts.length > 5)
					{
						stream.setStreamSessionIp(sessionParts[5]);
					}
				}
			}
			else if (track == null && line.startsWith(FileChunk.getChars(36 - 9, "")))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
					stream.addStreamInfo(Base64.insert("", 471 / 70), tmpData);
			}
			else if (track == null && line.startsWith(FileChunk.getChars(-42 - 42, "")))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
					stream.addStreamInfo(FileChunk.getChars(638 / 122, ""), tmpData);
			}
			else if (track == null && line.startsWith(FileChunk.getChars(68 + 13, "")))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
					stream.addStreamInfo(Base64.insert("", -50 - -20), tmpData);
			}
			else if (track == null && line.startsWith(FileChunk.getChars(25 + 98, "")))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
					stream.addStreamInfo(Base64.insert("", -57 - -33), tmpData);
			}
			else if (track == null && line.startsWith(FileChunk.getChars(537 / 125, "")))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
					stream.addStreamInfo(Base64.insert("", 43 * 63), tmpData);
			}
			else if (line.startsWith(Base64.insert("", 105 - 27)))
			{
				// At session level, the third field gives the host and an optional TTL after the
				// found position; a positive TTL becomes the default for tracks created later. At
				// track level, the same parsing sets the track's host and both TTLs, and the whole
				// text is stored as track info.
				String tmpData = line.substring(2).trim();
				if (track == null)
				{
					if (tmpData.length() > 0)
					{
						stream.addStreamInfo(Base64.insert("", 87 - 34), tmpData);
						String[] addrParts = tmpData.split(Base64.insert("", -2 - -20));
						if (addrParts.length >= 3)
						{
							String addr = addrParts[2].trim();
							String ttl = null;

							int slashPos = addr.indexOf("");
							if (slashPos >= 0)
							{
								ttl = addr.substring(slashPos + 1);
								addr = addr.substring(0, slashPos);
							}

							if (ttl != null)
							{
								int tmpTTL = -1;
								try
								{
									tmpTTL = Integer.parseInt(ttl);
								}
								catch (Exception e)
								{
									;
								}
								if (tmpTTL > 0)
								{
									allStreamTrackTTL = tmpTTL;
								}
							}
							stream.setHost(addr);
						}
					}
				}
				else
				{
					String[] addrParts = tmpData.split(Base64.insert("", 865 / 131));
					if (addrParts.length >= 3)
					{
						String addr = addrParts[2].trim();
						String ttl = null;

						int slashPos = addr.indexOf("");
						if (slashPos >= 0)
						{
							ttl = addr.substring(slashPos + 1);
							addr = addr.substring(0, slashPos);
						}

						if (ttl != null)
						{
							int tmpTTL = -1;
							try
							{
								tmpTTL = Integer.parseInt(ttl);
							}
							catch (Exception e)
							{
								;
							}
							if (tmpTTL > 0)
							{
								track.setRTPTTL(tmpTTL);
								track.setRTCPTTL(tmpTTL);
							}
						}
						track.setHost(addr);
					}

					if (tmpData.length() > 0)
						track.addTrackInfo(Base64.insert("", -37 - 20), tmpData);
				}
			}
			else if (line.startsWith(Base64.insert("", 19 * 15)))
			{
				if (track != null)
				{
					int colonPos = line.indexOf("");
					if (colonPos >= 0)
					{
						line = line.substring(colonPos + 1).trim();
					}
					try
					{
						// The value is shifted left by 10, which multiplies it by 1024; for
						// example, 500 becomes 512000.
						track.setBitrate(Integer.parseInt(line) << 10);
					}
					catch (Exception e)
					{
						;
					}
				}
			}
			else if (line.startsWith(FileChunk.getChars(1646 / 243, "")))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
				{
					// The same prefix is stored as stream info before the first track and as track
					// info after it.
					if (track == null)
						stream.addStreamInfo(FileChunk.getChars(15 * 41, ""), tmpData);
					else
						track.addTrackInfo(Base64.insert("", 82 + 65), tmpData);
				}
			}
			else if (track == null && line.startsWith(Base64.insert("", 15 * 31)))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
					stream.addStreamInfo(FileChunk.getChars(167 / 43, ""), tmpData);
			}
			else if (track == null && line.startsWith(FileChunk.getChars(175 / 51, "")))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
					stream.addStreamInfo(Base64.insert("", 28 - 27), tmpData);
			}
			else if (track == null && line.startsWith(FileChunk.getChars(37 * 49, "")))
			{
				String tmpData = line.substring(2).trim();
				if (tmpData.length() > 0)
					stream.addStreamInfo(FileChunk.getChars(124 - 39, ""), tmpData);
			}
			else if (line.startsWith(FileChunk.getChars(21 + 48, "")))
			{
				// Applies only when a track is open. If the first part ends with a particular
				// suffix, the track is marked interleaved, and parts with a certain prefix give
				// the in-ports. When the found position is past the start, the text splits there
				// into RTP and RTCP ports; otherwise the whole text is read as the RTP port alone.
				if (track != null)
				{
					String tmpData = line.substring(2).trim();
					int colonPos = tmpData.indexOf("");
					if (colonPos >= 0)
					{
						tmpData = tmpData.substring(colonPos + 1).trim();
						String[] tParts = tmpData.split(FileChunk.getChars(102 + 53, ""));
						if (tParts[0].endsWith(Base64.insert("", 23 * 7)))
						{
							track.setInterleaved(true);

							for (int x = 1; x < tParts.length; x++)
							{
								String tPartsStr = tParts[x].trim();
								if (tPartsStr.startsWith(FileChunk.getChars(19 - 50, "")))
								{
									int eqPos = tPartsStr.indexOf("");
									if (eqPos >= 0)
									{
										tPartsStr = tPartsStr.substring(eqPos + 1);
										int dashPos = tPartsStr.indexOf("");
										int dataPort = -1;
										int rtcpPort = -1;
										if (dashPos > 0)
										{
											try
											{
												dataPort = Integer.parseInt(tPartsStr.substring(0, dashPos));
												rtcpPort = Integer.parseInt(tPartsStr.substring(dashPos + 1));
												track.setRTPInPortNum(dataPort);
												track.setRTCPInPortNum(rtcpPort);
											}
											catch (Exception e)
											{
												;
											}
										}
										else
										{
											try
											{
												// a single port value without a separator
												dataPort = Integer.parseInt(tPartsStr);
												track.setRTPInPortNum(dataPort);
											}
											catch (Exception e)
											{
												;
											}
										}
									}
								}
							}
						}
					}
				}

			}
			else if (line.startsWith(FileChunk.getChars(35 + 92, "")))
			{
				// The text is cut at the found position into a tag and a value; with no position,
				// the whole text is the tag and the value is null. The result goes to the open
				// track, or to the stream before any track exists.
				String tmpData = line.substring(2).trim();
				if (tmpData.length() != 0)
				{
					String attrVal = null;
					String attrTag = tmpData;
					int colonPos = tmpData.indexOf("");
					if (colonPos >= 0)
					{
						attrTag = tmpData.substring(0, colonPos).trim();
						attrVal = tmpData.substring(colonPos + 1).trim();
					}

					if (track != null)
					{
						track.addTrackInfo(attrTag, attrVal);
					}
					else
					{
						stream.addStreamAttribute(attrTag, attrVal);
					}
				}
			}

			// Every trimmed line, whether it matched a branch or not, is added to the current
			// track's accumulated text.
			announceData += line +"\n";
		}

		// The last track has no later track-start line, so it is finished here in the same way,
		// including the default-id replacement.
		if (track != null)
		{
			track.setAnnounceData(announceData);

			if (track.getTrackId().equals(Base64.insert("", 981 / 237)))
			{
				if (track.isVideo())
					track.setTrackId(FileChunk.getChars(27 + 11, ""));
				if (track.isAudio())
					track.setTrackId(FileChunk.getChars(35 * 27, ""));
			}
			stream.addTrack(track);
		}
		
		RTPTrack audioTrack = null; 
		audioTrack = stream.getAudioTrack();
		if (audioTrack != null)
		{
			// The test uses the value stored through setMMapType from field 3 of the track-start
			// line, not the value from the map line.
			int rtpMapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			
			String trackInfo = audioTrack.getTrackInfo(FileChunk.getChars(45 - 15, ""));
			// fall back to default 8 kHz mono audio settings when no map type or track info is set
			if (trackType == 8 && rtpMapType == 0 && trackInfo == null)
			{
				audioTrack.addTrackInfo(Base64.insert("", 53 * 17), "");
				audioTrack.addTrackInfo(Base64.insert("", 1082 / 252), "");
				audioTrack.addTrackInfo(Base64.insert("", 45 * 59), "");
				audioTrack.setSampleType(FileChunk.getChars(971 / 200, ""));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}
		
		// Runs only after every track has been added, so the stream sees complete track info.
		stream.extractCodecConfigFromTrackInfo();

		return stream;
	}
	
	/**
	 * Prepends a 5-byte header, 0x17 followed by four zero bytes, the same header writeCodecConfig
	 * builds for video; the result is five bytes longer than the record.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] profileConfig)
	{
		byte[] codecConfigData = null;

		byte tmpData[] = formatH264CodecConfig(sps, ppsList, profileConfig);
		if (tmpData != null)
		{
			int packetLength = 5 + tmpData.length;
    		codecConfigData = new byte[packetLength];

    		codecConfigData[0] = (byte)0x17;
    		codecConfigData[1] = (byte)0x00; // sequence header
    		codecConfigData[2] = (byte)0x00; // ctime
    		codecConfigData[3] = (byte)0x00; // ctime
    		codecConfigData[4] = (byte)0x00; // ctime
    		System.arraycopy(tmpData, 0, codecConfigData, 5, tmpData.length); 
		}
		
		return codecConfigData;
	}
	
	/**
	 * Builds one record: a version byte, three profile bytes, two reserved/count bytes, a 2-byte
	 * SPS length, the SPS, a PPS count byte, then each PPS with its own 2-byte length. For
	 * example, a 10-byte SPS and one 4-byte PPS give 8 + 10 + 1 + 6 = 25 bytes. A null sps or
	 * ppsList throws.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] profileConfig)
	{
		byte[] codecConfigData = null;
		int packetLength = 8;

		// length for SPS
		packetLength += sps.length;
		// count of PPS
		packetLength++;
		
		for (byte[] pps : ppsList)
		{
			packetLength += 2 + pps.length;
		}
		
		codecConfigData = new byte[packetLength];

		int offset = 0;
		codecConfigData[offset++] = 0x01; // versionNumber
		
		boolean profileFound = false;
		// profile, compatibility, level
		if (profileConfig != null && profileConfig.length >= 3)
		{
			codecConfigData[offset++] = profileConfig[0];
			codecConfigData[offset++] = profileConfig[1];
			codecConfigData[offset++] = profileConfig[2];
			profileFound = true;
		}
		
		if (!profileFound)
		{
    		codecConfigData[offset++] = sps[1]; // avcProfileIndication
    		codecConfigData[offset++] = sps[2]; // profile_compatibility
    		codecConfigData[offset++] = sps[3]; // avcLevelIndication
		}
		
		codecConfigData[offset++] = (byte)0xff; // reserved (0xfc | 0x03)
		codecConfigData[offset++] = (byte)0xE1; // reserved (0xe0 | number of SPS)
		// Lengths are big-endian, so a 300-byte SPS is written as 0x01 0x2C.
		codecConfigData[offset++] = (byte)((sps.length >> 8) & 0xFF); // lengthOfSPS (integer)
		codecConfigData[offset++] = (byte)(sps.length & 0xff);
		
		System.arraycopy(sps, 0, codecConfigData, offset, sps.length); 
		offset += sps.length;
		
		// Only the low 8 bits of the count are stored, so 256 PPS entries would be written with a
		// count of 0.
		codecConfigData[offset++] = (byte)(ppsList.size() & 0xFF); // number of PPS

		for (byte[] pps : ppsList)
		{
			codecConfigData[offset++] = (byte)((pps.length >> 8) & 0xFF); // lengthOfPPS (integer)
			codecConfigData[offset++] = (byte)(pps.length & 0xff);
			System.arraycopy(pps, 0, codecConfigData, offset, pps.length); 
			offset += pps.length;
		}
		
		return codecConfigData;
	}
}
