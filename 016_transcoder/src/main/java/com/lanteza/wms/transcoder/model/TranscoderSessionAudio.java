package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Audio side of a transcoder session: the packets waiting for the decoder and the ring of decoded
 * frame buffers. Frame n lives in buffer n % decoderTotalFrames; a buffer is free again once every
 * encoder that was handed its frame has marked it done.
 */
public class TranscoderSessionAudio
{
	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * LinkedHashMap keeps encodes in the order they were added.
	 */
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderFilter = 0;
	private int decoderTotalFrames = 0;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;

	/**
	 * Guards the packet queue, encodes and frame counters; the methods below nest on it, so a
	 * caller may hold it across several calls.
	 */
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

	/**
	 * An encode already under this name is replaced.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
		synchronized(lock)
		{
			encodes.put(name, encode);
		}
		return encode;
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	/**
	 * Next frame number to decode into, or -1 when the ring has no buffers or none is free. With 4
	 * buffers, 10 sent and 6 current, all 4 are in use, so the result is -1; once current reaches
	 * 7, frame 10 goes to buffer 10 % 4 = 2.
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
			// Needs both a waiting packet and a free buffer.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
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
			// Never passes decoderSentFrames, so the count in flight stays at zero or more.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	/**
	 * count is how many encoders must mark this frame done; calling again for the same frame
	 * replaces the count.
	 */
	public void addEncoderFrameCounter(long frameNumber, int count)
	{
		synchronized(lock)
		{
			encoderFrameCounters.put(new Long(frameNumber), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			Integer count = encoderFrameCounters.get(new Long(frameNumber));
			// A frame with no counter, unknown or already freed, is ignored.
			if (count == null)
				return;
			if (count.intValue() > 1)
				encoderFrameCounters.put(new Long(frameNumber), new Integer(count.intValue() - 1));
			else
			{
				encoderFrameCounters.remove(new Long(frameNumber));
				// The last encoder to finish removes the counter and frees buffers.
				markEncoderAllFramesDone();
			}
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Frees frames in order only: current stops at the oldest frame still counted, so a
			// later frame that finished first stays held until the older one is done. Frames that
			// never got a counter are freed as they are passed.
			while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
				decoderCurrentFrame++;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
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

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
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
}
