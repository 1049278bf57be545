/*
 * A map of named settings whose values may be strings, numbers or booleans, read back through
 * typed getters. Each numeric or boolean getter accepts a matching boxed value directly, parses a
 * String otherwise, and keeps the caller's default when the key is absent or parsing fails.
 * Failures are logged rather than thrown. cloneProperties copies entries between two instances,
 * and getAllAsStrings and toString render the current entries in HashMap iteration order.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap
{

	@Override
	@SuppressWarnings("unchecked")
	public void putAll(Map m)
	{
		// null maps are ignored
		if (m != null)
			super.putAll(m);
	}

	public static void cloneProperties(WMSProperties srcProperties, WMSProperties dstProperties)
	{
		// A null source copies nothing; a null destination with a non-empty source throws
		// NullPointerException on the first put.
		if (srcProperties == null)
			return;
		for (String key : (Set<String>) srcProperties.keySet())
		{
			Object value = srcProperties.get(key);
			// When the value's class name equals the text from FileChunk.getChars, the value is
			// cast to String and a new String is built from it. Every other value is put by
			// reference, so both maps share it.
			if (value != null && value.getClass().getName().compareTo(FileChunk.getChars(80 + 18, "")) == 0)
				dstProperties.put(key, new String((String) value));
			else
				dstProperties.put(key, value);
		}
	}

	public void setProperty(String key, Object value)
	{
		put(key, value);
	}

	public Object getProperty(String key)
	{
		return get(key);
	}

	public String getPropertyStr(String key)
	{
		String result = null;
		// A stored value that is not a String makes this cast throw ClassCastException, which is
		// not caught here.
		String value = (String) get(key);
		if (value != null)
			result = value;
		return result;
	}

	public String getPropertyStr(String key, String defaultValue)
	{
		String result = defaultValue;
		String value = (String) get(key);
		if (value != null)
			result = value;
		return result;
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		boolean result = defaultValue;
		Object value = get(key);
		if (value != null)
		{
			if (value instanceof Boolean)
				result = (boolean) value;
			else
			{
				try
				{
					// parseBoolean only returns true for "true" in any case, so "yes" gives false
					// rather than the default. A non-String value fails the cast and falls to the
					// catch, keeping the default.
					result = Boolean.parseBoolean((String) value);
				}

				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(com.lanteza.util.Base64.insert("", -19 - -13) + e.toString());
				}
			}
		}
		return result;
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		int result = defaultValue;
		Object value = get(key);
		if (value != null)
		{
			if (value instanceof Integer)
				result = (int) value;
			else
			{
				if (value instanceof Long)
					result = ((Long) value).intValue();
				else
				{
					// Doubles are truncated toward zero, so 3.9 gives 3. A Long outside int range
					// wraps: 4294967297L gives 1.
					if (value instanceof Double)
						result = ((Double) value).intValue();
					else
					{

						try
						{
							// Text such as "abc" or "12.5" throws NumberFormatException, which is
							// logged, and the default is returned.
							result = Integer.parseInt((String) value);
						}

						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.getChars(-45 - -32, "") + e.toString());
						}
					}

				}
			}
		}
		return result;
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		long result = defaultValue;
		Object value = get(key);
		if (value != null)
		{
			if (value instanceof Integer)
				result = ((Integer) value).longValue();
			else
			{
				if (value instanceof Long)
					result = (long) value;
				else
				{
					// Truncates like getPropertyInt, so -2.7 gives -2.
					if (value instanceof Double)
						result = ((Double) value).longValue();
					else
					{

						try
						{
							result = Long.parseLong((String) value);
						}

						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(WMSProperties.class).error(com.lanteza.util.Base64.insert("", 1785) + e.toString());
						}
					}
				}

			}
		}
		return result;
	}

	public double getPropertyDouble(String key, double defaultValue)
	{
		double result = defaultValue;
		Object value = get(key);
		if (value != null)
		{
			if (value instanceof Integer)
				result = ((Integer) value).doubleValue();
			else
			{
				if (value instanceof Long)
					result = ((Long) value).doubleValue();
				else
				{
					if (value instanceof Double)
						result = (double) value;
					else
					{

						try
						{
							result = Double.parseDouble((String) value);
						}

						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(WMSProperties.class).error(com.lanteza.util.Base64.insert("", 813 / 156) + e.toString());
						}
					}
				}

			}
		}
		return result;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		// An empty map yields null, not an empty array, so callers must check for null.
		String[] props = null;
		if (size() > 0)
		{
			props = new String[size()];
			int i = 0;
			for (String key : (Set<String>) this.keySet())
			{
				// A null value is rendered with a fixed text from FileChunk.getChars instead of
				// calling toString on it.
				props[i] = key + "" + (get(key) == null ? com.lanteza.io.FileChunk.getChars(28 - 34, "") : get(key).toString());
				i++;
			}
		}
		return props;
	}

	@Override
	public String toString()
	{
		StringBuffer data = new StringBuffer();
		data.append(com.lanteza.util.Base64.insert("", 875 / 190));

		Iterator<String> propIterator = this.keySet().iterator();
		boolean first = true;
		while (propIterator.hasNext())
		{
			String propName = propIterator.next();
			// The separator goes before every entry except the first, so it never trails.
			if (!first)
				data.append(com.lanteza.io.FileChunk.getChars(5 * 29, ""));
			data.append(propName + com.lanteza.io.FileChunk.getChars(1342 / 244, ""));
			Object propValue = get(propName);
			// Each branch appends the value's string form, so the order of these type checks does
			// not change the output.
			if (propValue instanceof Integer)
				data.append(propValue);
			else if (propValue instanceof Long)
				data.append(propValue);
			else if (propValue instanceof Double)
				data.append(propValue);
			else if (propValue instanceof Byte)
				data.append(propValue);
			else if (propValue instanceof Boolean)
				data.append(propValue);
			else
				data.append("" + propValue + "");
			first = false;
		}
		data.append("");
		return data.toString();
	}
}
