package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Moves each decoded frame from the decoder's buffer ring into the next free buffer of the encoder ring
 * (frame n in buffer n % encoderTotalFrames), frees the decoder buffer and hands the frame to every video
 * encoder that transcodes. An encoder buffer is free again once the scaler and each of those encoders marked it done.
 */
public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderStreamSourceVideo streamSource = null;
	private List<TranscoderDecodedFrame> decodedFrames = new LinkedList<TranscoderDecodedFrame>();
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		// Shares the session video lock, so scaler state and the decoder ring change under one
		// monitor.
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			decodedFrames.add(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			// Removing and putting back count - 1 leaves no entry once the last hold is released,
			// which frees the buffer.
			Integer count = encoderFrameCounters.remove(new Long(encoderFrame));
			if (count != null && count.intValue() > 1)
				encoderFrameCounters.put(new Long(encoderFrame), new Integer(count.intValue() - 1));
			// Frees encoder buffers in order. With 5 sent, current 2 and only frame 3 still
			// counted, marking 2 done moves current to 3 and stops there.
			while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(new Long(encoderCurrentFrame)))
				encoderCurrentFrame++;
			// Freed buffers may let waiting decoded frames move on.
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// Needs a decoded frame and a free encoder buffer. With 3 encoder buffers, 7 sent and
			// current 4, the ring is full; with 0 buffers the scaler never runs.
			return active && decodedFrames.size() > 0 && encoderSentFrames - encoderCurrentFrame < sessionVideo.getEncoderTotalFrames();
		}
	}

	public void run()
	{
		int runCount = 0;
		while (true)
		{
			TranscoderDecodedFrame decodedFrame = null;
			synchronized(lock)
			{
				if (runCount > maxCycleCount || !isWorkWaiting())
				{
					isRunning = false;
					runIfNeeded();
					return;
				}
				decodedFrame = decodedFrames.remove(0);
				// The frame is numbered and held with a count of 1 before the transfer, so its
				// encoder buffer cannot be freed while the native copy runs.
				decodedFrame.encoderNextFrame = encoderSentFrames++;
				encoderFrameCounters.put(new Long(decodedFrame.encoderNextFrame), new Integer(1));
				runCount++;
			}

			try
			{
				// Copies from decoder slot decoderNextFrame % decoder ring size to encoder slot
				// encoderNextFrame % encoder ring size; decoder frame 9 and encoder frame 7 with
				// rings of 4 and 3 go from slot 1 to slot 1.
				long ret = nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), decodedFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames());
				doNativeLogging();
				// A nonzero result is only logged; the frame still goes to the encoders.
				if (ret != 0)
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).warn("TranscoderWorkerVideoScaler.run: transfer frame failed: " + ret);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error("TranscoderWorkerVideoScaler.run: " + e.toString());
			}

			// The decoder buffer is freed once the transfer is done, even when it failed.
			TranscoderWorkerVideoDecoder decoderWorker = transcodingSession.getVideoDecoderWorker();
			if (decoderWorker != null)
				decoderWorker.incDecoderCurrentFrame();

			synchronized(lock)
			{
				// Starts at 1 for the scaler's own hold, released by markEncoderFrameDone below;
				// two transcoding encoders make 3, and the buffer is freed once both of them are
				// done.
				int encoderCount = 1;
				for (TranscoderWorkerVideoEncoder encoderWorker : transcodingSession.getVideoEncoderWorkers())
				{
					// Pass-through encoders get no decoded frames and add no count.
					if (encoderWorker.isPassThrough())
						continue;
					encoderWorker.addEncoderFrame(decodedFrame);
					encoderCount++;
				}
				// lock is held from handing out the frame until the count is set, so no encoder's
				// markEncoderFrameDone can free the buffer in between.
				encoderFrameCounters.put(new Long(decodedFrame.encoderNextFrame), new Integer(encoderCount));
				markEncoderFrameDone(decodedFrame.encoderNextFrame);
			}
		}
	}
}
