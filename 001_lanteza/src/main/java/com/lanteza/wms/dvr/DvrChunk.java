/*
 * Holds one DVR media chunk: its payload bytes, start times on several clocks, duration, bitrate,
 * optional audio and video codec info, and encryption info. serialize writes a version byte of 1
 * and five timing fields, then four length-prefixed blocks: audio info, video info, encryption
 * info and payload. A length of 0 stands for a missing block. deserialize reads the same layout in
 * the same order, so the two must change together. deepCopy, equals and hashCode also cover
 * bitrate, which the serialized form does not carry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> loggerClass = DvrChunk.class;
	
	
	private byte[] bytes = null;
	/**
	 * The start times stay at -1 and the duration and bitrate at 0 until they are set or
	 * deserialized.
	 */
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder; setEncrypts may replace it with any value, including null.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public DvrChunk()
	{
	}
	
	public long getDvrStart()
	{
		return dvrStart;
	}
	
	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}
	
	public long getUtcStart()
	{
		return utcStart;
	}
	
	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
	
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	
	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public void setEncrypts(DvrEncryptionInfoHolder infos)
	{
		this.encryptionHolder = infos;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	public void serialize(DataOutputStream srcdos, boolean includeEncryption)
	{
		// Writes to the caller's stream without flushing or closing it. Failures are logged and
		// not rethrown, so the stream can hold a partial record.
		DataOutputStream dos = srcdos;
		try
		{
			// The header is 1 + 8 + 4 + 8 + 8 + 8 = 37 bytes. With no media or encryption info and
			// a 100-byte payload, the total is 37 + 4 × 4 + 100 = 153 bytes.
			dos.writeByte(1);
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);

			// write audio mediainfo
			byte[] bytesMediaInfoAudio = null;
			if (mediaInfoAudio != null)
				bytesMediaInfoAudio = mediaInfoAudio.serialize();

			if (bytesMediaInfoAudio != null)
			{
				dos.writeInt(bytesMediaInfoAudio.length);
				dos.write(bytesMediaInfoAudio);
			}
			else
			{
				dos.writeInt(0);
			}

			// write video mediainfo
			byte[] bytesMediaInfoVideo = null;
			if (mediaInfoVideo != null)
				bytesMediaInfoVideo = mediaInfoVideo.serialize();

			if (bytesMediaInfoVideo != null)
			{
				dos.writeInt(bytesMediaInfoVideo.length);
				dos.write(bytesMediaInfoVideo);
			}
			else
			{
				dos.writeInt(0);
			}

			// encryption keys
			byte[] encBytes = null;
			// Encryption info is written only when includeEncryption is true and a holder exists;
			// an empty serialized holder is written as length 0, which deserialize treats as
			// absent.
			if (includeEncryption && encryptionHolder != null)
				encBytes = encryptionHolder.serialize();

			if (encBytes != null && encBytes.length > 0)
			{
				dos.writeInt(encBytes.length);
				dos.write(encBytes);
			}
			else
			{
				dos.writeInt(0);
			}

			// write the chunk data
			byte[] chunkData = null;
			if (bytes != null)
			{
				chunkData = bytes;
				dos.writeInt(chunkData.length);
				dos.write(chunkData);
			}
			else
			{
				dos.writeInt(0);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 1 - 43) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean includeEncryption)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// DataOutputStream writes straight through to the byte-array stream, so toByteArray
		// already holds every byte written.
		DataOutputStream dos = new DataOutputStream(bos);
		serialize(dos, includeEncryption);
		return bos.toByteArray();
	}

	public void deserialize(byte[] dataSrc)
	{
		deserialize(ByteBuffer.wrap(dataSrc));
	}

	public void deserialize(ByteBuffer dataSrc)
	{
		try
		{
			// Reads from the buffer's current position and advances it, so consecutive chunks can
			// be read from one buffer. The version byte is read but not checked.
			ByteBuffer dataBuffer = dataSrc;
			@SuppressWarnings("unused")
			byte version = dataBuffer.get();
			dvrStart = dataBuffer.getLong();
			duration = dataBuffer.getInt();
			utcStart = dataBuffer.getLong();
			packetStart = dataBuffer.getLong();
			packetStart90 = dataBuffer.getLong();

			int extraLen = dataBuffer.getInt();
			// Blocks with length 0 leave the matching field as it was, so a reused object keeps
			// earlier media info, encryption holder or payload.
			if (extraLen > 0)
			{
				byte[] extraData = new byte[extraLen];
				dataBuffer.get(extraData, 0, extraLen);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(extraData, 0, extraData.length);
			}

			extraLen = dataBuffer.getInt();
			if (extraLen > 0)
			{
				byte[] extraData = new byte[extraLen];
				dataBuffer.get(extraData, 0, extraLen);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(extraData, 0, extraData.length);
			}

			int encInfoLen = dataBuffer.getInt();
			if (encInfoLen > 0)
			{
				byte[] encInfoData = new byte[encInfoLen];
				dataBuffer.get(encInfoData, 0, encInfoData.length);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(encInfoData);
			}

			int bytesLen = dataBuffer.getInt();
			if (bytesLen > 0)
			{
				byte[] bytes = new byte[bytesLen];
				dataBuffer.get(bytes, 0, bytes.length);
				this.bytes = bytes;
			}

		}
		catch (Exception e)
		{
			// Truncated input ends here with the fields read so far already set; the log records
			// the buffer's capacity and position.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 89 - 25) + dataSrc.capacity() + "" + dataSrc.position() + Base64.insert("", 28 + 51) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void deepCopy(DvrChunk toCopy)
	{
		// Fields that are null in the source are not copied, so this object keeps its own values
		// for them.
		if (toCopy == null)
			return;
		
		dvrStart = toCopy.dvrStart;
		utcStart = toCopy.utcStart;
		packetStart = toCopy.packetStart;
		packetStart90 = toCopy.packetStart90;
		duration = toCopy.duration;
		bitrate = toCopy.bitrate;
		
		if (toCopy.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(toCopy.mediaInfoVideo);
		}
		
		if (toCopy.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(toCopy.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder tocopyholder = toCopy.getEncryptionHolder();
		if (tocopyholder != null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> cryptInfos = tocopyholder.getEncrypts();
			if (CollectionUtils.isEmpty(cryptInfos) == false)
			{
				for (IDvrEncryptionInfo cryptInfo : cryptInfos)
				{
					try
					{
						// Each encryption entry is cloned into a fresh holder; an entry whose
						// clone fails is skipped after its stack trace is printed.
						IDvrEncryptionInfo clonedEncInfo = (IDvrEncryptionInfo)cryptInfo.clone();
						this.encryptionHolder.addEncryption(clonedEncInfo);
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		if (toCopy.bytes != null)
		{
			// The payload is copied into a new array, so later changes to either chunk's bytes do
			// not affect the other.
			this.bytes = new byte[toCopy.bytes.length];
			System.arraycopy(toCopy.bytes, 0, this.bytes, 0, bytes.length);
		}
		
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof DvrChunk))
			return false;
		
		DvrChunk otherChunk = (DvrChunk)other;
		// Every field takes part, and the payload is compared by content through Arrays.equals.
		if (this.dvrStart != otherChunk.dvrStart)
			return false;
		if (this.duration != otherChunk.duration)
			return false;
		if (this.packetStart != otherChunk.packetStart)
			return false;
		if (this.packetStart90 != otherChunk.packetStart90)
			return false;
		if (this.utcStart != otherChunk.utcStart)
			return false;
		if (this.bitrate != otherChunk.bitrate)
			return false;

		if (this.mediaInfoAudio == null ? otherChunk.mediaInfoAudio != null : !this.mediaInfoAudio.equals(otherChunk.mediaInfoAudio))
			return false;
		if (this.mediaInfoVideo == null ? otherChunk.mediaInfoVideo != null : !this.mediaInfoVideo.equals(otherChunk.mediaInfoVideo))
			return false;

		if (this.encryptionHolder == null ? otherChunk.encryptionHolder != null : !this.encryptionHolder.equals(otherChunk.encryptionHolder))
			return false;
		
		if (!Arrays.equals(this.bytes, otherChunk.bytes))
			return false;
		
		return true;
	}

	@Override
	public int hashCode()
	{
		int hc = 17;
		// The casts keep only the low 32 bits of each long, which still gives equal hashes for
		// chunks that equals accepts.
		hc = 31 * hc + (int)dvrStart;
		hc = 31 * hc + duration;
		hc = 31 * hc + (int)packetStart;
		hc = 31 * hc + (int)packetStart90;
		hc = 31 * hc + (int)utcStart;
		hc = 31 * hc + bitrate;
		hc = 31 * hc + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		hc = 31 * hc + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		hc = 31 * hc + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		hc = 31 * hc + Arrays.hashCode(bytes);
		return hc;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(114 - 72, ""), dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, bytes == null ? 0 : bytes.length, mediaInfoAudio, mediaInfoVideo, encryptionHolder.size());
	}
}
