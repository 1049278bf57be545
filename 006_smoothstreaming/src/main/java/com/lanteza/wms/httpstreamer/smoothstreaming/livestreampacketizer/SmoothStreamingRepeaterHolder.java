package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

// One command of the Smooth live repeater stream (origin to edge)
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDPACKET = 2;
	public static final int REPEATER_SETHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_KEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * sequence is not read by deserialize and is only set through its setter.
	 */
	private long sequence = 0;
	private long fragmentId = 0;
	private int type = 0;
	private int repeaterType = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	// layout: short bodyLen, body (version, type, repeaterType, fragmentId, startTime, endTime, type specific fields), then the sample or header data
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int offset, int length)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			int bodyLen = BufferUtils.byteArrayToInt(data, offset, 2);
			// A body length larger than the bytes present fails the whole command, so it is logged
			// and null is returned.
			if (bodyLen > length-2)
				throw new EOFException();
			// The stream is bounded to the body, so a body too short for its fields ends in
			// EOFException and a null result.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset+2, bodyLen));
			int dataOffset = offset+2+bodyLen;
			int dataLen = length-2-bodyLen;

			// The version byte is read and ignored, so any value is accepted.
			dis.readByte();
			// readByte is signed, so values above 127 come out negative. Types 8, 9 and 18 and
			// REPEATER_MSG 100 all fit.
			holder.type = dis.readByte();
			holder.repeaterType = dis.readByte();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();

			// STARTFRAGMENT, ENDFRAGMENT, CLEAR and unknown types carry only the common fields
			// read above.
			switch(holder.repeaterType)
			{
				case REPEATER_ADDPACKET:
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(holder.type);
					packet.setFrameType(dis.readInt());
					packet.setTimecode(dis.readLong());
					packet.setCTTS(dis.readLong());
					// The sample is every byte after the body, length-2-bodyLen of them. e.g.
					// length 100 with bodyLen 37 gives 61 bytes at offset+39.
					packet.getFragmentList().addPacketFragment(new PacketFragment(data, dataOffset, dataLen));
					holder.mediaPacket = packet;
					break;
				case REPEATER_SETHEADER:
					// infoLen comes from the stream. A negative or oversized value throws, and the
					// result is null.
					int infoLen = dis.readInt();
					byte[] info = new byte[infoLen];
					dis.readFully(info);
					// Type 8 is read as audio, and every other type is read as video.
					if (holder.type == 8)
						holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(info, 0, infoLen);
					else
						holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(info, 0, infoLen);
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(data, dataOffset, dataLen));
					break;
				case REPEATER_KEYINFO:
					holder.playReadyKeyInfo = readKeyInfo(dis);
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch(Exception e)
		{
			// Any parse failure is only logged. Callers get null and must check for it.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(e.toString());
			holder = null;
		}
		return holder;
	}

	// the layout written by PlayReadyKeyInfo.serialize
	private static PlayReadyKeyInfo readKeyInfo(DataInputStream dis) throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		// Two leading bytes are skipped without checking their values.
		dis.readByte();
		dis.readByte();
		keyInfo.setAlgorithmId(dis.readInt());
		keyInfo.setIvLen(dis.readInt());
		keyInfo.setKeyId(readBytes(dis));
		keyInfo.setSeed(readBytes(dis));
		keyInfo.setContentKey(readBytes(dis));
		keyInfo.setChecksum(readBytes(dis));
		// An empty URL field gives a null license URL, not an empty string. The bytes are decoded
		// with the platform default charset.
		byte[] url = readBytes(dis);
		keyInfo.setLicenseURL(url == null ? null : new String(url));
		return keyInfo;
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		// Lengths are unsigned 16 bit, so a field holds at most 65535 bytes. A length of 0 reads
		// as null.
		int len = dis.readUnsignedShort();
		if (len == 0)
			return null;
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
