/*
 * Holds a table of fixed-size entries, each made of fields of dataSize bytes, and reads them as
 * ints or longs by entry index and field number. The bytes are either held whole in data or, once
 * a random access reader is set, paged from that reader one buffer-sized chunk at a time by
 * locateInChunk. generateIntIndex or generateLongIndex records the last value of each chunk in a
 * sorted map, so binary searches can jump to one chunk before searching inside it. For paged use,
 * allocateBuffer must run after entrySize and totalSize are set, because entriesPerBuffer starts
 * at 0 and is a divisor. Reads, searches and index building synchronize on lock.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;

import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{
	public static final int DEFAULT_BUFFER_SIZE = 16384;

	/**
	 * Either the whole table or the currently loaded chunk; a field sits at entry*entrySize +
	 * field*dataSize within it.
	 */
	protected byte[] data = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	/**
	 * Total table size in bytes; -1 until setData or setTotalSize sets it.
	 */
	protected int totalSize = -1;
	/**
	 * Byte position in the reader where the table starts; it is added to every seek.
	 */
	protected long randomAccessReaderStartPos = -1L;
	protected IRandomAccessReader randomAccessReader = null;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Entries that fit in data; only allocateBuffer sets it.
	 */
	protected int entriesPerBuffer = 0;
	/**
	 * Chunk currently held in data; -1 means none, so the first paged read always loads.
	 */
	protected int currChunk = -1;
	/**
	 * Maps each chunk's last field value to the overall index of that chunk's first entry; null
	 * means searches run over data directly.
	 */
	protected SortedMap searchIndex = null;
	protected Object lock = new Object();
	protected String name = FileChunk.getChars(37 * 51, "*.*,,3+");

	public byte[] getData()
	{
		return this.data;
	}

	/**
	 * Also sets totalSize to the array length, so length() then counts entries in this array.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
	}

	public int getEntrySize()
	{
		return this.entrySize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public int getDataSize()
	{
		return this.dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public long getLong(int index)
	{
		return getLong(index, 0);
	}

	/**
	 * With a reader, locateInChunk first loads the chunk holding index and gives the position
	 * inside it, e.g. at 100 entries per buffer index 250 loads chunk 2 and reads its entry 50;
	 * returns 0 when data is null.
	 */
	public long getLong(int index, int field)
	{
		long val = 0L;
		if (this.data != null)
		{
			if (this.randomAccessReader != null)
			{
				synchronized (this.lock)
				{
					int idx = locateInChunk(index);
					val = BufferUtils.byteArrayToLong(this.data, idx * this.entrySize + field * this.dataSize, this.dataSize);
				}
			}
			else
			{
				val = BufferUtils.byteArrayToLong(this.data, index * this.entrySize + field * this.dataSize, this.dataSize);
			}
		}
		return val;
	}

	public int getInt(int index)
	{
		return getInt(index, 0);
	}

	public int getInt(int index, int field)
	{
		int val = 0;
		if (this.data != null)
		{
			if (this.randomAccessReader != null)
			{
				synchronized (this.lock)
				{
					int idx = locateInChunk(index);
					val = BufferUtils.byteArrayToInt(this.data, idx * this.entrySize + field * this.dataSize, this.dataSize);
				}
			}
			else
			{
				val = BufferUtils.byteArrayToInt(this.data, index * this.entrySize + field * this.dataSize, this.dataSize);
			}
		}
		return val;
	}

	public long getRandomAccessReaderStartPos()
	{
		return this.randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos)
	{
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}

	public int length()
	{
		return this.totalSize / this.entrySize;
	}

	public int binarySearchInt(int searchValue)
	{
		return binarySearchInt(searchValue, 0);
	}

	/**
	 * Needs entries sorted ascending by the field. With an index, tailMap picks the first chunk
	 * whose last value is at least searchValue, e.g. ends {40→0, 90→100} and value 55 give
	 * startIdx 100; a value above every chunk end returns -(len+1). A hit returns startIdx+mid,
	 * and a miss returns -(insertion point+1), the same encoding as Arrays.binarySearch.
	 */
	public int binarySearchInt(int searchValue, int field)
	{
		int low = 0;
		int len = length();
		int high = len - 1;
		int startIdx = 0;
		synchronized (this.lock)
		{
			if (this.searchIndex != null)
			{
				SortedMap tailMap = this.searchIndex.tailMap(new Integer(searchValue));
				if (tailMap.isEmpty())
				{
					return -(len + 1);
				}

				Integer startPosI = (Integer) tailMap.get((Integer) tailMap.firstKey());
				startIdx = startPosI.intValue();

				locateInChunk(startIdx);

				// The search is limited to the loaded chunk, and a last chunk may be short, e.g.
				// len 250, 100 per buffer and startIdx 200 give high 49.
				high = this.entriesPerBuffer - 1;
				if (startIdx + high >= len)
				{
					high = len - startIdx - 1;
				}
			}

			while (low <= high)
			{
				int mid = (low + high) / 2;
				// mid is relative to the chunk, which works because locateInChunk left the chosen
				// chunk in data.
				int midVal = BufferUtils.byteArrayToInt(this.data, mid * this.entrySize + field * this.dataSize, this.dataSize);
				if (searchValue < midVal)
				{
					high = mid - 1;
					if (high < low)
					{
						return -(startIdx + mid + 1);
					}
				}
				else if (searchValue > midVal)
				{
					low = mid + 1;
					if (low > high)
					{
						return -(startIdx + mid + 2);
					}
				}
				else
				{
					return startIdx + mid;
				}
			}
		}
		return -1;
	}

	public int binarySearchLong(long searchValue)
	{
		return binarySearchLong(searchValue, 0);
	}

	/**
	 * Same search on long fields; the index must come from generateLongIndex, because its keys are
	 * cast to Long here.
	 */
	public int binarySearchLong(long searchValue, int field)
	{
		int len = length();
		int low = 0;
		int high = len - 1;
		int startIdx = 0;
		synchronized (this.lock)
		{
			if (this.searchIndex != null)
			{
				SortedMap tailMap = this.searchIndex.tailMap(new Long(searchValue));
				if (tailMap.isEmpty())
				{
					return -(len + 1);
				}

				Integer startPosI = (Integer) tailMap.get((Long) tailMap.firstKey());
				startIdx = startPosI.intValue();

				locateInChunk(startIdx);

				high = this.entriesPerBuffer - 1;
				if (startIdx + high >= len)
				{
					high = len - startIdx - 1;
				}
			}

			while (low <= high)
			{
				int mid = (low + high) / 2;
				long midVal = BufferUtils.byteArrayToLong(this.data, mid * this.entrySize + field * this.dataSize, this.dataSize);
				if (searchValue < midVal)
				{
					high = mid - 1;
					if (high < low)
					{
						return -(startIdx + mid + 1);
					}
				}
				else if (searchValue > midVal)
				{
					low = mid + 1;
					if (low > high)
					{
						return -(startIdx + mid + 2);
					}
				}
				else
				{
					return startIdx + mid;
				}
			}
		}
		return -1;
	}

	public IRandomAccessReader getRandomAccessReader()
	{
		return this.randomAccessReader;
	}

	/**
	 * Once a reader is set, every FastTypeBuffer sharing that reader synchronizes on the same
	 * monitor, so their seek and read pairs cannot interleave.
	 */
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		this.randomAccessReader = randomAccessReader;
		if (this.randomAccessReader != null)
		{
			this.lock = this.randomAccessReader;
		}
	}

	public int getBufferSize()
	{
		return this.bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void generateIntIndex()
	{
		generateIntIndex(0);
	}

	/**
	 * Walks the chunks in order, seeks to the last entry of each and reads only that entry into
	 * the start of data, then maps its field value to the chunk's first entry index. E.g.
	 * totalSize 1000, entrySize 4 and 100 entries per buffer give seeks at 396, 796 and 996 past
	 * the start position.
	 */
	public void generateIntIndex(int field)
	{
		this.searchIndex = new TreeMap();

		int startPos = 0;
		int startIdx = 0;
		int totEntries = length();
		synchronized (this.lock)
		{
			do
			{
				int endInt = this.entriesPerBuffer - 1;
				if (startIdx + endInt >= totEntries)
				{
					endInt = totEntries - startIdx - 1;
				}
				this.randomAccessReader.seek(this.randomAccessReaderStartPos + startPos + endInt * this.entrySize);

				this.randomAccessReader.read(this.data, 0, this.entrySize);

				int endVal = BufferUtils.byteArrayToInt(this.data, field * this.dataSize, this.dataSize);
				// If two chunks end with the same value, put keeps the later chunk's start index.
				this.searchIndex.put(new Integer(endVal), new Integer(startIdx));
				startIdx += this.entriesPerBuffer;
				startPos += this.data.length;
			}
			while (startPos < this.totalSize);
		}
	}

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}

	/**
	 * Same chunk walk as generateIntIndex, with Long keys for binarySearchLong.
	 */
	public void generateLongIndex(int field)
	{
		this.searchIndex = new TreeMap();

		int startPos = 0;
		int startIdx = 0;
		int totEntries = length();
		synchronized (this.lock)
		{
			do
			{
				int endInt = this.entriesPerBuffer - 1;
				if (startIdx + endInt >= totEntries)
				{
					endInt = totEntries - startIdx - 1;
				}
				this.randomAccessReader.seek(this.randomAccessReaderStartPos + startPos + endInt * this.entrySize);

				this.randomAccessReader.read(this.data, 0, this.entrySize);

				long endVal = BufferUtils.byteArrayToLong(this.data, field * this.dataSize, this.dataSize);
				this.searchIndex.put(new Long(endVal), new Integer(startIdx));
				startIdx += this.entriesPerBuffer;
				startPos += this.data.length;
			}
			while (startPos < this.totalSize);
		}
	}

	public int getTotalSize()
	{
		return this.totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	/**
	 * Counts entries in the current data array, or in the whole table while data is unallocated.
	 */
	public int itemsPerChunk()
	{
		if (this.data != null)
		{
			return this.data.length / this.entrySize;
		}
		return this.totalSize / this.entrySize;
	}

	public int chunkCount()
	{
		// Rounds up, e.g. 250 entries at 100 per buffer give 3 chunks.
		int count = this.totalSize / this.entrySize / this.entriesPerBuffer;
		if (this.totalSize / this.entrySize % this.entriesPerBuffer > 0)
		{
			count++;
		}

		return count;
	}

	/**
	 * Turns an overall entry index into an index inside data, reading from the reader only when
	 * the chunk differs from currChunk. The last chunk is read short so the read stops at
	 * totalSize, e.g. totalSize 1000 with a 400-byte buffer reads 200 bytes for chunk 2. Callers
	 * hold lock, since data and currChunk are shared.
	 */
	private final int locateInChunk(int idx)
	{
		int entryIdx = idx;
		if (this.randomAccessReader != null)
		{
			int chunk = idx / this.entriesPerBuffer;
			entryIdx = idx % this.entriesPerBuffer;
			if (this.currChunk != chunk)
			{
				int bufferLen = this.data.length;
				if (chunk * this.data.length + bufferLen > this.totalSize)
				{
					bufferLen = this.totalSize - chunk * this.data.length;
				}
				this.randomAccessReader.seek(this.randomAccessReaderStartPos + chunk * this.data.length);
				this.randomAccessReader.read(this.data, 0, bufferLen);
				this.currChunk = chunk;
			}
		}
		return entryIdx;
	}

	public void allocateBuffer()
	{
		// Rounds bufferSize down to whole entries and caps it at totalSize, e.g. 16384 with
		// entrySize 12 gives 16380 bytes and 1365 entries.
		int alloc = this.bufferSize / this.entrySize * this.entrySize;
		if (alloc > this.totalSize)
		{
			alloc = this.totalSize;
		}

		this.data = new byte[alloc];
		this.entriesPerBuffer = (alloc / this.entrySize);
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
