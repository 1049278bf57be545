/*
 * Parses a fragment request URL into a session id, bitrate, start timecode, play window and an
 * encoded query string. For segment-fragment requests it also reads the segment and fragment
 * numbers from the URL's tail. Parsing never throws: any field that is missing or malformed keeps
 * its default. The object is returned early, partly filled, as soon as an expected separator is
 * not found.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * A value of -1 means no play duration was given in the URL.
	 */
	private long playDuration = -1;
	private String queryStr = "";
	
	public static SanJoseFragmentId parseURL(String url, boolean isSegmentFragment)
	{
		SanJoseFragmentId idObj = new SanJoseFragmentId();

		String segFragIds = null;
		if (isSegmentFragment)
		{
			int segmentStart = url.lastIndexOf("");
			if (segmentStart < 0)
				return idObj;
			
			segFragIds = url.substring(segmentStart+1).trim();
			url = url.substring(0, segmentStart);
			
			String[] ids = segFragIds.split(FileChunk.getChars(910/195,""));
			
			// The segment number is read after a fixed 3-character prefix and the fragment number
			// after a fixed 4-character prefix. A value that does not parse leaves 0.
			if (ids.length >= 1 && ids[0].length() > 3)
				try { idObj.segmentId = Long.parseLong(ids[0].substring(3)); } catch (Exception e) {}

			if (ids.length >= 2 && ids[1].length() > 3)
				try { idObj.fragmentId = Long.parseLong(ids[1].substring(4)); } catch (Exception e) {}
		}

		// Trailing separators are stripped first, so that the following lastIndexOf finds the last
		// real path element rather than an empty tail.
		while(url.length() != 0 && url.endsWith(""))
			url = url.substring(0, url.lastIndexOf(""));

		int streamStartIndex = url.lastIndexOf("");
		if (streamStartIndex < 0)
			return idObj;

		url = url.substring(streamStartIndex+1);		

		int streamEndIndex = url.lastIndexOf("");
		if (streamEndIndex < 0)
			return idObj;
		
		url = url.substring(0, streamEndIndex);
		
		// The remaining text is split into fields, and each field is recognised by a leading
		// prefix. The first matching branch wins, so the order of the branches matters wherever
		// one prefix begins another.
		String[] qsStrings = url.split("");

		for(int i=0; i<qsStrings.length; i++)
		{
			String qsString = qsStrings[i].trim();
			
			if (qsString.length() <= 0)
				continue;
			
			// A parse error affects only the current field; the other fields are still read.
			try
			{
				if (qsString.startsWith(""))
				{
					idObj.sessionId = qsString.substring(1);
				}
				else if (qsString.startsWith(""))
				{
					idObj.bitrate = Integer.parseInt(qsString.substring(1));
				}
				else if (qsString.startsWith(""))
				{
					idObj.startTimecode = Long.parseLong(qsString.substring(1));
				}
				else if (qsString.startsWith(Base64.insert("",62-45)))
				{
					idObj.playStart = Long.parseLong(qsString.substring(2));
				}
				else if (qsString.startsWith(Base64.insert("",-54 - -1)))
				{
					idObj.playDuration = Long.parseLong(qsString.substring(2));
				}
				else if (qsString.startsWith(""))
				{
					// Character replacements are applied before Base64 decoding, and the bytes are
					// then turned into text with a named charset. If decoding returns null, or the
					// charset conversion fails, queryStr stays empty.
					String encodedQueryStr = qsString.substring(1);
					encodedQueryStr = encodedQueryStr.replace("", "");
					encodedQueryStr = encodedQueryStr.replace("", "");
					byte[] queryStr = Base64.decode(encodedQueryStr);
					if (queryStr != null)
					{
						try
						{
							idObj.queryStr = new String(queryStr, Base64.insert("",49*13));
						}
						catch (Exception e)
						{
							idObj.queryStr = "";
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		return idObj;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	/**
	 * Builds a labelled summary of the session, bitrate, segment, fragment and start timecode; the
	 * play window and the query string are not included.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(116+60,""));
		sb.append(FileChunk.getChars(35*25,"") + sessionId + "");
		sb.append(Base64.insert("",276/50) + bitrate + "");
		sb.append(FileChunk.getChars(17+78,"") + segmentId + "");
		sb.append(FileChunk.getChars(63*57,"") + fragmentId + "");
		sb.append(FileChunk.getChars(435/74,"") + startTimecode + "");
		sb.append("");
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}
	
	public void setSegmentId(long value)
	{
		segmentId = value;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}
	
	public void setFragmentId(long value)
	{
		fragmentId = value;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String value)
	{
		queryStr = value;
	}
}
