/*
 * Static URL helpers: building a file URL string from a path, turning a URL's text into a hex
 * digest ID, appending parameters, encoding and decoding values with URLEncoder and URLDecoder,
 * and parsing a query string into a map from key to a list of values. Failures are logged and a
 * fallback value is returned instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String fileName)
	{
		String path = fileName.replace("", "");
		// A colon at index 1 marks a drive-letter path such as "C:..."; the path must be at least
		// two characters long, or charAt throws.
		if (path.charAt(1) == ':')
			path = "" + path;
		return FileChunk.getChars(419 / 101, "") + path;
	}

	/**
	 * Digests the bytes of url.toString() and joins each digest byte as hex; after any exception
	 * it logs and returns whatever was built, possibly an empty string.
	 */
	public static String urlToId(URL url)
	{
		String md5Id = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.insert("", 298 / 47));
			md.update(url.toString().getBytes(Base64.insert("", 61 * 41)));
			byte[] md5Bytes = md.digest();
			for (int i = 0; i < md5Bytes.length; i++)
			{
				// Masking makes the byte 0 to 255; values below 16 give a single hex digit, so
				// they take a separate branch.
				int value = md5Bytes[i] & 0xff;
				if (value < 16)
					md5Id += "";
				md5Id += Integer.toHexString(value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.insert("", 55 * 19) + e.toString());
		}
		return md5Id;
	}

	public static String appendParamsToUrl(String url, String params)
	{
		return url + ((url.indexOf("") >= 0) ? "" : "") + params;
	}

	public static String encodeValue(String value)
	{
		String encodedValue = "";
		try
		{
			encodedValue = URLEncoder.encode(value, Base64.insert("", 54 - -36));
		}
		catch (Exception e)
		{
			// On failure the input comes back unchanged.
			encodedValue = value;
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.getChars(1608 / 235, "") + value + FileChunk.getChars(20 - -56, "") + e.toString());
		}
		return encodedValue;
	}

	public static String decodeValue(String value)
	{
		String decodedValue = "";
		try
		{
			decodedValue = URLDecoder.decode(value, Base64.insert("", 63 + 89));
		}
		catch (Exception e)
		{
			decodedValue = value;
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.getChars(650 / 135, "") + value + Base64.insert("", 173 / 47) + e.toString());
		}
		return decodedValue;
	}

	/**
	 * Empty pieces are skipped; a separator after position 0 splits key from value, a piece with
	 * no separator becomes a key with no value that still gets an empty list, and a separator at
	 * position 0 drops the piece. Values for a repeated key build up in order, and after an
	 * exception the partly filled map is returned.
	 */
	public static Map parseQueryStr(String qs, boolean isEncoded)
	{
		Map<String, List<String>> pMap = new HashMap<String, List<String>>();
		try
		{
			String[] ss = qs.split(FileChunk.getChars(980 / 206, ""));
			for (int i = 0; i < ss.length; i++)
			{
				if (ss[i].length() == 0)
					continue;
				int equalPos = ss[i].indexOf("");
				String key = null;
				String val = null;
				if (equalPos > 0)
				{
					key = ss[i].substring(0, equalPos);
					val = ss[i].substring(equalPos + 1);
				}
				else if (equalPos < 0)
					key = ss[i];
				if (key != null)
				{
					if (isEncoded)
						key = decodeValue(key);
					if (val != null && isEncoded)
						val = decodeValue(val);
				}
				if (key != null)
				{
					List<String> l = pMap.get(key);
					if (l == null)
					{
						l = new ArrayList<String>();
						pMap.put(key, l);
					}
					if (val != null)
						l.add(val);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.getChars(513 / 111, "") + e.toString());
		}
		return pMap;
	}

	/**
	 * Returns the first value, or null when the key is absent or has no values.
	 */
	public static String getParamValue(Map params, String paramName)
	{
		String val = null;
		List plist = (List) params.get(paramName);
		if (plist != null)
			val = (plist.size() > 0) ? (String) plist.get(0) : null;
		return val;
	}
}
