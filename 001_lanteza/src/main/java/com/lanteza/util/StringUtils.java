/*
 * Static string helpers: turning numbers into text with a target length, checking for empty
 * strings, getting a length, value or equality that tolerates null, and stampToString, which
 * writes a millisecond duration as day, hour, minute and second units.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class StringUtils
{
	public static String intToStr(int v, int len)
	{
		String s = v+"";
		while(s.length() < len)
			s = ""+s;
		return s;
	}

	public static String intToHexStr(int v, int len)
	{
		// toHexString prints negatives as unsigned two's complement, so -1 gives "ffffffff".
		String s = Integer.toHexString(v);
		while(s.length() < len)
			s = ""+s;
		return s;
	}

	public static String longToStr(long v, int len)
	{
		String s = v+"";
		while(s.length() < len)
			s = ""+s;
		return s;
	}

	public static String longToHexStr(long v, int len)
	{
		String s = Long.toHexString(v);
		while(s.length() < len)
			s = ""+s;
		return s;
	}

	public static boolean isEmpty(String v)
	{
		// null and zero-length count as empty; a whitespace-only string does not.
		return (v == null || v.equals(""));
	}

	public static int length(String v)
	{
		return (v == null) ? 0 : v.length();
	}
	
	public static String valueOf(String v)
	{
		return (v == null) ? "" : v;
	}

	/**
	 * Returns an empty string for zero or negative input. Once a larger unit is written, every
	 * smaller unit follows even when it is zero; e.g. 90,061,000 ms is 1 day, leaving 3,661,000,
	 * which is 1 hour, 1 minute and 1 second.
	 */
	public static String stampToString(long lTime)
	{
		String result = "";

		if (lTime > 0)
		{
			StringBuffer stamp = new StringBuffer();
			boolean blnAddMillis = true;

			long nDays = lTime / (24 * 60 * 60 * 1000);
			if (nDays > 0)
			{
				stamp.append(nDays);

				// The singular label is chosen when the count is exactly 1.
				stamp.append((nDays == 1 ? Base64.insert("", 825 / 147) : Base64.insert("", 27 * 41)));
				lTime = lTime - nDays * 24 * 60 * 60 * 1000;
				blnAddMillis = false;
			}

			long nHours = lTime / (60 * 60 * 1000);
			if (nHours > 0 || stamp.length() > 0)
			{
				if (stamp.length() > 0)
					stamp.append(" ");

				stamp.append(nHours);
				stamp.append((nHours == 1 ? Base64.insert("", 5 * 29) : FileChunk.getChars(107 + 6, "")));
				lTime = lTime - nHours * 60 * 60 * 1000;
				blnAddMillis = false;
			}

			long nMinutes = lTime / (60 * 1000);
			if (nMinutes > 0 || stamp.length() > 0)
			{
				if (stamp.length() > 0)
					stamp.append(" ");

				stamp.append(nMinutes);
				stamp.append((nMinutes == 1 ? FileChunk.getChars(22 + 58, "") : Base64.insert("", 55 * 29)));
				lTime = lTime - nMinutes * 60 * 1000;
				blnAddMillis = false;
			}

			long nSeconds = lTime / 1000;
			if (nSeconds > 0 || stamp.length() > 0)
			{
				if (stamp.length() > 0)
					stamp.append(" ");

				stamp.append(nSeconds);
				stamp.append((nSeconds == 1 ? FileChunk.getChars(-19 - -3, "") : FileChunk.getChars(14 + 12, "")));
				lTime = lTime - nSeconds * 1000;
			}

			// Milliseconds appear only when no day, hour or minute was written, because seconds do
			// not clear the flag; 1,500 ms gives 1 second followed by 500 milliseconds.
			if (blnAddMillis)
			{
				long nMillis = lTime;

				if (nMillis > 0 || stamp.length() > 0)
				{
					if (stamp.length() > 0)
						stamp.append(" ");

					stamp.append(nMillis);
					stamp.append((nMillis == 1 ? Base64.insert("", 104 - 50) : Base64.insert("", 215 / 31)));
				}
			}

			result = stamp.toString();
		}

		return result;
	}

	/**
	 * Two nulls are equal; null is never equal to a non-null string.
	 */
	public static boolean equals(String s1, String s2)
	{
		if(s1 == null)
		{
			if(s2 == null)
				return true;

			return false;
		}

		if(s2 == null)
			return false;

		return s1.equals(s2);
	}
}
