package com.lanteza.util;

// Extends a counter of the given bit width (an RTP timestamp, ...) that wraps around into a continuous long.
public class RolloverLong
{
	private final long range;
	private final long mask;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = this.range - 1;
	}

	public void set(long rawValue)
	{
		rawValue &= this.mask;
		if (!this.isSet)
		{
			// The first value is taken as it is, with no wrap applied.
			this.value = rawValue;
			this.isSet = true;
			return;
		}
		long newValue = (this.value & ~this.mask) + rawValue;
		long half = this.range >> 1;
		// Keeps whichever candidate is nearest the last value. With 16 bits, a value of 65530
		// followed by a raw 5 becomes 65541, and a raw 65530 after 5 goes below zero.
		if (newValue - this.value > half)
			newValue -= this.range;
		else if (this.value - newValue > half)
			newValue += this.range;
		this.value = newValue;
	}

	public void setAbs(long absValue)
	{
		// Sets the full value directly, with no masking and no wrap correction.
		this.value = absValue;
		this.isSet = true;
	}

	public long get()
	{
		return this.value;
	}
}
