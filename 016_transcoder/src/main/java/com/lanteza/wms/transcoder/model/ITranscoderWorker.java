package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker extends Runnable
{
	public boolean isRunning();
	public boolean isEncoderInUse();
	/**
	 * Stops new work and returns whether a run is still going, in TranscoderWorkerBase.
	 */
	public boolean deactivate();
}
