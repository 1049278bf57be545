package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One mapping from DVR time to packet and UTC time, with an optional name.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this(dvrTime, packetTimecode, utcTimecode, null);
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
		this.name = name;
	}

	private final byte[] nameBytes()
	{
		return name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
	}

	public int getSerializeSize()
	{
		// One leading byte, three longs, a 4-byte length and then the name's UTF-8 bytes. That is
		// 29 bytes plus the name, so "ab" takes 31.
		return 1 + 8 * 3 + 4 + nameBytes().length;
	}

	public void serialize(byte[] data, int offset)
	{
		byte[] nb = nameBytes();
		// data must hold getSerializeSize bytes from offset, or wrap throws before anything is
		// written.
		ByteBuffer bb = ByteBuffer.wrap(data, offset, getSerializeSize());
		bb.put((byte)1);
		bb.putLong(dvrTime);
		bb.putLong(packetTimecode);
		bb.putLong(utcTimecode);
		// A null name is written with length -1, which keeps it apart from an empty name on the
		// way back.
		bb.putInt(name == null ? -1 : nb.length);
		bb.put(nb);
	}

	public void deserialize(byte[] data, int offset, int len)
	{
		ByteBuffer bb = ByteBuffer.wrap(data, offset, len);
		// The leading byte is skipped and never checked.
		bb.get();
		dvrTime = bb.getLong();
		packetTimecode = bb.getLong();
		utcTimecode = bb.getLong();
		int nlen = bb.getInt();
		name = null;
		// A negative length restores a null name. Zero gives an empty string.
		if (nlen >= 0)
		{
			byte[] nb = new byte[nlen];
			bb.get(nb);
			name = new String(nb, StandardCharsets.UTF_8);
		}
	}

	public String toString()
	{
		return dvrTime + "/" + packetTimecode + "/" + utcTimecode + (name == null ? "" : "/" + name);
	}
}
