package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

// One command of the Cupertino live repeater stream (origin to edge)
public class CupertinoRepeaterHolder
{
	/**
	 * deserialize reads the type as a signed byte, so every type code must stay within 1..127.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_START_AUDIO = 11;
	public static final int REPEATER_END_AUDIO = 12;
	public static final int REPEATER_TS_AUDIO = 13;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Used only by deserialize, which sets the fields itself.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	/**
	 * START command. It carries the stream mode, codecs and encryption data for the chunk that
	 * begins at timecode.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * TS command. The timecode comes from the holder, so holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * RESET command. It carries only the sequence; chunkId and timecode stay 0.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	// layout: short bodyLen, body (version, type, timecode, sequence, chunkId, type specific fields), then the TS data
	public static CupertinoRepeaterHolder deserialize(byte[] data, int offset, int length)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		try
		{
			// Under 4 bytes there is no room for the length field plus the version and type bytes.
			// This case returns null without logging.
			if (length < 4)
				return null;
			int bodyLen = BufferUtils.byteArrayToInt(data, offset, 2);
			// The body must fit in the bytes that follow the 2 byte length field.
			if (bodyLen > (length-2))
				throw new EOFException();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset+2, bodyLen));
			// Bytes after the body are the TS payload, and dataOffset is relative to offset. For
			// example, bodyLen 30 puts the payload at offset+32.
			int dataOffset = 2+bodyLen;

			// The version byte is skipped.
			dis.readByte();
			repeaterHolder.repeaterType = dis.readByte();
			repeaterHolder.timecode = dis.readLong();
			repeaterHolder.sequence = dis.readLong();
			repeaterHolder.chunkId = dis.readInt();

			// Unknown types keep only the common fields and are still returned.
			switch(repeaterHolder.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_START_AUDIO:
					repeaterHolder.streamMode = dis.readInt();
					repeaterHolder.videoCodec = dis.readInt();
					repeaterHolder.audioCodec = dis.readInt();
					repeaterHolder.encUrl = dis.readUTF();
					// readShort is signed. A length over 32767 reads as negative and leaves
					// encRepeaterBytes null, the same as 0.
					int encLen = dis.readShort();
					if (encLen > 0)
					{
						repeaterHolder.encRepeaterBytes = new byte[encLen];
						dis.readFully(repeaterHolder.encRepeaterBytes);
					}
					break;
				case REPEATER_TS:
				case REPEATER_TS_AUDIO:
					int htype = dis.readByte();
					int hcodec = dis.readByte();
					boolean key = dis.readByte() != 0;
					int hdataLen = dis.readInt();
					// The holder refers to data without copying it, so the buffer must stay
					// unchanged while the holder is in use. timecode*90 moves the value to the 90
					// kHz clock, e.g. 1000 becomes 90000.
					repeaterHolder.holder = new CupertinoTSHolder(htype, hcodec, data, offset+dataOffset, length-dataOffset, repeaterHolder.timecode, repeaterHolder.timecode*90);
					repeaterHolder.holder.setKey(key);
					repeaterHolder.holder.setDataLen(hdataLen);
					break;
				case REPEATER_MSG:
					repeaterHolder.repeaterMessage = dis.readUTF();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
					byte[] ciVideo = readCodecInfo(dis);
					// Empty codec info leaves a default-constructed object rather than null.
					if (ciVideo.length > 0)
						repeaterHolder.codecInfoVideo.deserialize(ciVideo, 0, ciVideo.length);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
					byte[] ciAudio = readCodecInfo(dis);
					if (ciAudio.length > 0)
						repeaterHolder.codecInfoAudio.deserialize(ciAudio, 0, ciAudio.length);
					break;
			}
		}
		catch(Exception e)
		{
			// Any read past the body ends here, and the method returns null.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(e.toString());
			repeaterHolder = null;
		}
		return repeaterHolder;
	}

	private static byte[] readCodecInfo(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		// A length larger than the bytes left in the body throws before any allocation. A negative
		// length fails at allocation. Both cases make deserialize return null.
		if (len > dis.available())
			throw new EOFException();
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
