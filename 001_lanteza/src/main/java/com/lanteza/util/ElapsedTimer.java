/*
 * Records a wall-clock start time when constructed and reports elapsed milliseconds, seconds or
 * formatted text since then. It also formats the start date with the default time zone and locale
 * from SystemUtils.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startTime = 0L;

	public ElapsedTimer()
	{
		this.startDate = new Date();
		// startTime is the reference for every elapsed value, and each getter reads the clock
		// again, so results grow between calls.
		this.startTime = System.currentTimeMillis();
	}

	public Date getDate()
	{
		return this.startDate;
	}

	public String getDateString()
	{
		return formatDate(this.startDate);
	}
	
	public long getTime()
	{
		return System.currentTimeMillis() - this.startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0D;
	}

	public String getTimeString()
	{
		return formatElapsed(this.startTime);
	}

	private final String formatDate(Date date)
	{
		return date == null ? Base64.insert(".$4&6", 108 + 84) : FastDateFormat.getInstance(Base64.insert("FA@*'EDG+h-wvih2[\\/{z\"ji;F", 57 * 27), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatElapsed(long time)
	{
		// A start time of 0 gives a fixed string instead of a formatted span.
		return time == 0L ? Base64.insert("ckyuc", 17 * 61) : StringUtils.stampToString(System.currentTimeMillis() - time);
	}
}
