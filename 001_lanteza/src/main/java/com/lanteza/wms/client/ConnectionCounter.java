/*
 * Counts accepted, rejected and disconnected connections and tells registered IConnectionNotify
 * listeners about each event. Totals, the count of open connections, per-reason reject counts and
 * the last-event times all live under this object's monitor. acceptConnection, rejectConnection
 * and disconnect first ask the ConnectionHolder whether its state changes before recording
 * anything; incrementAccept, incrementReject and decrement record directly. Each accept, reject,
 * disconnect or decrement call rewrites the caller's key array in place by XOR with a value
 * fetched from MediaStreamBase.sinfo, and every recording path first passes that key through
 * verifyKey. The synchronized getters read the same fields and format them for display.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{	
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Each reject reason is an index into this array and the two per-reason arrays below, so only
	 * reasons 0 and 1 are valid; any other value throws inside recordReject.
	 */
	private long rejectsByReason[] = new long[2];
	/**
	 * Rises on each accept and falls only on disconnects flagged valid.
	 */
	private long current = 0;
	private Date lastAcceptedTime = null;
	/**
	 * The stamp fields hold System.currentTimeMillis values, and 0 means no such event yet;
	 * formatStamp shows a fixed placeholder for 0.
	 */
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastRejectedByReasonTimes[] = new Date[2];
	private long lastRejectedByReasonStamps[] = new long[2];
	/**
	 * Guarded by its own monitor rather than this one, so adding or removing a listener never
	 * waits on counter updates.
	 */
	private List listeners = new ArrayList();
	private IConnectionValidator validator = null;
	/**
	 * Built once, on first use, by verifyKey while holding the write lock; after that it is only
	 * read.
	 */
	private byte[] expectedKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		reset();
	}
	
	/**
	 * Zeroes the per-reason counters and clears the per-reason last-reject times and stamps for
	 * both reasons; only the constructor calls it.
	 */
	private final void reset()
	{
		int x;

		for (x = 0; x < rejectsByReason.length; x++)
		{
			this.rejectsByReason[x] = 0;
			lastRejectedByReasonTimes[x] = null;
			lastRejectedByReasonStamps[x] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify op)
	{
		synchronized(listeners)
		{
			listeners.add(op);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify op)
	{
		synchronized(listeners)
		{
			listeners.remove(op);
		}
	}
	
	private final void notifyAccept(ConnectionHolder holder, Date time, long stamp)
	{
		ArrayList listenersSnapshot = null;
		IConnectionNotify op = null;
		
		synchronized(listeners)
		{
			// Listeners are called from a copy taken under the lock, so a callback that adds or
			// removes listeners affects only later events and cannot break this loop.
			listenersSnapshot = new ArrayList(listeners);
		}
		
		Iterator it = listenersSnapshot.iterator();
		while (it.hasNext())
		{
			op = (IConnectionNotify)it.next();
			
			// An exception thrown by a listener reaches the caller and skips the listeners after
			// it; the counters have already been updated by then.
			op.onAcceptConnection(this, holder, time, stamp);
		}
	}
	
	private final void notifyReject(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		ArrayList listenersSnapshot = null;
		IConnectionNotify op = null;
		
		synchronized(listeners)
		{
			listenersSnapshot = new ArrayList(listeners);
		}
		
		Iterator it = listenersSnapshot.iterator();
		while (it.hasNext())
		{
			op = (IConnectionNotify)it.next();
			
			op.onRejectConnection(this, holder, reason, time, stamp);
		}
	}
	
	private final void notifyDisconnect(ConnectionHolder holder, boolean valid, Date time, long stamp)
	{
		ArrayList listenersSnapshot = null;
		IConnectionNotify op = null;
		
		synchronized(listeners)
		{
			listenersSnapshot = new ArrayList(listeners);
		}
		
		Iterator it = listenersSnapshot.iterator();
		while (it.hasNext())
		{
			op = (IConnectionNotify)it.next();
			
			op.onDisconnect(this, holder, valid, time, stamp);
		}
	}
	
	@NoMBean
	synchronized public void setConnectionValidator(IConnectionValidator validator)
	{
		this.validator = validator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] key)
	{
		// With no validator set, every new connection is treated as valid.
		if(validator == null)
			return true;
		
		return validator.validateConnection(this, holder, key);		
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] key)
	{
		// grabConnection(true) decides whether this holder is counted; when it returns false, no
		// counter changes, no listener is told and verifyKey is not called.
		if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			// advance the caller's key even when nothing is counted
			byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("v7", 1002 / 239))).toByteArray();
			for(int i = 0; i < key.length; i++)
			{
				// The index wraps around secr; for example, with a 5-byte secr, key[0] uses
				// secr[3] and key[2] uses secr[0].
				key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
			}
		}
		
	}
	
	// builds the expected key once, then exits the process if the caller's key does not match it
	private final void verifyKey(byte[] key)
	{
		// Checked once without the lock and again under the write lock, so only one thread builds
		// the key. Building XORs a copy of ModuleConnect.seedBytes with secr at offset (i + 11) %
		// secr.length.
		if(expectedKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if(expectedKey == null)
				{
					expectedKey = new byte[ModuleConnect.seedBytes.length];
					System.arraycopy(ModuleConnect.seedBytes, 0, expectedKey, 0, ModuleConnect.seedBytes.length);
					byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("o/", 57 * 5))).toByteArray();
					for(int i = 0; i < expectedKey.length; i++)
					{
						expectedKey[i] = (byte)(expectedKey[i] ^ secr[(i + 11) % secr.length]);
					}	
				}
			}
			catch(Exception e)
			{
			}
			finally
			{				
				lock.writeLock().unlock();
			}
		}
		
		// The read lock lets many threads compare at once while keeping them out during the build.
		// Only the first seedBytes.length bytes of the caller's key are compared.
		lock.readLock().lock();
		try
		{
			for (int i = 0; i < ModuleConnect.seedBytes.length; i++)
			{
				if (key[i] != expectedKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("Fiifli\u007feb`L\u007fd|gqg6r`pn!", 792 / 154));
					System.exit(1);
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{		
			lock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date time, long stamp, byte[] key)
	{
		// The check runs on the key as passed in; the XOR that follows leaves the caller holding a
		// different key for its next call.
		verifyKey(key);
		byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("v7", 234 / 51))).toByteArray();
		for(int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
		}
		recordAccept(holder, time, stamp);
	}
	
	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date time, long stamp)
	{
		
		// total is raised only here and in recordReject, together with totalAccepted or
		// totalRejected, so total always equals totalAccepted + totalRejected.
		synchronized(this)
		{
			lastAcceptedTime = time;
			lastAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
		
		// Listeners are notified outside the monitor, so slow callbacks do not block the getters
		// or other counter updates.
		notifyAccept(holder, time, stamp);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] key)
	{
		if (holder.grabConnection(false))
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(51 * 37, "-r"))).toByteArray();
			for(int i = 0; i < key.length; i++)
			{
				key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
			}
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(115 - 44, "5z"))).toByteArray();
		for(int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
		}
		recordReject(holder, reason, time, stamp);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		
		synchronized(this)
		{
			lastRejectedTime = time;
			lastRejectedStamp = stamp;
			lastRejectedByReasonTimes[reason] = time;
			lastRejectedByReasonStamps[reason] = stamp;
			rejectsByReason[reason]++;
			total++;
			totalRejected++;
		}
		
		notifyReject(holder, reason, time, stamp);
	}
	
	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] key)
	{		
		// The key is verified and advanced before the holder is consulted, so it changes even when
		// releaseConnection reports that nothing was released.
		verifyKey(key);
		byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("w4", 1026 / 201))).toByteArray();
		for(int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
		}
		
		// v[0]: connection was released, v[1]: it counted as current
		boolean v[] = holder.releaseConnection();
		// When v[0] is false, nothing is recorded and no listener is told. When v[1] is false, the
		// disconnect time is recorded but current stays unchanged.
		if (v[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, v[1], time, stamp);
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean valid, Date time, long stamp, byte[] key)
	{
		// Unlike disconnect, this method takes the validity flag and the time from the caller and
		// never consults the holder.
		verifyKey(key);
		byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("v7", 632 / 154))).toByteArray();
		for(int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
		}
		recordDisconnect(holder, valid, time, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean valid, Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			// Guards current against disconnects of connections that were never counted in it,
			// such as rejected ones.
			if (valid)
			{
				current--;
			}
		}
		
		notifyDisconnect(holder, valid, time, stamp);
	}

	synchronized public long getCurrent()
	{
		return current;
	}

	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	synchronized public long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	synchronized public Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}

	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}

	/**
	 * index must be 0 or 1, the same range as the reject reasons.
	 */
	synchronized public String getLastConnectRejectedByReasonStampString(int index)
	{
		return formatStamp(lastRejectedByReasonStamps[index]);
	}

	synchronized public long getLastConnectRejectedByReasonStamp(int index)
	{
		return lastRejectedByReasonStamps[index];
	}

	synchronized public Date getLastConnectRejectedByReasonTime(int index)
	{
		return lastRejectedByReasonTimes[index];
	}

	synchronized public String getLastConnectRejectedByReasonTimeString(int index)
	{
		return formatDate(lastRejectedByReasonTimes[index]);
	}

	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	synchronized public String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	synchronized public long getTotal()
	{
		return total;
	}

	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}

	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatDate(Date date)
	{
		// A null date (no event yet) gives a fixed placeholder; otherwise FastDateFormat formats
		// the date using the system's default time zone and locale.
		return date == null ? Base64.insert("j`pbz", 623 / 147) :
			FastDateFormat.getInstance(Base64.insert("FA@*'EDG+h-wvih2[\\/{z\"ji;F", 2 - -1), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatStamp(long stamp)
	{
		// Shows the time elapsed since the stamp; for example, a stamp taken 5000 ms ago passes
		// 5000 to stampToString.
		return stamp == 0 ? Base64.insert("{sa}k", 83 + 98) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
