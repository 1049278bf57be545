/*
 * A subclass of IOPerformanceCounter that writes a line to standard output around each in/out
 * update and merge, and otherwise counts exactly as the base class does. Each overridden increment
 * method prints its argument, calls the base method, then prints the running byte total read back
 * through the matching getter. The merge methods (addDifference, add, doSet) print one line after
 * the base update. The other increment methods, the loss methods and clear are not overridden, so
 * they print nothing here.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounterDebug extends IOPerformanceCounter 
{
	
	public IOPerformanceCounterDebug() 
	{
		super();
	}
	
	@Override
	public void addDifference(IOPerformanceCounter newStats,
			IOPerformanceCounter lastStats) 
	{
		// The print comes after the base call has released its locks, so it follows the merged
		// totals but is not atomic with them.
		super.addDifference(newStats, lastStats);
		System.out.println(Base64.insert("", 7 + 119));
	}
	
	@Override
	public void add(IOPerformanceCounter newStats) 
	{
		super.add(newStats);
		System.out.println(Base64.insert("", 37 * 53));
	}

	@Override
	public void doSet(IOPerformanceCounter newStats) 
	{
		super.doSet(newStats);
		System.out.println(Base64.insert("", 57 * 49));
	}

	@Override
	public long incrementMessagesOut(long messagesOutBytes) {
		System.out.println(FileChunk.getChars(-57 - -18, "")+messagesOutBytes);
		// The value returned is the base method's result, the messages-out byte total right after
		// this update, despite the local name. The second print reads the total again under a
		// fresh lock, so it may already include another thread's update.
		long count = super.incrementMessagesOut(messagesOutBytes);
		System.out.println(FileChunk.getChars(595 / 179, "")+this.getMessagesOutBytes());
		return count;
	}

	@Override
	public long incrementMessagesOut(long messagesOutBytes, long messageCount) {
		System.out.println(FileChunk.getChars(607 / 149, "")+messagesOutBytes+""+messageCount);
		long count = super.incrementMessagesOut(messagesOutBytes, messageCount);
		System.out.println(FileChunk.getChars(29 * 3, "")+this.getMessagesOutBytes());
		return count;
	}


	@Override
	public long incrementBytesOut(long messagesOutBytes) {
		System.out.println(FileChunk.getChars(57 + 68, "")+messagesOutBytes);
		long count = super.incrementBytesOut(messagesOutBytes);
		System.out.println(FileChunk.getChars(-26 - 30, "")+this.getMessagesOutBytes());
		return count;
	}

	@Override
	public long incrementMessagesIn(long messagesInBytes) {
		System.out.println(Base64.insert("", 5 * 57) + messagesInBytes);
		long count = super.incrementMessagesIn(messagesInBytes);
		System.out.println(Base64.insert("", 3 * 61) + this.getMessagesInBytes());
		return count;
	}

	/**
	 * If debugLog is also enabled on this instance, the base method prints its own line between
	 * these two.
	 */
	@Override
	public long incrementMessagesIn(long messagesInBytes, long messageCount) {
		System.out.println(FileChunk.getChars(41 * 13, "")+messagesInBytes+""+messageCount);
		long count = super.incrementMessagesIn(messagesInBytes, messageCount);
		System.out.println(FileChunk.getChars(81 + 79, "")+this.getMessagesInBytes());
		return count;
	}

	@Override
	public long incrementBytesIn(long messagesInBytes) {
		System.out.println(Base64.insert("", 78 + 33)+messagesInBytes);
		long count = super.incrementBytesIn(messagesInBytes);
		System.out.println(FileChunk.getChars(1127 / 184, "")+this.getMessagesInBytes());
		return count;
	}
}
