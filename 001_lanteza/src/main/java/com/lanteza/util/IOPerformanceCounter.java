package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	
	private boolean debugLog = false;
	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;
	
	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;
	
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();
	
	private long rateWindowMillis = 2000;
	
	private long[] periodStartValues = new long[8];
	private long[] pendingStartValues = new long[8];
	private long[] periodStartTimes = new long[8];
	private long[] pendingStartTimes = new long[8];

	public IOPerformanceCounter()
	{
		long now = System.currentTimeMillis();
		for(int i=0;i<8;i++)
		{
			periodStartValues[i]=0;
			pendingStartValues[i]=0;
			periodStartTimes[i]=now;
			pendingStartTimes[i]=-1;
		}
	}
	
	private final void copySlot(int s, IOPerformanceCounter iopc)
	{
		iopc.periodStartValues[s]=this.periodStartValues[s];
		iopc.pendingStartValues[s]=this.pendingStartValues[s];
		iopc.periodStartTimes[s]=this.periodStartTimes[s];
		iopc.pendingStartTimes[s]=this.pendingStartTimes[s];
	}
	

	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		IOPerformanceCounter iopc = new IOPerformanceCounter();		
		synchronized(inLock)
		{
			iopc.messagesInCount = this.messagesInCount;
			iopc.messagesInBytes = this.messagesInBytes;
			iopc.fileInBytes = this.fileInBytes;
			copySlot(0, iopc);
			copySlot(3, iopc);
		}
		
		synchronized(outLock)
		{
			iopc.messagesOutCount = this.messagesOutCount;
			iopc.messagesOutBytes = this.messagesOutBytes;
			iopc.fileOutBytes = this.fileOutBytes;
			copySlot(1, iopc);
			copySlot(4, iopc);
		}
		
		synchronized(lossLock)
		{
			iopc.messagesLossCount = this.messagesLossCount;
			iopc.messagesLossBytes = this.messagesLossBytes;
			copySlot(2, iopc);
			copySlot(5, iopc);
		}

		return iopc;
	}
	
	@NoMBean
	public void addDifference(IOPerformanceCounter newStats, IOPerformanceCounter lastStats)
	{
		synchronized(inLock)
		{
			this.messagesInCount+=newStats.messagesInCount-(lastStats==null?0:lastStats.messagesInCount);
			this.messagesInBytes+=newStats.messagesInBytes-(lastStats==null?0:lastStats.messagesInBytes);
			this.fileInBytes+=newStats.fileInBytes-(lastStats==null?0:lastStats.fileInBytes);
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount+=newStats.messagesOutCount-(lastStats==null?0:lastStats.messagesOutCount);
			this.messagesOutBytes+=newStats.messagesOutBytes-(lastStats==null?0:lastStats.messagesOutBytes);
			this.fileOutBytes+=newStats.fileOutBytes-(lastStats==null?0:lastStats.fileOutBytes);
		}
		
		synchronized(lossLock)
		{		
			this.messagesLossCount+=newStats.messagesLossCount-(lastStats==null?0:lastStats.messagesLossCount);
			this.messagesLossBytes+=newStats.messagesLossBytes-(lastStats==null?0:lastStats.messagesLossBytes);
		}
	}
	
	@NoMBean
	public void clear()
	{
		synchronized(inLock)
		{
			messagesInCount = 0;
			messagesInBytes = 0;
			fileInBytes = 0;
		}
		
		synchronized(outLock)
		{
			messagesOutCount = 0;
			messagesOutBytes = 0;
			fileOutBytes = 0;
		}
		
		synchronized(lossLock)
		{
			messagesLossCount = 0;
			messagesLossBytes = 0;
		}
	}
	
	@NoMBean
	public void add(IOPerformanceCounter newStats)
	{
		synchronized(inLock)
		{
			this.messagesInCount+=newStats.getMessagesInCount();
			this.messagesInBytes+=newStats.getMessagesInBytes();
			this.fileInBytes+=newStats.getFileInBytes();
		}
		
		synchronized(outLock)
		{
		
			this.messagesOutCount+=newStats.getMessagesOutCount();
			this.messagesOutBytes+=newStats.getMessagesOutBytes();
			this.fileOutBytes+=newStats.getFileOutBytes();
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount+=newStats.getMessagesLossCount();
			this.messagesLossBytes+=newStats.getMessagesLossBytes();
		}
	}
	
	@NoMBean
	public void doSet(IOPerformanceCounter newStats)
	{
		synchronized(inLock)
		{
			this.messagesInCount=newStats.getMessagesInCount();
			this.messagesInBytes=newStats.getMessagesInBytes();
			this.fileInBytes=newStats.getFileInBytes();
		}
		
		synchronized(outLock)
		{		
			this.messagesOutCount = newStats.getMessagesOutCount();
			this.messagesOutBytes=newStats.getMessagesOutBytes();
			this.fileOutBytes=newStats.getFileOutBytes();
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount = newStats.getMessagesLossCount();
			this.messagesLossBytes=newStats.getMessagesLossBytes();
		}
	}
	
	@NoMBean
	public long incrementMessagesIn(long messagesInBytes)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(-51 - -14, "") + messagesInBytes+""+(this.messagesInBytes+messagesInBytes));
		synchronized(inLock)
		{
			this.messagesInCount++;
			this.messagesInBytes+=messagesInBytes;
			return this.messagesInBytes;
		}
	}

	@NoMBean
	public long incrementFileIn(long fileInBytes)
	{
		synchronized(inLock)
		{
			this.fileInBytes+=fileInBytes;
			return this.fileInBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesIn(long messagesInBytes, long messageCount)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(97 + 55, "") + messagesInBytes+""+(this.messagesInBytes+messagesInBytes));
		synchronized(inLock)
		{
			this.messagesInCount+=messageCount;
			this.messagesInBytes+=messagesInBytes;
			return this.messagesInBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesIn(long messagesInBytes)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(51 * 21, "") + messagesInBytes+""+(this.messagesInBytes+messagesInBytes));
		synchronized(inLock)
		{
			this.messagesInBytes+=messagesInBytes;
			return this.messagesInBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(inLock)
		{
			this.messagesInCount++;
			return this.messagesInCount;	
		}
	}	
	
	@NoMBean
	public long incrementMessagesOut(long messagesOutBytes)
	{
		if (debugLog)
			System.out.println(Base64.insert("", 333 / 66) + messagesOutBytes+""+(this.messagesOutBytes+messagesOutBytes));
		synchronized(outLock)
		{
			this.messagesOutCount++;
			this.messagesOutBytes+=messagesOutBytes;
			return this.messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementFileOut(long fileOutBytes)
	{
		synchronized(outLock)
		{
			this.fileOutBytes+=fileOutBytes;
			return this.fileOutBytes;
		}
	}
	
	
	@NoMBean
	public long incrementMessagesLoss(long messagesLossBytes)
	{
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			this.messagesLossBytes+=messagesLossBytes;
			return this.messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long messagesOutBytes, long messageCount)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(759 / 123, "") + messagesOutBytes+""+(this.messagesOutBytes+messagesOutBytes));
		synchronized(outLock)
		{
			this.messagesOutCount+=messageCount;
			this.messagesOutBytes+=messagesOutBytes;
			return this.messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss(long messagesLossBytes, long messageCount)
	{
		synchronized(lossLock)
		{
			this.messagesLossCount+=messageCount;
			this.messagesLossBytes+=messagesLossBytes;
			return this.messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesOut(long messagesOutBytes)
	{
		if (debugLog)
			System.out.println(Base64.insert("", 78 - 55) + messagesOutBytes+""+(this.messagesOutBytes+messagesOutBytes));
		synchronized(outLock)
		{
			this.messagesOutBytes+=messagesOutBytes;
			return this.messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesLoss(long messagesLossBytes)
	{
		synchronized(lossLock)
		{
			this.messagesLossBytes+=messagesLossBytes;
			return this.messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(outLock)
		{
			this.messagesOutCount++;
			return this.messagesOutCount;
		}
	}

	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			return this.messagesLossCount;
		}
	}
	
	/**
	 * Returns total count of messages received.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesInCount
	 */
	public long getMessagesInCount()
	{
		synchronized(inLock)
		{
			return messagesInCount;
		}
	}

	/**
	 * Returns total count of messages sent.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesOutCount
	 */
	public long getMessagesOutCount()
	{
		synchronized(outLock)
		{
			return messagesOutCount;
		}
	}
	
	/**
	 * Returns total count of messages lost.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesLossCount
	 */
	public long getMessagesLossCount()
	{
		synchronized(lossLock)
		{
			return messagesLossCount;
		}
	}
	

	/**
	 * Returns total size in bytes of messages received.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesInBytes
	 */
	public long getMessagesInBytes()
	{
		synchronized(inLock)
		{
			return messagesInBytes;
		}
	}

	public long getFileInBytes()
	{
		synchronized(inLock)
		{
			return fileInBytes;
		}
	}
	

	/**
	 * Returns total size in bytes of messages sent.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesOutBytes
	 */
	public long getMessagesOutBytes()
	{
		synchronized(outLock)
		{
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long getFileOutBytes()
	{
		synchronized(outLock)
		{
			return fileOutBytes;
		}
	}
	
	/**
	 * Returns total size in bytes of messages lost.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesLossBytes
	 */
	public long getMessagesLossBytes()
	{
		synchronized(lossLock)
		{
			return this.messagesLossBytes;
		}
	}

	// Per-second rate of the value in slot s since the start of the current period;
	// a pending period start is taken after rateWindowMillis and becomes the period start after another rateWindowMillis.
	private final long computeRate(int s, long value)
	{
		long rlRate = 0;
		long now = System.currentTimeMillis();
		
		if(periodStartTimes[s]==-1)
		{
			periodStartTimes[s]=now;
			periodStartValues[s]=value;
		}
		else
		{
			long timeDelta = now-periodStartTimes[s];
			if(timeDelta>0)
			{
				long valDelta = value-periodStartValues[s];
				rlRate = Math.round((double)valDelta * 1000.0 / (double)timeDelta);
			}
		
			if(pendingStartTimes[s]==-1)
			{
				if(now-periodStartTimes[s]>rateWindowMillis)
				{
					pendingStartTimes[s]=now;
					pendingStartValues[s]=value;
				}
			}
			else if(now-pendingStartTimes[s]>rateWindowMillis)
			{
				periodStartTimes[s]=pendingStartTimes[s];
				periodStartValues[s]=pendingStartValues[s];
				
				pendingStartTimes[s]=-1;
				pendingStartValues[s]=0;
			}
		}
		return rlRate;
	}
	
	/**
	 * Returns instantaneous rate of messages received per second.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesInCountRate
	 */
	public long getMessagesInCountRate()
	{
		long rlRate = 0;
		synchronized(inLock)
		{
			rlRate = computeRate(0, messagesInCount);
		}
		return rlRate;
	}

	/**
	 * Returns instantaneous rate of messages sent per second.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesOutCountRate
	 */
	public long getMessagesOutCountRate()
	{
		long rlRate = 0;
		synchronized(outLock)
		{
			rlRate = computeRate(1, messagesOutCount);		
        }
        
		return rlRate;
	}
	
	/**
	 * Returns instantaneous rate of messages lost per second.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesLossCountRate
	 */
	public long getMessagesLossCountRate()
	{
		long rlRate = 0;
		synchronized(lossLock)
		{
			rlRate = computeRate(2, messagesLossCount);		
        }
        
		return rlRate;
	}
	

	/**
	 * Returns instantaneous rate of bytes received per second.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesInBytesRate
	 */
	public double getMessagesInBytesRate()
	{
		double bytesDelta = 0;
		synchronized(inLock)
		{
			bytesDelta = computeRate(3, messagesInBytes);
        }

		return bytesDelta;
	}
	

	
	/**
	 * Returns instantaneous rate of file bytes received per second.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return fileInBytesRate
	 */
	public double getFileInBytesRate()
	{
		double bytesDelta = 0;
		synchronized(inLock)
		{
			bytesDelta = computeRate(6, fileInBytes);
        }
		
		return bytesDelta;
	}
	

	/**
	 * Returns instantaneous rate of bytes sent per second.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesOutBytesRate
	 */
	public double getMessagesOutBytesRate()
	{
		double bytesDelta = 0;
		synchronized(outLock)
		{
			bytesDelta = computeRate(4, messagesOutBytes);
        }

		return bytesDelta;
	}

	@NoMBean
	public double getFileOutBytesRate()
	{
		double bytesDelta = 0;
		synchronized(outLock)
		{
			bytesDelta = computeRate(7, fileOutBytes);
        }

		return bytesDelta;
	}

	/**
	 * Returns instantaneous rate of bytes lost per second.
	 * <p>
	 * Defines Java Management Extensions (JMX) property.
	 *
	 * @return messagesLossBytesRate
	 */
	public double getMessagesLossBytesRate()
	{
		double bytesDelta = 0;
		synchronized(lossLock)
		{
			bytesDelta = computeRate(5, messagesLossBytes);
        }

		return bytesDelta;
	}
	
	public void dummy()
	{
		
	}
	

	public boolean isDebugLog() {
		return debugLog;
	}
	
	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
	
}
