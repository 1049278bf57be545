package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// State of one RTMP chunk stream: the last message header and the chunks of the message being assembled.
public class AMFObj
{
	public static final boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	/**
	 * The object encoding defaults to 0, AMF0.
	 */
	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// a 24 bit absolute timestamp: keeps the upper bits, moving them on when the low part wraps
	public void setAbsTimecodeShort(long timecode)
	{
		// A step back of more than half the 24-bit range counts as a wrap. Example: abs 0xFFFFF0
		// and new 0x000010 give 0x1000010; a smaller step back is kept as a step back.
		long high = absTimecode & ~0xFFFFFFL;
		long low = absTimecode & 0xFFFFFFL;
		if (timecode < low && (low - timecode) > 0x800000L)
			high += 0x1000000L;
		absTimecode = high + (timecode & 0xFFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	// the chunk's bytes are copied: the read buffer they come from is handed back after each read
	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		// Copies the list only; the chunk objects are shared.
		return new ArrayList<AMFObjChunk>(chunks);
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Full once the level reaches the message size. addChunk does not advance the level:
		// callers do that with incByteContainerLevel.
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		// Clears chunks and level together so the next message starts empty.
		chunks.clear();
		byteContainerLevel = 0;
	}
}
