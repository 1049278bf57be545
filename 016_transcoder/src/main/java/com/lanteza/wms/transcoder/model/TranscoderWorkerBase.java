package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Common state of the transcoder's decode, scale and encode workers: each worker runs on the VHost's
 * handler thread pool while it has work waiting, at most maxCycleCount items a run.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	/**
	 * Subclasses may replace this with a shared lock; the video scaler uses the session video
	 * lock.
	 */
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	/**
	 * The run loops shown stop only once runCount exceeds this, so with 10 a run handles up to 11
	 * items.
	 */
	protected int maxCycleCount = 10;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	/**
	 * Subclasses call this while holding lock; the monitor is reentrant.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (isRunning || !isWorkWaiting())
				return;
			// Set before submitting, so at most one run of this worker is queued or running.
			isRunning = true;
		}
		try
		{
			liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
		}
		catch (Exception e)
		{
			synchronized(lock)
			{
				// Cleared when submitting fails, so a later call can try again.
				isRunning = false;
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).error("TranscoderWorkerBase.runIfNeeded: " + e.toString());
		}
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	protected long incFrameCount()
	{
		synchronized(lock)
		{
			// Returns the count before the increment, so the first frame gets 0.
			return frameCount++;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	/**
	 * A run already going may still finish after this; the result says whether one is.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			return isRunning;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// In use only while active and once at least one frame was counted.
			return active && frameCount > 0;
		}
	}
}
