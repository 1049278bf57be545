/*
 * Records a codec point in the DVR manifest, carrying optional audio and video codec info at one
 * time. It always uses type 999 and zero duration, and its binary record, read back by
 * DvrManifestEntryFactory, omits the stop time because it equals the start.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry 
{
	private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long start, long packetTime, long utcTime, MediaCodecInfoAudio aCodec, MediaCodecInfoVideo vCodec)
	{
		// We force the stop time to be the start time.
		super(999, index, start, start, packetTime, utcTime);		

		this.videoCodec = vCodec;
		this.audioCodec = aCodec;
	}


	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			// No dvrStop is written; the reader restores it through this constructor, which copies
			// start.
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			// Video is written before audio, the order the factory reads them in; a null codec
			// writes only a zero length.
			if (videoCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				// getSerializeSize both sizes the buffer the codec fills and becomes the length
				// prefix.
				int ssize = videoCodec.getSerializeSize();
				byte[] serializedCodec = new byte[ssize];
				videoCodec.serialize(serializedCodec, 0);
				dos.writeInt(ssize);
				dos.write(serializedCodec);
			}
			
			if (audioCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				int ssize = audioCodec.getSerializeSize();
				byte[] serializedCodec = new byte[ssize];
				audioCodec.serialize(serializedCodec, 0);
				dos.writeInt(ssize);
				dos.write(serializedCodec);
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 1173 / 228) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// Audio comes before video here; a null codec gives an empty string from encodeBytes
		// instead of Base64.
		String partCodecs = String.format(FileChunk.getChars(96 - 11, ""), Base64.insert("", 19 * 13), encodeBytes((audioCodec == null) ? null : audioCodec.serialize()), FileChunk.getChars(11 * 57, ""), encodeBytes((videoCodec == null) ? null : videoCodec.serialize()));

		return getCommonInitialTextRepString() + partCodecs + FileChunk.getChars(122 - 37, "");
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.insert("", -46 - 26), Base64.insert("", 37 + 115), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}
	
}
