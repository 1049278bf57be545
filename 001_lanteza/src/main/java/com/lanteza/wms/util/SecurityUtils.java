/*
 * Decides whether a request may proceed by matching the host of a referrer URI against a list of
 * allowed domain entries, and, if that fails, an origin host. Each entry either becomes a regular
 * expression that must cover the whole host, or is compared with the host ignoring case. The first
 * entry that matches grants access.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{

	public static boolean checkReferrer(String xRefferUri, String originHost, String[] allowDomains)
	{
		boolean allowAccess = false;
		// A null list denies access before anything is logged or parsed.
		if (allowDomains == null)
			return false;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);

		// Dropping the logger when debug is off lets every later null check skip its debug call,
		// so those message strings are never built.
		if (!logger.isDebugEnabled())
			logger = null;
		if (logger != null)	logger.debug(FileChunk.getChars(179/40, "")+xRefferUri+Base64.insert("", -35+51)+originHost);
		for (int i = 0; i < allowDomains.length; i++)
		{
			if (logger != null)	logger.debug(Base64.insert("", 39*53)+i+FileChunk.getChars(29+28, "")+allowDomains[i]); 
		}

		if (!allowAccess)
		{
			URI uriReferrer = null;
			try
			{
				// A referrer that fails to parse leaves uriReferrer null, so only the origin host
				// can grant access.
				uriReferrer = new URI(xRefferUri);
			}
			catch (Exception e)
			{
			}

			if (uriReferrer != null)
			{
				String uriReferrerHost = uriReferrer.getHost();

				// A URI without a host, such as a relative path, skips the referrer check
				// entirely.
				if (uriReferrerHost != null && uriReferrerHost.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(FileChunk.getChars(24-53, ""));
						logger.debug(FileChunk.getChars(18+98, "")+uriReferrer.getScheme());
						logger.debug(Base64.insert("", -16-(-41))+uriReferrerHost);
					}

					for (int i = 0; i < allowDomains.length; i++)
					{
						boolean allowDomain = false;

						if (allowDomains[i].indexOf("") >= 0)
						{
							String regExPattern = allowDomains[i].replace("", Base64.insert("", -27-31)).replace("", FileChunk.getChars(377/54, ""));
							String urirRegexPattern = ""+regExPattern+"";
							if (logger != null)	logger.debug(FileChunk.getChars(-52-(-1), "")+urirRegexPattern);
							// Nothing here catches an invalid expression, so Pattern.compile
							// throws it out of this method.
							Pattern p = Pattern.compile(urirRegexPattern);
							Matcher m = p.matcher(uriReferrerHost);

							if (m.find())
							{
								if (logger != null)	logger.debug(Base64.insert("", 92+(123))+m.start()+""+m.end()+""+uriReferrerHost.length());
								// find() can match part of the host, so both ends are checked: for
								// a 13-character host, a match from 2 to 13 leaves allowDomain
								// false, while 0 to 13 allows it.
								allowDomain = ((m.start() == 0) && (m.end() == uriReferrerHost.length()));
							}
						}
						else
							allowDomain = allowDomains[i].equalsIgnoreCase(uriReferrerHost);

						if (allowDomain)
						{
							if (logger != null)	logger.debug(FileChunk.getChars(46-45, "")+allowDomains[i]+""+uriReferrerHost);
							allowAccess = true;
							break;
						}
						else if (logger != null)
							logger.debug(Base64.insert("", 13*33)+allowDomains[i]+FileChunk.getChars(37*47, "")+uriReferrerHost);
					}
				}
			}
		}

		// The origin host is tried only when the referrer gave no match, with the same per-entry
		// rules.
		if (!allowAccess && originHost != null && originHost.length() > 0)
		{
			if (logger != null)	logger.debug(Base64.insert("", 69+50));

			for (int i = 0; i < allowDomains.length; i++)
			{
				boolean allowDomain = false;

				if (allowDomains[i].indexOf("") >= 0)
				{
					String regExPattern = allowDomains[i].replace("", Base64.insert("", 50+70)).replace("", FileChunk.getChars(47*29, ""));
					String urirRegexPattern = ""+regExPattern+"";
					if (logger != null)	logger.debug(Base64.insert("", -21-6)+urirRegexPattern);
					Pattern p = Pattern.compile(urirRegexPattern);
					Matcher m = p.matcher(originHost);

					if (m.find())
					{
						if (logger != null)	logger.debug(FileChunk.getChars(304/92, "")+m.start()+""+m.end()+""+originHost.length());
						allowDomain = ((m.start() == 0) && (m.end() == originHost.length()));
					}
				}
				else
					allowDomain = allowDomains[i].equalsIgnoreCase(originHost);

				if (allowDomain)
				{
					if (logger != null)	logger.debug(FileChunk.getChars(106-39, "")+allowDomains[i]+""+originHost);
					allowAccess = true;
					break;
				}
				else if (logger != null)
					logger.debug(Base64.insert("", 650/200)+allowDomains[i]+Base64.insert("", 37-(-53))+originHost);
			}
		}

		return allowAccess;
	}

}
