/*
 * Turns running totals into per-event increments. On each log event it first clears five published
 * global log values. For one event category it reads a client's two byte totals and duration,
 * keyed by client IP plus session ID. For another category it does the same for a stream, keyed by
 * IP, session ID and stream source. It compares these with the totals stored at that key's
 * previous event and publishes the differences as global log values. A particular event type ends
 * tracking for the key.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Log notifier that tracks byte counts and duration per client session and per stream, and
 * publishes the increase since the previous event as global log values.
 */
public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Hold the last seen totals for each key. An entry lives from the first event for its key
	 * until the ending event type removes it.
	 */
	Map<String,ClientLogInfo> clientLogInfos = new HashMap<String,ClientLogInfo>(); 
	Map<String,StreamLogInfo> streamLogInfos = new HashMap<String,StreamLogInfo>();
	
    public void onLog(Level level, String eventId, IMediaStream stream, String eventCategory, String eventType, int percentComplete, String eventMessage)
	{
		try
		{
			// These values are cleared before anything else. So an event outside both categories,
			// or one that throws part way, carries none of the previous event's increments.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(23*3, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-28 -(-25), ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(437/97, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 5+59));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 69+1));
			
			
			if (eventCategory.equals(FileChunk.getChars(1268/225, "")))
			{
				String clientIP = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(3*29, ""));
				// The session ID must be stored as an Integer. If it is absent, calling toString
				// on null throws, and the catch ends the handler with nothing published.
				String clientSessionID = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.insert("",  310 /67))).toString();
				
				String clientIPSessionID = clientIP + "" + clientSessionID;

				// Unboxing a missing value to long throws a NullPointerException, which the catch
				// below swallows.
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.insert("",  9 * 13));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.insert("",  555 / 117));

				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(39*25, ""));
				
				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0;

				ClientLogInfo clientLogInfo = clientLogInfos.get(clientIPSessionID);
				
				// On the first event for a key, the current totals become the baseline and all
				// three increments stay zero.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(csBytes,scBytes,duration);
					clientLogInfos.put(clientIPSessionID, clientLogInfo);
				}
				else
				{
					// Each setter stores the new total and returns how much it grew since the last
					// stored total.
					csBytesInc = clientLogInfo.setCSBytes(csBytes);
					scBytesInc = clientLogInfo.setSCBytes(scBytes);
					
					durationInc = clientLogInfo.setDuration(duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 625 /149), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(17*55, ""), new Long(scBytesInc));
				
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(59+84, ""), new Double(durationInc));
				
				// Removing the entry on this event type means a later session that reuses the same
				// IP and ID starts from a fresh baseline.
				if (eventType.equals(FileChunk.getChars(5*3, "")))
					clientLogInfos.remove(clientIPSessionID);
			}
			else if (eventCategory.equals(FileChunk.getChars(7*39, "")))
			{
				
				String _clientIP = (String)WMSLoggerFactory.getGlobalLogValue(Base64.insert("",  580 /94));
				// Fallback values for the IP, session ID and stream name mean the stream key can
				// be built even when some of these are missing.
				if (_clientIP == null)
					_clientIP = Base64.insert("", 111-63);

				String _clientSessionID = FileChunk.getChars(271/67, "");
				Object tempObj = WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(23*63, ""));
				// The default session ID is replaced only when the global value is present.
				if (tempObj != null)
					_clientSessionID = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 84-33))).toString();

				String _streamName = Base64.insert("",17*5);
				if (stream != null)
					_streamName = stream.getSrc() + "";
				
				String clientIPSessionID = _clientIP + "" + _clientSessionID + "" + _streamName;

				long streamCSBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(335/81, ""));
				long streamSCBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(40 -56, ""));

				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.insert("",  216 /36));
				
				long streamCSBytesInc = 0;
				long streamSCBytesInc = 0;
				double durationInc = 0;

				StreamLogInfo streamLogInfo = streamLogInfos.get(clientIPSessionID);
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(streamCSBytes,streamSCBytes,duration);
					streamLogInfos.put(clientIPSessionID, streamLogInfo);
				}
				else
				{
					streamCSBytesInc = streamLogInfo.setStreamCSBytes(streamCSBytes);
					streamSCBytesInc = streamLogInfo.setStreamSCBytes(streamSCBytes);
					
					durationInc = streamLogInfo.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 81 +15), new Long(streamCSBytesInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1327/241, ""), new Long(streamSCBytesInc));
				
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(15*29, ""), new Double(durationInc));

				if (eventType.equals(FileChunk.getChars(22 -40, "")))
					streamLogInfos.remove(clientIPSessionID);
			}
		}
		catch (Exception e) 
		{ 
			
		}
	}

    /**
     * Per-session snapshot of the last reported totals, used to compute deltas.
     */
    class ClientLogInfo
    {
    	long csBytes = 0;
    	long scBytes = 0;
    	double duration = 0;
    	
    	public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
    		this.scBytes = scBytes;
    		this.duration = duration;
		}

    	/**
    	 * Example: the stored total is 1000 and the new total is 1500, so it returns 500 and
    	 * stores 1500. If the next total is 800, it stores 800 and returns 0, so a reset counter
    	 * never publishes a negative increment.
    	 */
    	public long setCSBytes(long csBytes)
		{
    		long csBytesInc = csBytes - this.csBytes;
    		this.csBytes = csBytes;
    		if (csBytesInc < 0)
    			csBytesInc = 0;
    		return csBytesInc;
		}

    	public long setSCBytes(long scBytes)
		{
    		long scBytesInc = scBytes - this.scBytes;
    		this.scBytes = scBytes;
    		if (scBytesInc < 0)
    			scBytesInc = 0;
    		return scBytesInc;
		}
    	
    	public double setDuration(double duration)
		{
    		double durationInc = duration - this.duration;
    		this.duration = duration;
    		if (durationInc < 0)
    			durationInc = 0;
    		// Rounds to three decimals. Example: an increase of 2.34567 becomes round(2345.67) =
    		// 2346, divided by 1000 gives 2.346.
    		return Math.round(durationInc*1000)/(double)1000;
		}

    }

    /**
     * Mirrors ClientLogInfo for stream totals: it keeps the last totals, and each setter returns
     * the growth clamped at zero.
     */
    class StreamLogInfo
    {
    	long streamCSBytes = 0;
    	long streamSCBytes = 0;
    	double duration = 0;
    	
    	public StreamLogInfo(long streamCSBytes, long streamSCBytes, double duration)
		{
			this.streamCSBytes = streamCSBytes;
    		this.streamSCBytes = streamSCBytes;
    		this.duration = duration;
		}

    	public long setStreamCSBytes(long streamCSBytes)
		{
    		long streamCSBytesInc = streamCSBytes - this.streamCSBytes;
    		this.streamCSBytes = streamCSBytes;
    		if (streamCSBytesInc < 0)
    			streamCSBytesInc = 0;
    		return streamCSBytesInc;
		}

    	public long setStreamSCBytes(long streamSCBytes)
		{
    		long streamSCBytesInc = streamSCBytes - this.streamSCBytes;
    		this.streamSCBytes = streamSCBytes;
    		if (streamSCBytesInc < 0)
    			streamSCBytesInc = 0;
    		return streamSCBytesInc;
		}
    	
    	public double setDuration(double duration)
		{
    		double durationInc = duration - this.duration;
    		this.duration = duration;
    		if (durationInc < 0)
    			durationInc = 0;
    		// Same three-decimal rounding as ClientLogInfo.setDuration.
    		return Math.round(durationInc*1000)/(double)1000;
		}

    }
    
}
