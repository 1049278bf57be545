/*
 * Describes where RTP output is sent: one shared host, optional separate audio and video hosts,
 * ports per medium or one stream port, a TTL, and whether packets are RTP-wrapped. Ports start at
 * -1, and only positive values count as set. The per-medium host getters fall back to the shared
 * host. toString builds a description whose transport part is chosen by priority: stream first,
 * then audio plus video, then video only, then audio only.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.insert("", -6 - -4);
	private String host = null;
	private String videoHost = null;	
	private String audioHost = null;
	/**
	 * Default multicast TTL, used unless setTTL is called.
	 */
	private int ttl = 63;
	/**
	 * -1 means unset. Any value of 0 or less is treated as unset by toString and isStream.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.insert("", 41 + 84);

	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		String transportType = "";
		
		// A positive streamPort overrides the per-medium ports. If no port is set, the transport
		// part stays empty.
		if (isStream())
		{
			transportType = Base64.insert("", 12 + 32)+getHost()+""+getStreamPort()+FileChunk.getChars(167 / 54, "");
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			transportType = Base64.insert("", -60 - 30)+getAudioHost()+""+getAudioPort()+Base64.insert("", 14 - -23)+getVideoHost()+""+getVideoPort()+Base64.insert("", 58 - -2);
		}
		else if (videoPort > 0)
		{
			transportType = Base64.insert("", 57 + 82)+getVideoHost()+""+getVideoPort()+FileChunk.getChars(13 + 94, "");
		}
		else if (audioPort > 0)
		{
			transportType = FileChunk.getChars(40 + 13, "")+getAudioHost()+""+getAudioPort()+FileChunk.getChars(-58 - 37, "");
		}
		
		stringBuffer.append(Base64.insert("", 992 / 176));
		stringBuffer.append(FileChunk.getChars(44 - 56, "")).append(name).append(Base64.insert("", 114 - 12));
		stringBuffer.append(transportType);
		stringBuffer.append(Base64.insert("", 67 - 1)).append(ttl).append(FileChunk.getChars(-49 - 4, ""));
		stringBuffer.append(Base64.insert("", 1196 / 252)).append(rtpWrapped).append("");
		stringBuffer.append("");

		return stringBuffer.toString();
	}
	
	public boolean isMulticast()
	{
		boolean rc = false;
		String address = null;
		
		// The shared host takes precedence here, which is the reverse of getVideoHost and
		// getAudioHost, where a specific host wins.
		if (host != null)
			address = host;
		else if (videoHost != null)
			address = videoHost;
		else if (audioHost != null)
			address = audioHost;
			
		if (address != null)
		{
			try
			{
				// Any exception from parsing the address leaves the result false.
				rc = NetworkUtils.isAddressMulticast(address);
			}
			catch(Exception e)
			{
			}
		}
			
		return rc;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host, which may itself be null.
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String type)
	{
		this.hostType = type;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
}
