/*
 * Holds either one AMF packet with its timecodes, codec and flags, or, once addHolder is called, a
 * group of child holders. The first child added supplies the group's packet, timecodes and
 * metadata packet, and each later child resets the group's duration. addHolder adds to dataLen and
 * packetCount only for children that are not codec config. getFirstPacket and getLastPacket walk
 * nested groups down to a leaf packet. Encryption info is gathered in a DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * Timecodes start at -1 until they are set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;

	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}
	
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		// Codec config packets add nothing to dataLen and keep a duration of 0. packetCount is not
		// raised here; only addHolder counts packets.
		if(this.packet!=null && !codecConfig)
		{
			this.dataLen+=getPacketSize(this.packet);
			// The packet's own timecode value is stored as the duration, narrowed to int.
			this.duration = (int)this.packet.getTimecode();
		}
	}
	
	final private int getPacketSize(AMFPacket inPacket)
	{
		int packetSize = inPacket.getSize();
		// Type 8 packets with audio codec 10 count 5 extra bytes, so a 200-byte packet counts as
		// 205.
		if(inPacket.getType()==8 && FLVUtils.getAudioCodec(inPacket)==10)
			packetSize+=5;
		return packetSize;
	}
	
	public AMFPacket getPacket()
	{
		return this.packet;
	}
	
	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	public void addHolder(DvrPacketHolder holder)
	{
		// The child list is created lazily, so a null list marks a plain holder, and isGroup
		// relies on this.
		if (this.holders == null)
		{
			this.holders = new ArrayList<DvrPacketHolder>();
		}

		this.holders.add(holder);
		// Codec config children are kept in the list but are not counted or sized.
		if (!holder.isCodecConfig())
		{
			this.packetCount++;
			this.dataLen += getPacketSize(holder.getPacket());
		} 
		
		// The first child sets the group's start, and later duration math measures from the fields
		// copied here.
		if (this.holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;

			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (this.holders.size() > 1)
		{
			// Duration spans from the first child's timecode to the end of the newest one: a first
			// child at 1000 and a new child at 1040 lasting 20 gives 60.
			this.duration = (int)(holder.packetTimecode-this.packetTimecode+holder.duration);
		}
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return this.holders;
	}
	
	public int getPacketCount()
	{
		return this.packetCount;
	}
	
	public int getCodec()
	{
		return this.codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return this.type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return this.codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return this.key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public int getDataLen()
	{
		return this.dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}
	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}
	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	
	/**
	 * Recurses through nested groups. A group's list always holds at least one child because it is
	 * created only inside addHolder, so this index is valid.
	 */
	static public AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(holders.size()-1));
		}
		else
			return holder.getPacket();
	}
	
	/**
	 * Same walk as getLastPacket, but it follows the first child at each level.
	 */
	static public AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getFirstPacket(holders.get(0));
		}
		else
			return holder.getPacket();
	}
	
	public void addEncryption(IDvrEncryptionInfo encInfo)
	{
		// encryptions starts non-null, and this check recreates it if it is ever null.
		if(this.encryptions==null)
			this.encryptions = new DvrEncryptionInfoHolder();

		this.encryptions.addEncryption(encInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encInfoList)
	{
		if(this.encryptions==null)
			this.encryptions = new DvrEncryptionInfoHolder();

		this.encryptions.addEncryptions(encInfoList);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public String toString()
	{
		// Each flag part is added only when its boolean is set; otherwise it is an empty string.
		String flags = String.format(FileChunk.getChars(33-4, ""), this.key ? FileChunk.getChars(27-6, "") : "", this.codecConfig ? Base64.insert("", 754/151) : "");
		
		String sType = "";
		if (this.type == 8)
			sType = "";
		else if (this.type == 9)
			sType = "";
		else
			sType = "";
		
		return String.format(FileChunk.getChars(15+114, ""), sType, this.packetTimecode, this.utcTimecode, this.duration, flags, this.codec, this.packetCount, this.dataLen, this.encryptions.size(), this.packet);
	}

	
}
