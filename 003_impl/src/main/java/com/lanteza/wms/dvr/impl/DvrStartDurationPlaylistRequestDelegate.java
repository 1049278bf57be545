/*
 * Builds DVR playlist requests in DVR time scale, first from the base class's default range for
 * one or several stores, then through applyQueryRange. That method copies the default range into a
 * new request and reads from the DVR properties which query parameters hold the start and the
 * duration, plus a request-logging switch. It then replaces the start, and then the end, only when
 * the parsed value falls inside the default range. The default request is used only for comparison
 * and is never modified.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Narrows the default playlist range using a start time and a duration taken from the request's query parameters.
 * Values outside the default range are ignored.
 */
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> ownClass = DvrStartDurationPlaylistRequestDelegate.class;
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	/**
	 * Shared instance state, overwritten on every applyQueryRange call; its current value is the
	 * default when the property is absent.
	 */
	private boolean logRequests = false;

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore recorder, Map<String, String> params)
	{
		return applyQueryRange(appCtx, params, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, recorder));
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> recorders, Map<String, String> params)
	{
		return applyQueryRange(appCtx, params, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, recorders));
	}
	
	/**
	 * Returns a fresh request, so the caller's default request keeps its original range.
	 */
	private final DvrPlaylistRequest applyQueryRange(IHTTPStreamerApplicationContext appCtx, Map<String, String> params, DvrPlaylistRequest dvrPlaylistRequest)
	{
		DvrPlaylistRequest rv = new DvrPlaylistRequest();
		if (dvrPlaylistRequest != null)
		{
			rv.setPlaylistEnd(dvrPlaylistRequest.getPlaylistEnd());
			rv.setPlaylistStart(dvrPlaylistRequest.getPlaylistStart());
		}
		
		WMSProperties props = getDvrProperties(appCtx);
		// The property values name the query parameters to read; the constants are used when the
		// properties are not set.
		String startParam = props.getPropertyStr(FileChunk.getChars(5 * 59,""), DVR_QUERYSTR_PLAYLIST_START);
		String durParam = props.getPropertyStr(FileChunk.getChars(562 / 88,""), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.insert("",588 / 185), logRequests);

		String defaultStartValue = params.get(startParam);
		String defaultDurValue = params.get(durParam);
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.insert("",53 - -38), FileChunk.getChars(-12 - -58,""), startParam, defaultStartValue, durParam, defaultDurValue));
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.getChars(17 + 110,""), Base64.insert("",378 / 69), dvrPlaylistRequest));
		}
		
		// The start is accepted only when it is no earlier than the default start and, if the
		// default has an end, no later than it. For example, with a default of 1000 to 5000, a
		// start of 2000 is kept, while 500 or 6000 leave the start at 1000. A value that does not
		// parse as a long is skipped silently by the empty catch.
		if (defaultStartValue != null)
		{
			try
			{
				long st = Long.parseLong(defaultStartValue);
				if (st < dvrPlaylistRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(37 * 21,""), FileChunk.getChars(704 / 123,""), st, dvrPlaylistRequest.getPlaylistStart()));
				}
				else if (dvrPlaylistRequest.hasSpecifiedEnd() && st > dvrPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(23 * 31,""), Base64.insert("",9 * 9), st, dvrPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					rv.setPlaylistStart(st);
				}
			}
			catch (Exception e)
			{
			}
		}

		// The end is computed from the request's start after the start step, whether it was
		// accepted or left at the default. With a default of 1000 to 5000, start=2000 and
		// duration=1500 give an end of 3500. A rejected start of 500 with duration 1500 gives
		// 1000+1500=2500. A duration that pushes the end past 5000 is ignored.
		if (defaultDurValue != null)
		{
			try
			{
				long dur = Long.parseLong(defaultDurValue);
				long end = rv.getPlaylistStart() + dur;
				if (end < dvrPlaylistRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.insert("",1525 / 238), FileChunk.getChars(74 + 11,""), end, dvrPlaylistRequest.getPlaylistStart()));
				}
				else if (dvrPlaylistRequest.hasSpecifiedEnd() && end > dvrPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(300 / 54,""), FileChunk.getChars(13 * 53,""), end, dvrPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					rv.setPlaylistEnd(end);
				}
			}
			catch (Exception e)
			{
			}
		}

		// Logs the final range so it can be compared with the default logged above.
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.getChars(96 + 34,""), FileChunk.getChars(59 * 25,""), rv));
		}
		
		return rv;
	}
	
}
