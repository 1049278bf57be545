/*
 * Holds the state of one RTP track that belongs to an RTPStream and runs its transport. setup()
 * reads the negotiated transport string into ports, TTL and interleave settings. bind() then opens
 * the RTP and RTCP UDP ports, and outgoing packets go either over UDP or, framed, onto an
 * interleaved output stream. Codec configuration comes from setCodecConfig or from track-info
 * attributes read by extractCodecConfigFromTrackInfo, and video dimensions are derived from it
 * when first asked for. Most mutable fields are guarded by the owning stream's lock, so setStream
 * must be called before any locked accessor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Default for samplesPerFrame; setSamplesPerFrame replaces it per track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	/**
	 * 14 is a static RTP payload type, while 96 and 97 lie in the dynamic range 96-127, so their
	 * meaning depends on the session's payload mapping.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * The constructor always overwrites this initial value with its argument.
	 */
	private String trackId = Base64.insert("", 87 + 64);
	/**
	 * Owning stream. It is null until setStream, and every method that takes the stream lock
	 * dereferences it.
	 */
	private RTPStream stream = null;

	// track parameters
	private Map<String, String> trackInfo = new HashMap<String, String>();
	/**
	 * Compared against 0, 8 and 9 by isStreamTrack, isAudio and isVideo.
	 */
	private int trackType = 0;

	/**
	 * A value of zero means unknown; the getters then try to derive the dimensions from
	 * codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * One handler pair per track. bind() installs them on the UDP ports, and attachToWMSSession
	 * registers them for interleaved channels.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * When true, packets travel over the session OutputStream, and rtpOutPortNum/rtcpOutPortNum
	 * hold interleave channel numbers instead of UDP ports.
	 */
	private boolean interleaved = false;
	/**
	 * Set only by setup when the stream allocates the channels itself; it changes the shape of the
	 * transport reply.
	 */
	private boolean autoInterleave = false;
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;

	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * setup overrides this in publish mode for RTSP streams, based on interleave and multicast.
	 */
	private boolean waitForFirstEnd = true;

	private String host = null;
	private String outHost = null;
	/**
	 * Taken from the shared generator at construction; setSSRC can replace it.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;

	/**
	 * True means the next send failure is logged. After one failure it becomes false, so repeats
	 * stay silent until bind() sets it back.
	 */
	private boolean rtpSendErrorReported = true;
	private boolean rtcpSendErrorReported = true;

	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;

	/**
	 * Remote ports, or channel numbers when interleaved; -1 until setup parses them.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;

	/**
	 * Local ports. -1 means none are held, and 0 is written by setup to force addPorts to acquire
	 * a new pair.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;

	private int rtpTTL = 63;
	private int rtcpTTL = 63;

	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;

	/**
	 * Cleared by setup when the transport names only one port; bind and getTransportStr check it.
	 */
	private boolean rtcp = true;
	/**
	 * Pushed into the packetizer by bind(); for MPEG-TS output, setup sets it from the first
	 * transport's prefix.
	 */
	private boolean rtpWrapped = true;

	/**
	 * Set by setup when an external RTPDestination matches the requested transport. bind() then
	 * opens no ports, and getTransportStr reports the destination.
	 */
	private boolean rtpDestinationBound = false;

	private String rtspSetupURL = null;

	/**
	 * Built on first use by getRTPOutAddress/getRTCPOutAddress; once built, later port changes do
	 * not affect them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	private IRTPPacketizer rtpPacketizer = null;

	/**
	 * Each track gets a new SSRC from the process-wide generator; stream stays null until
	 * setStream.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * A per-track value takes precedence; otherwise the stream's value is used, which needs stream
	 * to be set.
	 */
	public String getOutHost()
	{
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads under the stream lock so the value written by setTrackType on another thread is seen.
	 */
	public boolean isStreamTrack()
	{
		Object streamLock = null;
		boolean result = false;
		
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = (trackType == 0);
		}

		return result;
	}

	public boolean isAudio()
	{
		Object streamLock = null;
		boolean result = false;
		
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = (trackType == 8);
		}

		return result;
	}
	
	public boolean isVideo()
	{
		Object streamLock = null;
		boolean result = false;
		
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = (trackType == 9);
		}

		return result;
	}
	
	public int getTrackType()
	{
		Object streamLock = null;
		int result = 0;
		
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = trackType;
		}

		return result;
	}

	public void setTrackType(int trackType)
	{
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.trackType = trackType;
		}
	}
	
	/**
	 * Copies the keys under the lock, so callers can iterate the snapshot while other threads call
	 * addTrackInfo.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			keys.addAll(trackInfo.keySet());
		}
		
		return keys;
	}
	
	public void addTrackInfo(String key, String data)
	{
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			trackInfo.put(key, data);
		}
	}

	public String getTrackInfo(String key)
	{
		String result = null;
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = trackInfo.get(key);
		}
		return result;
	}

	/**
	 * Returns -1 when the stream has no media stream yet; the result selects the parser in
	 * updateVideoDimensions.
	 */
	public int getVideoCodecId()
	{
		int result = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			result = mediaStream.getPublishVideoCodecId();
		return result;
	}
	
	public int getAudioCodecId()
	{
		int result = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			result = mediaStream.getPublishAudioCodecId();
		return result;
	}

	/**
	 * Parses codecConfig with the published video codec id and copies all four dimensions. The
	 * getters call it while already holding the stream lock; Java monitors are reentrant, so
	 * isVideo and the inner synchronized block simply re-enter. For non-video tracks, a missing
	 * config or an unparseable config it does nothing, and the zeros remain.
	 */
	private final void updateVideoDimensions()
	{
		if (isVideo())
		{
			byte[] parseBytes = codecConfig;
			if (parseBytes != null)
			{
				ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), parseBytes);
				if (info != null)
				{
					Object streamLock = stream.getStreamLock();
					synchronized (streamLock)
					{
						frameWidth = info.getFrameWidth();
						frameHeight = info.getFrameHeight();
						displayWidth = info.getDisplayWidth();
						displayHeight = info.getDisplayHeight();
					}
				}
			}
		}
	}

	/**
	 * Display width is preferred, with frame width as the fallback: a codec reporting display 0
	 * and frame 1280 yields 1280. The config is re-parsed on every call while displayWidth stays
	 * at or below zero.
	 */
	public int getDisplayWidth()
	{
		int result = 0;
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			if (displayWidth <= 0)
				updateVideoDimensions();
			result = displayWidth > 0 ? displayWidth : frameWidth;
		}
		return result;
	}

	/**
	 * Like getDisplayWidth, this triggers a parse only while the stored width is non-positive, so
	 * an explicit setFrameWidth value is never overwritten by the getter.
	 */
	public int getFrameWidth()
	{
		int result = 0;
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			if (frameWidth <= 0)
				updateVideoDimensions();
			result = frameWidth;
		}
		return result;
	}

	public void setFrameWidth(int frameWidth)
	{
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.displayWidth = displayWidth;
		}
	}

	/**
	 * Same rule as getDisplayWidth: display height first, frame height as the fallback.
	 */
	public int getDisplayHeight()
	{
		int result = 0;
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			if (displayHeight <= 0)
				updateVideoDimensions();
			result = displayHeight > 0 ? displayHeight : frameHeight;
		}
		return result;
	}

	public int getFrameHeight()
	{
		int result = 0;
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			if (frameHeight <= 0)
				updateVideoDimensions();
			result = frameHeight;
		}
		return result;
	}

	public void setDisplayHeight(int displayHeight)
	{
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		boolean result = false;
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = (codecConfig != null);
		}
		return result;
	}

	/**
	 * Returns the stored array itself without copying; setCodecConfig replaces it.
	 */
	public byte[] getSPS()
	{
		byte[] result = null;
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = sps;
		}
		return result;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> result = null;
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = pps;
		}
		return result;
	}

	public byte[] getCodecConfig()
	{
		byte[] result = null;
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = codecConfig;
		}
		return result;
	}

	/**
	 * sps and pps are cleared first. A null config, or one breakApartAVCC cannot parse, therefore
	 * leaves both null instead of keeping values from the previous config.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.codecConfig = codecConfig;

			pps = null;
			sps = null;

			if (this.codecConfig != null)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (parts != null)
				{
					pps = parts.ppss;
					sps = parts.sps;
				}
			}
		}
	}

	/**
	 * Hex-decodes one track-info entry; returns null when that entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;

		String configStr = getTrackInfo(FileChunk.getChars(-19 - -61, ""));
		if (configStr != null)
			configBytes = BufferUtils.decodeHexString(configStr);

		return configBytes;
	}

	/**
	 * Returns null when the stream asks to ignore profile-level-id, when the entry is absent, or
	 * when hex decoding throws. The result feeds formatH264CodecConfig below.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdBytes = null;

		String profileLevelIdStr = getTrackInfo(Base64.insert("", -8 - 17));

		RTPStream rtpStream = getStream();
		boolean ignoreProfileLevelId = false;
		if (rtpStream == null)
			ignoreProfileLevelId = false;
		else
			ignoreProfileLevelId = rtpStream.isRTPIgnoreProfileLevelId();

		if (!ignoreProfileLevelId && profileLevelIdStr != null)
		{
			try
			{
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelIdStr.replace("", "").replace("", ""));
			}
			catch (Exception e)
			{
				profileLevelIdBytes = null;
			}
		}

		return profileLevelIdBytes;
	}

	/**
	 * Fills codecConfig from track info. Video builds it from base64 parameter sets and audio from
	 * a base64 or hex entry. It then reads host, TTL and address count from the track's or the
	 * stream's source info. Fields are assigned directly, not through setCodecConfig, so sps/pps
	 * come from the parsed parameter sets rather than from splitting the config.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfigBytes = null;
		byte[] sps = null;
		List<byte[]> ppss = null;

		if (isVideo())
		{
			if (codecConfigBytes == null)
			{
				String parameterSetStr = getTrackInfo(Base64.insert("", 43 * 55));
				if (parameterSetStr != null)
				{
					// Each non-blank item is base64-decoded and sorted by NAL type; blank items
					// are skipped.
					String[] parameterSetList = parameterSetStr.split(Base64.insert("", 52 + 78));
					int ppsCount = 0;
					for (int i = 0; i < parameterSetList.length; i++)
					{
						if (parameterSetList[i].trim().length() > 0)
						{
							byte[] parameterSetBytes = Base64.decode(parameterSetList[i].trim());
							if (parameterSetBytes != null)
							{
								// The low five bits of the first byte give the H.264 NAL unit
								// type. For example, 0x67 & 0x1F = 7 is an SPS and 0x68 & 0x1F = 8
								// is a PPS. A later SPS replaces an earlier one, while every PPS
								// is kept in order.
								int type = parameterSetBytes[0] & 0x1F;
								if (type == 7)
								{
									sps = parameterSetBytes;
								}
								else if (type == 8)
								{
									if (ppss == null)
										ppss = new ArrayList<byte[]>();
									ppss.add(parameterSetBytes);
									ppsCount++;
								}

							}
						}
					}
					// An SPS and at least one PPS are both required. Otherwise only warnings are
					// logged, and codecConfig keeps its earlier value.
					if (sps != null && ppsCount > 0)
					{
						try
						{
							// If formatting throws, the warning is logged and codecConfigBytes
							// stays null, so codecConfig is not touched.
							codecConfigBytes = RTPUtils.formatH264CodecConfig(sps, ppss, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 66 + 31) + e.toString());
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(79 + 108, ""));
						if (ppss == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 638 / 182));
						else if (ppss.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 41 * 7));
					}
				}
			}

		}
		else if (isAudio())
		{
			// Audio path: when the configuration attribute matches, a separate entry is
			// base64-decoded as the config.
			String configuration = getTrackInfo(FileChunk.getChars(-47 - 37, ""));
			if (configuration != null)
			{
				if (configuration.equalsIgnoreCase(FileChunk.getChars(578 / 169, "")))
				{
					String config_str = getTrackInfo(Base64.insert("", 66 - 48));
					if (config_str != null)
					{
						codecConfigBytes = Base64.decode(config_str);
					}
				}
			}

			// This runs after the base64 path, so when both entries exist the hex-decoded bytes
			// win.
			String configurationHexStr = getTrackInfo(Base64.insert("", 588 / 121));
			if (configurationHexStr != null)
			{
				codecConfigBytes = BufferUtils.decodeHexString(configurationHexStr);
			}
		}

		// Overwrites only when something was decoded, so a value set earlier through
		// setCodecConfig survives track info that has no config.
		if (codecConfigBytes != null)
			codecConfig = codecConfigBytes;

		// For video, sps and pps are always replaced, even with null when no parameter sets were
		// parsed.
		if (isVideo())
		{
			this.sps = sps;
			this.pps = ppss;
		}

		// The track's own source info takes precedence, with the stream-level entry as the
		// fallback.
		String site_source_info = getTrackInfo(FileChunk.getChars(21 * 43, ""));
		if (site_source_info == null)
		{
			site_source_info = getStream().getStreamInfo(FileChunk.getChars(-63 - -39, ""));
		}
		if (site_source_info != null)
		{
			String[] parts = site_source_info.split(Base64.insert("", 42 + 109));
			// At least three fields are needed; the third carries the address information.
			if (parts.length >= 3)
			{
				String address_info = parts[2];
				int slashIndex = address_info.indexOf("");
				if (slashIndex >= 0)
				{
					String[] addressParts = address_info.split("");
					// The first part becomes host. The second is parsed as a TTL applied to both
					// ports, and the third as an address count for both. Non-numeric or negative
					// values leave the previous settings.
					if (addressParts.length > 0)
						host = addressParts[0];
					if (addressParts.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(addressParts[1]);
						}
						catch (Exception e)
						{
						}
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					if (addressParts.length > 2)
					{
						// address nums
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(addressParts[2]);
						}
						catch (Exception e)
						{
						}
						if (ttl >= 0)
						{
							rtpAddressCount = ttl;
							rtcpAddressCount = ttl;
						}
					}
					
				}
				else
				{
					// single address
					host = address_info;
				}
			}
		}
	}

	/**
	 * Synchronized on the track object, not the stream lock, so these accessors do not serialize
	 * with the stream-lock getters.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no vhost; bind, unbind and addPorts use the result without
	 * checking.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext result = null;
		
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			result = vhost.getRTPContext();
		
		return result;
	}
	
	/**
	 * Opens and binds the UDP ports for this track, then re-arms send-error logging. It is called
	 * from record/play and can run again: existing port objects are reused.
	 */
	public void bind()
	{
		// Default 2, replaced by 1 in publish mode; the value is handed to RTPPort.bind.
		int connectionType = 2;
		
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
		{
			packetizer.setRTPWrapped(rtpWrapped);
		}
		
		// Skipped when a destination is bound or the track is interleaved, since packets then go
		// through the destination or the session stream.
		if (!rtpDestinationBound && !interleaved)
		{
			String bindAddr = resolveBindAddress();
			String outAddr = getOutHost();
			if (outAddr == null)
				outAddr = getRTPStream().getOutHost();
			// Publishing decides multicast from the local bind address; playing decides it from
			// the outgoing address.
			boolean outMulticast = false;
			if (getRTPStream().isModePublish())
				outMulticast = NetworkUtils.isAddressMulticast(bindAddr);
			else
				outMulticast = NetworkUtils.isAddressMulticast(outAddr);

			// Unicast without a local port acquires a pair, with RTCP one above RTP: 6970 gives
			// 6971. Multicast keeps whatever in-port is set.
			if (!outMulticast && rtpInPortNum < 0)
			{
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}
			
			if(getRTPStream().isModePublish())
				connectionType = 1;
			
			// Port objects are created once and reused on rebind. Handler, TTL and address count
			// are re-applied before each bind.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddr,rtpInPortNum, outAddr, rtpOutPortNum, outMulticast);
				rtpPort.setTrack(this);
			}
			
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(connectionType);
			}
			
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddr,rtcpInPortNum, outAddr, rtcpOutPortNum, outMulticast);
					rtcpPort.setTrack(this);
				}
				
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(connectionType);
				}
			}
		}

		// Lets the next send failure on each channel be logged again.
		rtpSendErrorReported = true;
		rtcpSendErrorReported = true;
	}
	
	/**
	 * Shuts down both ports and returns acquired port numbers to the RTP context.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;

		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;

		// 0 or -1 means nothing was acquired; only positive numbers are released.
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// look to see if this is an even port and we can release it
			if (rtpInPortNum % 2 == 0 && rtpInPortNum + 1 == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		// Resetting to -1 lets the next addPorts or bind acquire a fresh pair.
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * Ports are released before the depacketizer shuts down. The field is then nulled, so the
	 * handlers stop forwarding packets.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}

	/**
	 * If the host is unicast or missing and the stream is RTSP, the RTSP bind IP is used. A
	 * multicast host, or a non-RTSP stream, binds to the host itself, which may be null.
	 */
	private final String resolveBindAddress()
	{
		String result = null;
		String hostAddr = null;
		boolean isMulticast = false;
		
		hostAddr = getHost();
		if (hostAddr != null && hostAddr.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(hostAddr);
		
		if (!isMulticast && stream.isRTSP())
			result = stream.getRTSPBindIpAddress();
		else
			result = getHost();
		
		return result;
	}

	/**
	 * Acquires a pair only when both local ports are non-positive, so explicitly set ports are
	 * kept.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			int startingUDPPort = -1;
			RTPContext rtpContext = getRTPContext();
			
			startingUDPPort = rtpContext.acquireUDPPortPair();
			rtpInPortNum = startingUDPPort;
			rtcpInPortNum = startingUDPPort + 1;
		}
	}

	public void setRTPInPortNum(int rtpIn)
	{
		rtpInPortNum = rtpIn;
	}

	public void setRTCPInPortNum(int rtcpIn)
	{
		rtcpInPortNum = rtcpIn;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * When interleaved, the out-port fields hold channel numbers, so the handlers registered under
	 * them receive frames on those channels. When not interleaved, nothing is registered.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	/**
	 * Clears every interleave handler on the session, not only this track's.
	 */
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * alreadyAttached skips bind because the ports and handlers already exist.
	 */
	public void record(RTPRequestStatus status, boolean alreadyAttached)
	{
		// create port objects if needed
		if (!alreadyAttached)
			bind();
	}

	public void play(RTPRequestStatus status, boolean alreadyAttached)
	{
		// create port objects if needed
		if (!alreadyAttached)
			bind();
	}
	
	public void pause(RTPRequestStatus status)
	{
		
	}
	
	public int getTimescale()
	{
		int result = 0;
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = timescale;
		}

		return result;
	}

	public void setTimescale(int timescale)
	{
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		int result = 0;
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = channelCount;
		}

		return result;
	}

	public void setChannelCount(int channelCount)
	{
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String result = null;
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = sampleType;
		}

		return result;
	}

	public void setSampleType(String sampleType)
	{
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references without shutdown and without releasing port numbers, unlike
	 * unbind.
	 */
	public void clearPorts()
	{
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Applies a transport request. It parses ports, TTL and interleave settings from the
	 * best-matching transport. Publish mode then creates and starts the depacketizer, and play
	 * mode binds an external destination or sets up auto-interleaving. Finally it acquires local
	 * UDP ports when the track is neither interleaved nor destination-bound.
	 */
	public void setup(RTPRequestStatus status, String currentTransport)
	{
		try
		{
			String firstTransport = null;

			boolean connectingMulticast = false;

			if (currentTransport != null)
			{
				// The stream's best match is split into groups, each read by its prefix. Parse
				// failures are ignored, so earlier values remain.
				String bestTransports = getRTPStream().transportFindBestMatch(currentTransport);
				String[] transGroups = bestTransports.split(Base64.insert("", 121 + 60));
				for (int ti = 0; ti < transGroups.length; ti++)
				{
					String transportStr = transGroups[ti].trim();
					if (transportStr.length() > 0)
					{
						String transportName = transportStr;
						// The first group is remembered for the play-mode decisions further down.
						if (ti == 0)
							firstTransport = transportName;

						if (transportName.startsWith(Base64.insert("", 21 - 62)))
							connectingMulticast = true;
						else if (transportName.startsWith(FileChunk.getChars(181 / 57, "")))
							connectingMulticast = false;
						else if (transportName.startsWith(FileChunk.getChars(257 / 67, "")))
						{
							// Text after the separator is dropped before the port numbers that
							// follow the delimiter are read.
							int semiIndex = transportName.indexOf("");
							if(semiIndex >= 0)
								transportName = transportName.substring(0, semiIndex);
							
							// parse out port#s
							int eqIndex = transportName.indexOf("");
							if (eqIndex < 0)
								eqIndex = transportName.indexOf("");

							if (eqIndex >= 0)
							{
								String[] portStrs = transportName.substring(eqIndex + 1).split(FileChunk.getChars(79 + 97, ""));
								// Two numbers set the RTP and RTCP out-ports. A single number sets
								// RTP only and turns RTCP off.
								if (portStrs.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portStrs[0]);
										rtcpOutPortNum = Integer.parseInt(portStrs[1]);
									}
									catch (Exception e)
									{
									}

								}
								else if (portStrs.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portStrs[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (transportName.startsWith(Base64.insert("", 3 * 17)))
						{
							int paramIndex = transportName.indexOf("");
							if (paramIndex >= 0)
							{
								String ttlValStr = transportName.substring(paramIndex + 1);
								int ttlVal = -1;
								try
								{
									ttlVal = Integer.parseInt(ttlValStr);
								}
								catch (Exception e)
								{
								}
								// Only a positive TTL is applied, and it goes to both ports.
								if (ttlVal > 0)
								{
									rtpTTL = ttlVal;
									rtcpTTL = ttlVal;
								}
							}
						}
						else if (transportName.startsWith(FileChunk.getChars(57 * 35, "")))
						{
							// Any interleave group marks the track interleaved, even if no channel
							// numbers follow. The numbers are then parsed the same way as ports.
							interleaved = true;
							int colonIndex = transportName.indexOf("");
							if (colonIndex < 0)
								colonIndex = transportName.indexOf("");

							if (colonIndex >= 0)
							{
								String[] portStrs = transportName.substring(colonIndex + 1).split(Base64.insert("", 1078 / 159));
								if (portStrs.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portStrs[0]);
										rtcpOutPortNum = Integer.parseInt(portStrs[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (portStrs.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portStrs[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
			}

			RTPContext rtpContext = getRTPStream().getRTPContext();
			
			try
			{
				Object streamLock = stream.getStreamLock();
				synchronized (streamLock)
				{
					if (getRTPStream().isModePublish())
					{
						// The depacketizer is looked up by the name resolved in announce.
						RTPDePacketizerItem dePacketizerItem = null;
						dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);

						IApplicationInstance appInst = getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean multicast = false;

							String host = resolveBindAddress();
							if (host != null)
								multicast = NetworkUtils.isAddressMulticast(host);
							
							// Waits for a first end only when the track is not interleaved and the
							// bind address is multicast.
							setWaitForFirstEnd(!isInterleaved() && multicast);
						}

						// If the name is unknown, a warning is logged and dePacketizer keeps its
						// previous value, null on first setup. The handlers then drop incoming
						// packets.
						if (dePacketizerItem != null)
						{
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInst);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(-25 - 29, "") + getSampleType() + "");
						}

						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if (firstTransport != null)
					{
						RTPStream streamInfo = getRTPStream();
						RTPDestination dest = streamInfo.getRTPDestination();
						if (dest != null)
						{
							//
							// make sure the destination matches the connection
							// type (multicast or udp)
							// if not, then remove it
							//
							if (connectingMulticast == dest.isMulticast())
							{
								//
								// use external destination
								//
								rtpDestinationBound = true;

								// the destination's TTL, for the track's UDP
								// port objects
								if (dest.isMulticast())
								{
									rtpTTL = dest.getTTL();
									rtcpTTL = dest.getTTL();
								}
							}
							else
							{
								streamInfo.setRTPDestination(null);
							}
						}

						if (!rtpDestinationBound)
						{
							if (streamInfo.isMPEGTSOut())
							{
								if (firstTransport.startsWith(FileChunk.getChars(-41 - 59, "")))
								{
									rtpWrapped = false;
								}
								else if (firstTransport.startsWith(Base64.insert("", 21 * 29)))
								{
									rtpWrapped = true;
								}	
							}
							
							// Channels come from the stream's allocator, with RTCP next: a start
							// of 4 gives channels 4 and 5.
							if (firstTransport.endsWith(FileChunk.getChars(39 * 21, "")) && !interleaved)
							{
								int interleaveStartNum = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								autoInterleave = true;

								rtpOutPortNum = interleaveStartNum;
								rtcpOutPortNum = interleaveStartNum + 1;
							}	
						}
					}

					if (!rtpDestinationBound && !interleaved)
					{
						boolean multicast = false;
						String host = getHost();
						if (host != null && host.length() > 0)
							multicast = NetworkUtils.isAddressMulticast(host);
						// Unicast RTSP without the always-use-SDP-ports flag zeroes the local
						// ports so addPorts acquires a fresh pair. Otherwise existing positive
						// ports are kept.
						if (!multicast && stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}

						addPorts();
					}
				}
			}
			catch (Exception e)
			{
				// A failure inside the locked block sets status 500; the outer catch only logs.
				RTSPStatics.setStatus(status, 500);
				WMSLoggerFactory.getLogger(RTPTrack.class).error("RTPTrack.setup: " + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 71 + 11) + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer result = null;
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = dePacketizer;
		}

		return result;
	}

	public String getRTPDePacketizerName()
	{
		String result = null;
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = dePacketizerName;
		}

		return result;
	}

	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Resolves the depacketizer name once from the RTP context. If no name can be found, the
	 * request status is set to 461.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);

			if (dePacketizerName == null)
			{
				RTSPStatics.setStatus(status, 461, Base64.insert("", 287 / 66));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(712 / 168, "") + e.toString());
		}
	}

	/**
	 * Builds the transport reply by appending details to the stream's best match. The three
	 * branches are an external destination, auto-allocated interleave channels, and local UDP
	 * ports. An explicitly interleaved track gets nothing appended.
	 */
	public String getTransportStr(String transportStr)
	{
		RTPStream stream = getRTPStream();
		int port;
		String transportFound = stream.transportFindBestMatch(transportStr);
		String ssrcStr = "";
		// The SSRC, in upper-case hex, is added only when the stream mode is 1.
		if (stream.getMode() == 1)
		{
			String hexSsrc = Long.toHexString(getSSRC());
			while (hexSsrc.length() < 8)
				hexSsrc = "" + hexSsrc;
			hexSsrc = hexSsrc.toUpperCase();
			ssrcStr = FileChunk.getChars(110 - 92, "") + hexSsrc;
		}

		if (rtpDestinationBound)
		{
			RTPDestination dest = stream.getRTPDestination();
			if (dest != null)
			{
				// A stream-wide destination uses its single host and port; otherwise the video or
				// audio host and port are chosen by track type.
				String host = null;
				if (dest.isStream())
					host = dest.getHost();
				else if (isVideo())
					host = dest.getVideoHost();
				else
					host = dest.getAudioHost();

				if (dest.isStream())
					port = dest.getStreamPort();
				else if (isVideo())
					port = dest.getVideoPort();
				else
					port = dest.getAudioPort();

				// RTCP is reported as port+1, for example 5000 gives 5001.
				transportFound += FileChunk.getChars(970 / 145, "") + host + FileChunk.getChars(15 - 17, "") + port + "" + (port + 1) + Base64.insert("", 111 - 37) + dest.getTTL() + ssrcStr;
			}
		}
		else if (autoInterleave)
		{
			String interleaveStr = FileChunk.getChars(81 - 63, ")zzaset|{myy#") + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "") + ssrcStr;

			transportFound += interleaveStr;
		}
		else if (!interleaved)
		{
			// When the connection IP is missing or equals a fixed string, the reply falls back to
			// this track's host.
			String serverIp = getStream().getRTSPConnectionIpAddress();
			if (serverIp == null)
				serverIp = getHost();
			else if (serverIp.equals(Base64.insert("", 41 * 63)))
				serverIp = getHost();

			// Reports local in-ports, with the RTCP port only when RTCP is enabled.
			transportFound += Base64.insert("", 43 - 45) + serverIp + Base64.insert("", 701 / 225) + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "") + ssrcStr;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.getChars(1005 / 254, "") + transportFound);

		return transportFound;
	}

	public void setInterleaved(boolean interleaved)
	{
		Object streamLock = null;
		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean result = false;
		Object streamLock = null;

		streamLock = stream.getStreamLock();
		synchronized (streamLock)
		{
			result = interleaved;
		}

		return result;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	/**
	 * setup overwrites this for RTSP publish streams, so a value set beforehand may not survive.
	 */
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	/**
	 * Delegates to the stream, passing this track so the stream knows which track's timecode it is
	 * checking.
	 */
	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}

	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Built from the stream's out host, not the per-track override, plus the RTP out-port. While
	 * the port is non-positive it returns null and retries on the next call.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			int toPort = 0;
			
			String hostStr = getRTPStream().getOutHost();
			toPort = getRTPOutPortNum();
			if (toPort > 0)
			{
				rtpOutAddress = new InetSocketAddress(hostStr, toPort);
			}
		}

		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			int toPort = 0;
			
			String hostStr = getRTPStream().getOutHost();
			toPort = getRTCPOutPortNum();
			if (toPort > 0)
			{
				rtcpOutAddress = new InetSocketAddress(hostStr, toPort);
			}
		}

		return rtcpOutAddress;
	}
	
	/**
	 * Sends one RTP packet. Interleaved mode writes a 4-byte header to fos: '$', the channel
	 * masked to 7 bits (130 becomes 2), then a 2-byte size, followed by the payload. Otherwise the
	 * packet goes out the RTP UDP port, and it is dropped silently when no out-address exists.
	 * Both paths count the bytes as sent, even after a failure.
	 */
	public void sendRTPMessage(OutputStream fos, byte[] bytes, int offset, int size)
	{
		if (interleaved)
		{
			try
			{
				byte[] tmpBuffer = new byte[4];
				tmpBuffer[0] = '$';
				tmpBuffer[1] = (byte) (rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, tmpBuffer, 2, 2);
				fos.write(tmpBuffer, 0, tmpBuffer.length);
				fos.write(bytes, offset, size);
			}
			catch (Exception e)
			{
				// Logs only the first failure after a bind; the exception is swallowed and the
				// packet is lost.
				if (rtpSendErrorReported)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.getChars(110 + 90, "") + e.toString());
				rtpSendErrorReported = false;
			}
		}
		else
		{
			//
			// Send out UDP port
			//
			InetSocketAddress toAddress = getRTPOutAddress();
			if (toAddress != null)
			{
				RTPPort udpPort = getRTPPort();
				udpPort.sendResponse(bytes, offset, size, toAddress);
			}
		}
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size, 1);

		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(size, 1);
	}

	/**
	 * Same framing and routing as sendRTPMessage, but on the RTCP channel and port. The return
	 * value counts header plus payload only on a successful interleaved write; the UDP path and
	 * failures return 0.
	 */
	public int sendRCTPMessage(OutputStream fos, byte[] bytes, int offset, int size)
	{
		int bytesSent = 0;
		if (interleaved)
		{
			try
			{
				byte[] tmpBuffer = new byte[4];
				tmpBuffer[0] = '$';
				tmpBuffer[1] = (byte) (rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, tmpBuffer, 2, 2);
				fos.write(tmpBuffer, 0, tmpBuffer.length);
				fos.write(bytes, offset, size);

				bytesSent += tmpBuffer.length + size;
			}
			catch (Exception e)
			{
				if (rtcpSendErrorReported)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.getChars(5 + 85, "") + e.toString());
				rtcpSendErrorReported = false;
			}
		}
		else
		{
			InetSocketAddress toAddress = getRTCPOutAddress();
			if (toAddress != null)
			{
				RTPPort udpPort = getRTCPPort();
				udpPort.sendResponse(bytes, offset, size, toAddress);
			}
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size, 1);

		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(size, 1);

		return bytesSent;
	}

	/**
	 * Receives RTP packets from the UDP port or the interleave channel. Because it is an inner
	 * class, it reads the outer dePacketizer field at call time, so setup and shutdown changes
	 * take effect immediately.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress addr, byte[] bytes, int offset, int size)
		{
			RTPStream stream = track.getRTPStream();

			Object streamLock = stream.getStreamLock();
			// The lock is held while touching the stream and dispatching. This keeps setup or
			// shutdown from swapping dePacketizer in the middle of a packet.
			synchronized (streamLock)
			{
				stream.touch();

				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(addr, track, bytes, offset, size);
			}
			
			// Counters are updated outside the lock and include packets that no depacketizer
			// handled.
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(size, 1);

			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(size, 1);
				// Assumes the media stream is a MediaStream; queued direct messages are flushed
				// under the stream lock.
				if (((MediaStream) mediaStream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	/**
	 * RTCP counterpart of HandleRTPMessage, dispatching to handleRTCPPacket with the same locking
	 * and counting.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress addr, byte[] bytes, int offset, int size)
		{
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();
			synchronized (streamLock)
			{
				stream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(addr, track, bytes, offset, size);
			}

			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(size, 1);

			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(size, 1);
				if (((MediaStream) mediaStream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}
	
	public boolean isRTCP()
	{
		return rtcp;
	}
	
	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Does nothing when there is no RTP stream or no media stream yet.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.setPublishVideoCodecId(codecId);
			}
		}		
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.setPublishAudioCodecId(codecId);
			}
		}
	}
	
	/**
	 * TTL values take effect on the ports only at the next bind().
	 */
	public int getRTPTTL()
	{
		return rtpTTL;
	}
	
	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}
	
	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
}
