package com.lanteza.wms.stream;

// Fast forward / rewind play: speed multiplier, output frame rate and direction (negative is backwards)
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int fps = 15;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	/**
	 * Start timecode and its offset are not set here; both stay zero until their setters run.
	 */
	public FastPlaySettings(double multiplier, int fps, int direction)
	{
		this.multiplier = multiplier;
		this.fps = fps;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getFps()
	{
		return fps;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
