package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Video side of a transcoder session: the packets waiting for the decoder, the ring of decoded frame
 * buffers (frame n in buffer n % decoderTotalFrames, freed when the scaler has taken it), the size of
 * the encoder buffer ring and the frame sizes the encoders need.
 */
public class TranscoderSessionVideo
{
	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizes = new LinkedHashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();
	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderFilter = 0;
	private int decoderTotalFrames = 0;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	/**
	 * Size of the encoder buffer ring; the scaler writes encoder frame n to buffer n %
	 * encoderTotalFrames.
	 */
	private int encoderTotalFrames = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.peek();
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.poll();
		}
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
		synchronized(lock)
		{
			encodes.put(name, encode);
		}
		return encode;
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate without holding lock.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// A size the map already holds gets a new holder in place of the old one.
			encoderFrameSizes.put(frameSize, new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			return encoderFrameSizes.get(frameSize);
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes.values());
		}
	}

	/**
	 * Same rule as the audio ring: -1 with no buffers or with all decoderTotalFrames buffers
	 * between current and sent.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderTotalFrames <= 0 || decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// A packet already taken off the queue but still being decoded counts as work, so
			// decoding goes on with the queue empty.
			return (packets.size() > 0 || packetInProcess) && getDecoderNextFrame() >= 0;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Never passes decoderSentFrames.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	/**
	 * Frees the whole decoder ring at once, not frame by frame.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		this.encoderTotalFrames = encoderTotalFrames;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}
}
