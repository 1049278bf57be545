package com.lanteza.wms.stream.live;

// State of a pending switch of a live player to another stream
public class LivePlayerSwitch
{
	/**
	 * These fields start at -1, false or 0 until the switch finds its timecodes and key frame.
	 */
	public long lastSeq = -1;
	public int switchMode = -1;
	public boolean switchTimecodeFound = false;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public long switchVideoKeyFrameSeq = -1;

	private String name = null;
	private int playerTransition = 0;

	/**
	 * Only the name and the transition are kept.
	 */
	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
