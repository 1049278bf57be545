/*
 * Carries the messages that pass stream state between repeater endpoints: start, end, TS data,
 * reset, video/audio codec info, metadata and text messages. Each type has its own constructor or
 * factory. `serialize` writes a length-prefixed header; `deserialize` reads the same layout back.
 * The common part is a 2-byte body length, a version byte, a type byte, a long timecode, a long
 * sequence and an int chunk id, followed by fields for the specific type. For TS and metadata, the
 * media payload is not copied into the header. The serialized result points at the holder's block
 * instead, and on read the payload is taken as the bytes that follow the header.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	public static final int REPEATER_START = 1; // start writing stream at sequence number
	public static final int REPEATER_END = 2; // stop writing stream at sequence number
	public static final int REPEATER_TS = 3; // write TS block for sequence number
	/**
	 * Built by the one-argument constructor; it carries only the sequence number.
	 */
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	/**
	 * Uses the same wire layout as `REPEATER_TS`.
	 */
	public static final int REPEATER_METADATA = 7;
	/**
	 * Built by `createRepeaterMessage`; carries a UTF string.
	 */
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Set only for TS and metadata messages.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	/**
	 * Null means no bytes; it is serialized as length 0.
	 */
	private byte [] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	/**
	 * Returns a label for each known type; any other value keeps the default label set before the
	 * switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String tstr = FileChunk.getChars(620/144, "");
		switch(type)
		{
			case REPEATER_START:
				tstr = Base64.insert("", 27+110);
				break;
			case REPEATER_END:
				tstr = Base64.insert("", -59+85);
				break;
			case REPEATER_TS:
				tstr = FileChunk.getChars(-30-41, "");
				break;
			case REPEATER_RESET:
				tstr = Base64.insert("", 1402/205);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				tstr = FileChunk.getChars(48+114, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				tstr = FileChunk.getChars(-50 - -53, "");
				break;
			case REPEATER_METADATA:
				tstr = Base64.insert("", 57*45);
				break;
			case REPEATER_MSG:
				tstr = FileChunk.getChars(-19-44, "");
				break;
		}
		
		return tstr;
	}

	public SanJoseRepeaterHolder()
	{}
	
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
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

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Takes the timecode from `holder`, which must be non-null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Returns null if any read throws, including an `EOFException` from a body too short for its
	 * fields. Returns an empty holder with type 0 when `length` is under 4, or when the declared
	 * body length exceeds the remaining bytes; that case is logged.
	 */
	public static SanJoseRepeaterHolder deserialize(byte [] data, int offset, int length)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		
		int version = -1;
		
		try
		{
			if(length >= 4)
			{
				int	bodyLen;
				int doffset = 0;
				// The prefix counts the bytes after itself, matching the `dlen - 2` that
				// `serialize` writes. For example, `length` 40 allows `bodyLen` up to 38.
				bodyLen = BufferUtils.byteArrayToInt(data, offset+doffset, 2);
				doffset+=2;
				
				if(bodyLen > (length-doffset))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(606/138, "")+bodyLen+""+length);
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(data, offset+doffset, bodyLen);
					DataInputStream dos = new DataInputStream(bais);

					// Position of the first byte after the header, relative to `offset`, where a
					// TS payload starts.
					int doffset2 = doffset+bodyLen;
					
					version = dos.readByte();

					repeaterHolder.repeaterType = dos.readByte();
					repeaterHolder.timecode = dos.readLong();
					repeaterHolder.sequence = dos.readLong();
					repeaterHolder.chunkId = dos.readInt();
					
					switch(repeaterHolder.repeaterType)
					{
						case SanJoseRepeaterHolder.REPEATER_START:
							repeaterHolder.streamMode = dos.readInt();
							repeaterHolder.videoCodec = dos.readInt();
							repeaterHolder.audioCodec = dos.readInt();
							repeaterHolder.encUrl = dos.readUTF();
							// A length of zero or less leaves `encRepeaterBytes` null.
							short encRepeaterLen = dos.readShort();
							if(encRepeaterLen > 0)
							{
								repeaterHolder.encRepeaterBytes = new byte[encRepeaterLen];
								dos.read(repeaterHolder.encRepeaterBytes);
							}
							break;
						// After four header fields, the payload is everything after the header to
						// the end of the input. For example, `offset` 0, `length` 100 and
						// `bodyLen` 30 put the payload at byte 32, 68 bytes long.
						case SanJoseRepeaterHolder.REPEATER_TS:
						case SanJoseRepeaterHolder.REPEATER_METADATA:
							int htype = dos.readByte();
							int hduration = dos.readInt();
							int hcodec = dos.readByte();
							boolean key = dos.readByte() != 0;
							repeaterHolder.holder = new SanJoseTSHolder(htype, hcodec, data, offset+doffset2, length-doffset2,repeaterHolder.timecode);
							repeaterHolder.holder.setKey(key);
							repeaterHolder.holder.setDuration(hduration);
							break;
						case SanJoseRepeaterHolder.REPEATER_MSG:
							repeaterHolder.repeaterMessage = dos.readUTF();
							break;
						// A length larger than what remains in the body throws an `EOFException`,
						// which makes the method return null; a length of 0 leaves a
						// default-constructed codec info.
						case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
							int codecInfoLen = dos.readInt();
							if(codecInfoLen > dos.available())
								throw new EOFException();
							if(codecInfoLen > 0)
							{
								byte [] ciBytes = new byte[codecInfoLen];
								dos.read(ciBytes);
								repeaterHolder.codecInfoVideo.deserialize(ciBytes,0, codecInfoLen);
							}
							break;
						case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoLen = dos.readInt();
							if(codecInfoLen > dos.available())
								throw new EOFException();
							if(codecInfoLen > 0)
							{
								byte [] ciBytes = new byte[codecInfoLen];
								dos.read(ciBytes);
								repeaterHolder.codecInfoAudio.deserialize(ciBytes,0, codecInfoLen);
							}
							break;
					}
				}
			}
		}
		catch(Exception e)
	   	{
	   		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 114+34)+e.toString());
	   		repeaterHolder = null;
	   	}
		
		return repeaterHolder;
	}

	/**
	 * Sets only type and text; sequence, chunk id and timecode stay 0 in the serialized header.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}

	/**
	 * Fills the header fields of the result; for TS and metadata it also fills
	 * `data`/`doffset`/`dlen`, and callers must send the header and then that payload.
	 * `serializedHolder.type` becomes 9 for every type except `REPEATER_MSG` and `REPEATER_RESET`,
	 * which keep `repeaterType`.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized serializedHolder = new SanJoseRepeaterHolderSerialized();
		serializedHolder.timecode = timecode;
		serializedHolder.type = repeaterType;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Placeholder for the body length, filled in once the body size is known.
			dos.writeShort(0);	
			dos.writeByte(1);	
			dos.writeByte(repeaterType);

			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);

			switch(repeaterType)
			{
				case SanJoseRepeaterHolder.REPEATER_START:
					serializedHolder.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl);
					// A null array is written as length 0, which `deserialize` reads back as null.
					if(encRepeaterBytes != null)
					{
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
					break;
				case SanJoseRepeaterHolder.REPEATER_END:
					serializedHolder.type = 9;
					break;
				// Needs a non-null `holder`; only its type, duration, codec and key flag go into
				// the header.
				case SanJoseRepeaterHolder.REPEATER_TS:
				case SanJoseRepeaterHolder.REPEATER_METADATA:
					serializedHolder.type = 9;
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey() ? 1 : 0);

					serializedHolder.data = holder.getBlock();
					serializedHolder.doffset = holder.getOffset();
					serializedHolder.dlen = holder.getLen();
					break;
				case SanJoseRepeaterHolder.REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
				case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
					serializedHolder.type = 9;
					int ciLen = 0;
					// A null codec info is written as length 0, so the reader gets an empty
					// `MediaCodecInfoVideo` rather than null.
					if(codecInfoVideo != null)
					{
						ciLen = codecInfoVideo.getSerializeSize();
						dos.writeInt(ciLen);
						byte [] ciBytes = new byte[ciLen];
						codecInfoVideo.serialize(ciBytes, 0);
						dos.write(ciBytes);
					}
					else
					{
						dos.writeInt(0);						
					}
					break;
				case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
					serializedHolder.type = 9;
					ciLen = 0;
					if(codecInfoAudio != null)
					{
						ciLen = codecInfoAudio.getSerializeSize();
						dos.writeInt(ciLen);
						byte [] ciBytes = new byte[ciLen];
						codecInfoAudio.serialize(ciBytes, 0);
						dos.write(ciBytes);
					}
					else
					{
						dos.writeInt(0);						
					}
					break;
			}
			
			byte [] headerBytes = baos.toByteArray();
			int dlen = headerBytes.length;
			// Fills in the prefix with the body length without its own two bytes. An END message
			// is 2+1+1+8+8+4 = 24 bytes, so the prefix is 22.
			BufferUtils.intToByteArray(dlen-2, headerBytes, 0, 2);
			
			serializedHolder.header = headerBytes;
			serializedHolder.hoffset = 0;
			serializedHolder.hlen = dlen;
		}
		catch(Exception e)
		{
			// If writing fails, the returned object has only timecode and type set, with no header
			// bytes.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(418/104, "")+e.toString());
		}		
		
		return serializedHolder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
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

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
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
