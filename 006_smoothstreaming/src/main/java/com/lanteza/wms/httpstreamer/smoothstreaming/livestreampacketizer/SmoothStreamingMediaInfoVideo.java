/*
 * Holds video track parameters and converts them to and from bytes with DataOutputStream and
 * DataInputStream. serialize writes version 2: bitrate, coded width and height, duration, FourCC,
 * a 16-bit length with codec private data, then display width and height. deserialize accepts
 * version 1 bytes too, where the display size is taken from the coded size. Field order in both
 * methods must stay in step.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
		
	
	/**
	 * Never returns null; a read error is logged and the fields read so far are kept, with
	 * defaults for the rest.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buf, int offset, int length)
	{
		SmoothStreamingMediaInfoVideo smoothVideo = new SmoothStreamingMediaInfoVideo();
		
		try
		{
			ByteArrayInputStream bas = new ByteArrayInputStream(buf, offset, length);
			DataInputStream dataInput = new DataInputStream(bas);


			// Decides below whether the trailing display size is present; version 1 data ends
			// after the codec private data.
			int version = dataInput.readByte();
			smoothVideo.videoBitrate = dataInput.readInt();
			smoothVideo.videoWidth = dataInput.readInt();
			// Display size starts as the coded size, e.g. 1280x720, and is replaced only when the
			// data carries its own values.
			smoothVideo.displayWidth = smoothVideo.videoWidth;
			smoothVideo.videoHeight = dataInput.readInt();
			smoothVideo.displayHeight = smoothVideo.videoHeight;
			smoothVideo.videoTrackDuration = dataInput.readLong();
			smoothVideo.videoFourCC = dataInput.readUTF();
			
			// A length of 0 or less leaves videoCodecPrivateData null.
			short count = dataInput.readShort();
			if (count > 0)
			{
				smoothVideo.videoCodecPrivateData = new byte[count];
				dataInput.read(smoothVideo.videoCodecPrivateData);
			}

			// display size is only present from version 2 on
			if (version > 1)
			{
				smoothVideo.displayWidth = dataInput.readInt();
				smoothVideo.displayHeight = dataInput.readInt();
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.insert("", 48 - -57) + e.toString());
			
		}
    	
    	return smoothVideo;
	}

	/**
	 * Returns null if writing fails.
	 */
	public byte[] serialize()
	{
		byte[] returnBuf = null;
		try
		{
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(bas);
			int version = 2;
			dataOutput.writeByte(version);
			dataOutput.writeInt(videoBitrate);
			dataOutput.writeInt(videoWidth);
			dataOutput.writeInt(videoHeight);
			dataOutput.writeLong(videoTrackDuration);
			dataOutput.writeUTF(videoFourCC);
			
			if (videoCodecPrivateData != null)
			{
				dataOutput.writeShort(videoCodecPrivateData.length);
				dataOutput.write(videoCodecPrivateData);
			}
			else
			{
				dataOutput.writeShort(0);
			}

			// Written after the codec private data, matching the version > 1 branch in
			// deserialize.
			dataOutput.writeInt(displayWidth);
			dataOutput.writeInt(displayHeight);

			returnBuf = bas.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.getChars(17 * 59, "") + e.toString());
		}
		
		return returnBuf;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
}
