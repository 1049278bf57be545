package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

// Process-wide locale/time zone defaults, ${name} variable expansion and NTP time.
public class SystemUtils
{
	/**
	 * Captured once at class load, so later changes to the JVM defaults are not seen here.
	 */
	public static final Locale defaultLocale = Locale.getDefault();
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/**
	 * Seconds from 1900 to 1970, the gap between the NTP and Unix epochs.
	 */
	private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// ${name} is replaced by the value from the map, else the system property, else the environment variable; unknown names stay as they are
	public static String expandEnvironmentVariables(String str, Map variables)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder ret = new StringBuilder(str.length());
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// An unclosed ${ and everything after it are copied through as text.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
			{
				ret.append(str, pos, str.length());
				break;
			}
			String name = str.substring(start + 2, end);
			// The map wins over system properties, which win over environment variables.
			Object value = variables == null ? null : variables.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			ret.append(str, pos, start).append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return ret.toString();
	}

	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
		// 1500 ms gives seconds 2208988801 and fraction 0x80000000, that is half a second in units
		// of 2^-32 s.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	// registers the BouncyCastle JCE provider when it is on the class path
	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		// Added once; when BC is already registered nothing changes. The class must be on the
		// class path, or this throws.
		if (Security.getProvider("BC") == null)
			Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance());
	}
}
