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

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectsByReason[] = new long[2];
	private long current = 0;
	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastRejectedByReasonTimes[] = new Date[2];
	private long lastRejectedByReasonStamps[] = new long[2];
	private ILicenseValidator validator = null;
	private List<ILicenseNotify> listeners = new ArrayList<ILicenseNotify>();
	private byte[] expectedKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		
		reset();
	}
	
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
	synchronized public void setLicenseValidator(ILicenseValidator validator)
	{
		this.validator = validator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte[] key)
	{
		if(validator == null)
			return true;
		
		return validator.validateLicense(this, holder, key);		
	}

	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte[] key)
	{
		if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			// advance the caller's key even when nothing is counted
			byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("+h", 6 + 83))).toByteArray();
			for(int i = 0; i < key.length; i++)
			{
				key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
			}
		}
	}
	
	// builds the expected key once, then exits the process if the caller's key does not match it
	private final void verifyKey(byte[] key)
	{
		if(expectedKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if(expectedKey == null)
				{
					expectedKey = new byte[ModuleConnect.seedBytes.length];
					System.arraycopy(ModuleConnect.seedBytes, 0, expectedKey, 0, ModuleConnect.seedBytes.length);
					byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("~<", 113 + 27))).toByteArray();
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
		
		lock.readLock().lock();
		try
		{
			for (int i = 0; i < ModuleConnect.seedBytes.length; i++)
			{
				if (key[i] != expectedKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(42 - -57, "\0++(\"+=#$\"\u000e!:>%7!t0.>,c"));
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
	public void incrementAccept(LicenseHolder holder, Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(551 / 171, "q6"))).toByteArray();
		for(int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
		}
		recordAccept(holder, time, stamp);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date time, long stamp)
	{
		
		synchronized(this)
		{
			lastAcceptedTime = time;
			lastAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}

		notifyAccept(holder, time, stamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder holder, int reason, byte[] key)
	{
		if (holder.grabConnection(false))
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("mr", 35 * 53))).toByteArray();
			for(int i = 0; i < key.length; i++)
			{
				key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
			}
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder holder, int reason, Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(63 * 63, "s0"))).toByteArray();
		for(int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
		}		
		recordReject(holder, reason, time, stamp);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, Date time, long stamp)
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
	public void disconnect(LicenseHolder holder, byte[] key)
	{
		verifyKey(key);
		byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(1402 / 206, "t5"))).toByteArray();
		for(int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
		}
		
		// v[0]: license was released, v[1]: it counted as current
		boolean v[] = holder.releaseConnection();
		if (v[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, v[1], time, stamp);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder holder, boolean valid, Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] secr = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("*k", -37 - 3))).toByteArray();
		for(int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ secr[(i + 8) % secr.length]);
		}
		
		recordDisconnect(holder, valid, time, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean valid, Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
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
		return date == null ? FileChunk.getChars(45 * 9, "{sa}k") :
			FastDateFormat.getInstance(Base64.insert("CBM%*FA@.k0hkjm5^_\"tw!on>E", 945 / 156), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		return stamp == 0 ? FileChunk.getChars(82 + 5, "9=/?)") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	public int getLicenseType()
	{
		return this.licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify op)
	{
		synchronized(listeners)
		{
			listeners.add(op);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify op)
	{
		synchronized(listeners)
		{
			listeners.remove(op);
		}
	}
	
	private final void notifyAccept(LicenseHolder holder, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listenersSnapshot = null;
		ILicenseNotify op = null;
		
		synchronized(listeners)
		{
			listenersSnapshot = new ArrayList<ILicenseNotify>(listeners);
		}
		
		Iterator<ILicenseNotify> it = listenersSnapshot.iterator();
		while (it.hasNext())
		{
			op = it.next();
			
			op.onAcceptLicense(this, holder, time, stamp);
		}
	}
	
	private final void notifyReject(LicenseHolder holder, int reason, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listenersSnapshot = null;
		ILicenseNotify op = null;
		
		synchronized(listeners)
		{
			listenersSnapshot = new ArrayList<ILicenseNotify>(listeners);
		}
		
		Iterator<ILicenseNotify> it = listenersSnapshot.iterator();
		while (it.hasNext())
		{
			op = it.next();
			
			op.onRejectLicense(this, holder, reason, time, stamp);
		}
	}
	
	private final void notifyDisconnect(LicenseHolder holder, boolean valid, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listenersSnapshot = null;
		ILicenseNotify op = null;
		
		synchronized(listeners)
		{
			listenersSnapshot = new ArrayList<ILicenseNotify>(listeners);
		}
		
		Iterator<ILicenseNotify> it = listenersSnapshot.iterator();
		while (it.hasNext())
		{
			op = it.next();
			
			op.onDisconnect(this, holder, valid, time, stamp);
		}
	}

}
