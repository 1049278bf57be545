/*
 * Supplies session description data to a media caster from one of four sources, chosen by which
 * marker substring the resolved stream alias contains: a description built from a URI's host, port
 * and query; text obtained by a worker that connects and is then polled; bytes downloaded over
 * HTTP; or a file under the application's stream storage path. All mutable state is guarded by one
 * lock object. For the HTTP and file sources, getSessionDescriptionData records a snapshot (URL
 * with CRC32 checksum, or path with modification time and length). doIdle later compares that
 * snapshot and calls forceReset on the caster when the source changed, and sessionStop clears it.
 * init should run first so the timeouts and check intervals come from the caster's properties.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte cap passed to the HTTP download in getSessionDescriptionData; the file branch uses its
	 * own separate 2097152-byte limit instead.
	 */
	public static final long MAXSDPFILESIZE = 25600L;
	
	/**
	 * Replaced on each call that takes the worker branch and closed by sessionStop; always read
	 * and written under lock because doIdle, sessionStart and sessionStop may run on other
	 * threads.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	private Object lock = new Object();									// used for synchronization of the mutable objects

	/**
	 * Milliseconds getSessionDescriptionData keeps polling the worker for data before it gives up
	 * and returns without a description.
	 */
	private int rtspTimeout = 8000;
	private int connectTimeout = 8000;
	/**
	 * Milliseconds between file change checks in doIdle; 0 turns the file check off.
	 */
	private int idleTimeout = 0;
	/**
	 * Milliseconds between background HTTP re-downloads; 0 turns the HTTP check off.
	 */
	private int httpCheckInterval = 0;

	private long lastHttpCheckTime = -1;
	private String httpSessionUrl = null;
	/**
	 * CRC32 of the bytes first downloaded, handed to SDPHTTPCheck as the value that later
	 * downloads are compared with.
	 */
	private Checksum httpChecksum = null;
	/**
	 * Set when a check is queued and cleared by SDPHTTPCheck, so doIdle never queues a second
	 * check while one is pending.
	 */
	private boolean httpCheckRunning = false;
	private boolean httpContentChanged = false;
	
	/**
	 * Non-null only after a file was fully read; doIdle checks this path's current time and length
	 * against the two fields below.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	
	private MediaCaster mediaCaster = null;
	
	public RTPSessionDescriptionDataProviderBasic()
	{
	}
	
	/**
	 * Each getPropertyInt call falls back to the field's current value, so the defaults above
	 * survive missing keys; for idleTimeout and httpCheckInterval the second key, when present,
	 * overrides the first.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		rtspTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(5 * 11, ""), rtspTimeout);
		connectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.insert("", 609 / 94), connectTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.insert("", 114 + 56), idleTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.insert("", -24 - -56), idleTimeout);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(61 * 27, ""), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(733 / 148, ""), httpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(-42 + 120, "")+rtspTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(29 * 15, "")+connectTimeout);
	}
	
	/**
	 * Returns an object whose description text is null when every source fails, yet the filter
	 * hook still runs and the two flags are still set; the marker checks run in order, so an alias
	 * containing several markers takes the first matching branch.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String aliasOrPath, int errorCode, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData rtpSDPData = new RTPSessionDescriptionData();

		String sdpStr = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		
		byte[] sdpData = null;
		
		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// fails here with ClassCastException.
		String realAliasOrPath = ((ApplicationInstance)appInstance).internalResolveStreamAlias(aliasOrPath, mediaCaster);
		if (realAliasOrPath != null)
		{
			if (realAliasOrPath.indexOf(FileChunk.getChars(7 - 18, "")) >= 0)
			{
				// Set before parsing, so the single-port flag is reported even when the URI has no
				// usable host.
				singlePort = true;
				
				if (errorCode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(1155 / 197, "")+appInstance.getContextStr()+FileChunk.getChars(927 / 238, "")+realAliasOrPath);

				URI uri = null;
				String uriStr = realAliasOrPath;
				
				String host = null;
				String params = null;
				int port = -1;
				
				try
				{
					// A parse failure is only logged; host stays null and control reaches the
					// warning branch below.
					uri = new URI(uriStr);
					if (uri != null)
					{
						host = uri.getHost();
						port = uri.getPort();
						params = uri.getQuery();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", 95 + 27)+e.toString());
				}
				
				if (host != null)
				{
					sdpStr = new String("");
					
					// Seeded with the current time and written twice into the same line below.
					int sessionId = new Random(System.currentTimeMillis()).nextInt();
					
					sdpStr+=Base64.insert("", 967 / 170);
					sdpStr+=Base64.insert("", 7 * 41)+sessionId+" "+sessionId+FileChunk.getChars(106 + 38, "");
					sdpStr+=Base64.insert("", 246 / 45);
					sdpStr+=Base64.insert("", 3 - 33);
					sdpStr+=FileChunk.getChars(1065 / 183, "");
					sdpStr+=FileChunk.getChars(1115 / 246, "")+host+"\n";
					// getPort returns -1 when the URI names no port, and that -1 is written into
					// the text unchanged.
					sdpStr+=Base64.insert("", 109 + 3)+port+Base64.insert("", 15 - 55);
					sdpStr+=FileChunk.getChars(832 / 232, "");
					sdpStr+=FileChunk.getChars(-52 - 26, "");
					
					// values taken from the URI query, appended below in this order
					String firstAttribute = null;
					String fourthAttribute = null;
					String secondAttribute = null;
					String thirdAttribute = null;
					
					if (params != null)
					{
						// Blank pairs are skipped, keys match without regard to case, a repeated
						// key keeps its last value, and unknown keys are dropped.
						String[] paramsA = params.split(Base64.insert("", 718 / 107));
						for(int i = 0; i < paramsA.length;i++)
						{
							String keyValue = paramsA[i].trim();
							if (keyValue.length() > 0)
							{
								String key = keyValue;
								String value = null;
								int s = keyValue.indexOf("");
								if (s >= 0)
								{
									key =  keyValue.substring(0,s).trim();	
									value = keyValue.substring(s+1).trim();
								}
								
								if (key.equalsIgnoreCase(Base64.insert("", 63 + 85)))
									firstAttribute = value;
								else if (key.equalsIgnoreCase(Base64.insert("", 825 / 150)))
									secondAttribute = value;
								else if (key.equalsIgnoreCase(FileChunk.getChars(19 * 43, "")))
									thirdAttribute = value;
								else if (key.equalsIgnoreCase(Base64.insert("", 189 / 50)))
									fourthAttribute = value;
							}
						}
					}
					
					// The lines are appended in this fixed order whatever order the keys had in
					// the query.
					if (firstAttribute != null)
						sdpStr+=FileChunk.getChars(1652 / 249, "")+firstAttribute+"\n";
					
					if (secondAttribute != null)
						sdpStr+=FileChunk.getChars(914 / 153, "")+secondAttribute+"\n";
					
					if (thirdAttribute != null)
						sdpStr+=FileChunk.getChars(1093 / 221, "")+thirdAttribute+"\n";
					
					if (fourthAttribute != null)
						sdpStr+=FileChunk.getChars(32 + 58, "")+fourthAttribute+"\n";
				}
				else
				{
					if (errorCode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(29 - 15, "")+realAliasOrPath);
				}
				
			}
			else if (realAliasOrPath.indexOf(FileChunk.getChars(-43 - 30, "")) >= 0)
			{
				portsNegotiated = true;
				
				String rtspUrlStr = realAliasOrPath;
				boolean doConnect = false;
				
				// Any earlier worker is closed first, so at most one worker is live at a time.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;

					
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					doConnect = rtspWorker.doConnect(rtspUrlStr,connectTimeout);
				}
				
				if (doConnect)
				{
					// Polls every 250 ms, taking the lock only for the read so another thread can
					// fill in the data meanwhile; with rtspTimeout 8000 that is about 32 polls.
					// The loop ends on data, on timeout (sdpStr stays null) or on an interrupted
					// sleep.
					long startTime = System.currentTimeMillis();
					while(true)
					{
						String currentSDP = null;
						synchronized(lock)
						{
							currentSDP = rtspWorker.getSDPData();
						}
						if (currentSDP != null)
						{
							sdpStr = currentSDP;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(34 - 31, "")+appInstance.getContextStr()+FileChunk.getChars(63 * 9, ""));
							break;
						}
						
						if ((System.currentTimeMillis() - startTime) > rtspTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 27 * 23));

							break;
						}
						
						try{Thread.currentThread().sleep(250);}catch(Exception e){WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(12 - -43, "")+e.toString());break;}
					}		
				}
				else
				{
					if (errorCode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(47 * 21, "")+realAliasOrPath);
					
					// A worker that failed to connect is dropped so that doIdle and sessionStart
					// do not act on it.
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (realAliasOrPath.indexOf(Base64.insert("", -22 - 51)) >= 0)
			{
				String url = realAliasOrPath;
				
				if (errorCode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(-93 + 100, "")+appInstance.getContextStr()+Base64.insert("", 5 - -31)+realAliasOrPath);
								
				// Returns null on failure; the response is limited to MAXSDPFILESIZE bytes.
				sdpData = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.getChars(-44 - 27, ""), null, null, null, MAXSDPFILESIZE);
				
				synchronized(lock)
				{
					// Cleared first so a failed download leaves no HTTP tracking; on success the
					// URL, checksum and time are recorded, and the time starts the first check
					// interval.
					httpSessionUrl = null;
					if (sdpData != null)
					{
						httpSessionUrl = realAliasOrPath;
						httpChecksum = new CRC32();
						httpChecksum.update(sdpData, 0, sdpData.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				
				if (sdpData != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("", 57 * 49)+sdpData.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 905 / 172));
				}
			}
			else
			{
				// The alias is appended directly to the storage path, so the alias itself must
				// carry any path separator.
				String filePath = appInstance.getStreamStoragePath() + "" + realAliasOrPath;

				if (errorCode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 11 * 43)+appInstance.getContextStr()+Base64.insert("", 39 + 106)+filePath.replace("", ""));

				File file = new File(filePath);
				if (file.exists())
				{
					// Files over 2097152 bytes are rejected and logged with their length, and no
					// data is returned for them.
					int len = (int)file.length();
					if (len <= 2097152)
					{
						BufferedInputStream bis = null;
						
						try
				    	{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							
							int readlen = 0;
							byte[] buf = new byte[4096];
							bis = new BufferedInputStream(new FileInputStream(file));
							// Copies in 4096-byte chunks until read returns 0 or -1 at end of
							// file.
							while((readlen = bis.read(buf, 0, buf.length)) > 0)
								dos.write(buf, 0, readlen);
							
							sdpData = baos.toByteArray();
							
							// The snapshot is stored only after the whole file was read, so a
							// failed read never arms the change check in doIdle.
							synchronized(lock)
							{
								this.filePath = filePath;
								fileLastModified = file.lastModified();
								this.fileLength = file.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
				    	}
				    	catch(Exception e)
				    	{
				    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", -13 - 42)+filePath+Base64.insert("", 96 + 77)+e.toString());
				    	}
				
				    	// Sits outside the read's try block, so the stream is closed even after a
				    	// read exception.
				    	try
				    	{
				    		if (bis != null)
				    			bis.close();
				    		bis = null;
				    	}
				    	catch(Exception e)
				    	{
				    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(49 - 50, "")+filePath+FileChunk.getChars(613 / 151, "")+e.toString());
				    	}
					
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(185 / 44, "")+filePath+Base64.insert("", 95 - 79) + len);
					}
				}
				else
				{
					if (errorCode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(21 * 41, "")+filePath.replace("", ""));
				}
			}
		}
		
		// convert and filter SDP data
		if (sdpData != null)
		{
			try
			{
				// Decodes with the platform default charset; only the HTTP and file branches set
				// sdpData, so the text built in the other two branches is kept.
				sdpStr = new String(sdpData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", 1209 / 239)+realAliasOrPath+FileChunk.getChars(705 / 145, "")+e.toString());
			}
		}
		
		sdpStr = filterSessionDescriptionData(sdpStr);
		
		// final result
		rtpSDPData.setSessionDescriptionData(sdpStr);
		rtpSDPData.setPortsNegotiated(portsNegotiated);
		rtpSDPData.setSinglePort(singlePort);
		
		return rtpSDPData;
	}

	/**
	 * Extension point for subclasses; the base version returns its input unchanged, null included.
	 */
	protected String filterSessionDescriptionData(String sdpStr)
	{
		return sdpStr;
	}

	/**
	 * Runs on the virtual host's thread pool. It downloads the URL again and compares CRC32
	 * values; an empty response also counts as a change, while an exception leaves the change flag
	 * false. After normal completion or any Exception it clears httpCheckRunning, so doIdle can
	 * queue the next check.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
		public void run()
		{
			boolean sdpFileChanged = false;
			try
			{
				byte[] sdpData = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.getChars(11 * 61, ""), null, null);
				if (sdpData != null)
				{
					Checksum checksum1 = new CRC32();
					checksum1.update(sdpData, 0, sdpData.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(454 / 122, "")+url+Base64.insert("", 39 * 45)+checksum1.getValue()+""+checksum.getValue());
					if (checksum1.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 13 * 33)+url+FileChunk.getChars(-39 - 3, "")+checksum1.getValue()+""+checksum.getValue());
						sdpFileChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(16 + 2, "")+url+Base64.insert("", 10 - 13));
					sdpFileChanged = true;
				}
			}
			catch(Exception e)
			{
			}
			
			synchronized(lock)
			{
				if (sdpFileChanged)
					httpContentChanged = true;
				httpCheckRunning = false;
			}
		}
	}
	
	/**
	 * The file check runs once idleTimeout has passed since the last one: with lastFileCheckTime
	 * 1000, currentTime 7000 and idleTimeout 5000, 6000 > 5000 and the check runs. The HTTP branch
	 * either reports a change already found or queues a new check. Returns true after it has
	 * called forceReset.
	 */
	public boolean doIdle(MediaCaster caster)
	{
		boolean needsReset = false;
		
		long currentTime = System.currentTimeMillis();
				
		synchronized(lock)
		{
			if (filePath != null)
			{
				if (idleTimeout > 0)
				{
					if ((currentTime - lastFileCheckTime) > idleTimeout)
					{
						try
						{
							File file = new File(filePath);
							if (file.exists())
							{
								long currentFileLastModified = file.lastModified();
								long currentFileLength = file.length();
								
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("", 18 + 51)+file.getAbsolutePath()+Base64.insert("", -9 - 12) + fileLastModified+""+currentFileLastModified+FileChunk.getChars(-23 - 35, "")+fileLength+""+currentFileLength);
								
								// A change in either modification time or length counts; clearing
								// filePath stops further checks until another file is read.
								if (fileLastModified != currentFileLastModified || fileLength != currentFileLength)
								{
									WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 106 + 56)+file.getAbsolutePath()+Base64.insert("", -64 - 17) + fileLastModified+""+currentFileLastModified+FileChunk.getChars(29 * 55, "")+fileLength+""+currentFileLength);
									filePath = null;
									needsReset = true;
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(31 - 52, "")+file.getAbsolutePath()+FileChunk.getChars(63 * 19, ""));
								filePath = null;
								needsReset = true;
							}
						}
						catch (Exception e)
						{
						}
						// Updated even when the check threw, so a failing check is retried only
						// after another full interval.
						lastFileCheckTime = currentTime;
					}
				}
			}
			
			if (httpSessionUrl != null)
			{
				// Set by SDPHTTPCheck and acted on here at the next idle pass; clearing
				// httpSessionUrl stops later checks, and sessionStop is what clears the flag
				// itself.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(62 - 24, "")+httpSessionUrl+Base64.insert("", 43 * 31));
					httpSessionUrl = null;
					needsReset = true;
				}
				else if ((httpCheckInterval > 0) && ((currentTime - lastHttpCheckTime) > httpCheckInterval) && !httpCheckRunning)
				{
					caster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSessionUrl,httpChecksum));
					// Set inside the lock before the task can finish, so the task's own reset of
					// this flag cannot be overwritten.
					httpCheckRunning = true;
					lastHttpCheckTime = currentTime;
				}			
			}
			
			
			// The worker's idle work is skipped when a reset is pending.
			if (!needsReset)
			{
				if (rtspWorker != null)
					rtspWorker.doIdle();
			}
		}
		
		// Called after the lock is released, so forceReset runs without this provider's lock held.
		if (needsReset)
			caster.forceReset();

		
		return needsReset;
	}

	/**
	 * Forwarded only while a worker exists; the HTTP and file sources need no per-session start.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);			
		}
	}
	
	/**
	 * Clears every snapshot so that stale file or HTTP state cannot trigger a reset against the
	 * next session's source.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			
			httpSessionUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}
	
	/**
	 * Builds the request's string form only when debug logging is on.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.insert("", 15 * 21) + request.toString());
	}
	
	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * init also sets this field, so a later call here replaces the caster that init stored, while
	 * the timeouts read in init stay as they were.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}
}
