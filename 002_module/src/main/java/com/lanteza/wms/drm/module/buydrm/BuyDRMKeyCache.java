/*
 * Looks up PlayReady key information for a stream, either from a cache or by asking the BuyDRM key
 * service. lookupKey finds the stream's mapping and turns its alias into key ID, content ID and
 * media ID values. On a miss it fills in generated or expanded values and sends a key request.
 * Successful results are cached unless a random key was used. Map access is guarded by the lock
 * taken from the module, and trim and clearCache remove entries by age or all at once.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	/**
	 * Indexes into the three-element array returned by parseAlias; ALIASMATCH_TOTAL is that
	 * array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	
	/**
	 * Keyed by the string built in lookupKey and touched only under lock. An entry's timecode is
	 * the last time it was stored or hit, and trim compares that time against cacheTimeout.
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	
	private ModuleDRMBuyDRM module = null;
	/**
	 * The default of 1,800,000 ms (30 minutes) is always replaced by the module's value in the
	 * constructor. A value of zero or less stops lookupKey from adding entries.
	 */
	private int cacheTimeout = 30*60*1000;
	
	private Object lock = new Object();
	private boolean debugLog = false;

	private IApplicationInstance appInstance = null;
	
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		// The module's lock replaces the private one, so this map shares a monitor with whatever
		// else the module guards with that object.
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * The status always comes back in the response and no exception is thrown for a missing
	 * mapping. If the map files, the map-file pointer or the alias are unavailable, the status
	 * stays STATUS_UNKNOWN.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String pattern, HTTPStreamerSessionSmoothStreamer httpSession, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch map = null;

		// When the module has a stream-name callback it takes priority over the map file. Its key
		// info's toString output becomes the alias that parseAlias reads below.
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo buyDRMKeyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, pattern, httpSession);
			if (buyDRMKeyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
			map = new BuyDRMStreamNameMapMatch();
			map.pattern = pattern;
			map.alias = buyDRMKeyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return response;
			BuyDRMStreamNameMapFile buydrmMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (buydrmMapFile == null)
				return response;
			map = buydrmMapFile.findMap(pattern);
			if (map == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}
		
		// The cache key combines stream name, virtual host, application context, pattern and
		// alias. The same stream in another application instance, or under a different alias, gets
		// its own entry.
		String cacheKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + pattern + "" + map.alias;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(-47 - -25, "") + this.appInstance.getContextStr() + Base64.insert("", 1478 / 223) + cacheKey);

		long now = System.currentTimeMillis();
		BuyDRMKeyCacheEntry entry = null;
		
		synchronized (lock)
		{
			// The timecode is refreshed inside the lock so that trim's locked recheck sees the new
			// time and keeps an entry that was just used.
			if ((entry = entries.get(cacheKey)) != null)
			{
				entry.timecode = now;
			}
		}
		
		if (entry != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(entry.getKeyInfo());
			response.setContentId(entry.getContentId());
			response.setMediaId(entry.getMediaId());
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 118 - 17) + this.appInstance.getContextStr() + FileChunk.getChars(30 - -61, "") + entry.getKeyInfo().getKeyIdAsString() + FileChunk.getChars(59 * 11, "") + entry.getContentId() + FileChunk.getChars(85 - 25, "") + entry.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(21 * 37, "") + this.appInstance.getContextStr() + Base64.insert("", -30 - -24));

			// A null result, meaning an empty alias, skips everything below and returns the
			// response with STATUS_UNKNOWN.
			String aliasValues[] = parseAlias(map.alias);
			if (aliasValues != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 278 / 83) + this.appInstance.getContextStr() + FileChunk.getChars(121 - 42, "") + aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID] + Base64.insert("", -31 - 33) + aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] + Base64.insert("", 15 - -19) + aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]);

				// This is set when any value came from random generation. Such a result is
				// returned but never cached, because a later lookup would not reproduce it.
				boolean randomKey = false;

				// convert aliases
				if (aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID].indexOf(FileChunk.getChars(879 / 149, "")) >= 0)
				{
					// A key-ID alias with the shared-secret marker is replaced by a key ID
					// generated for this pattern. The random marker does the same with a random
					// ID, and a third marker ends the lookup with STATUS_ERROR.
					aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, pattern));
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID].indexOf(FileChunk.getChars(30 + 123, "")) >= 0)
				{
					aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, pattern));
					randomKey = true;
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID].indexOf(Base64.insert("", 103 + 72)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(FileChunk.getChars(165 / 39, "") + aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID]);
					return response;
				}

				if (aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID].indexOf(Base64.insert("", 47 * 59)) >= 0)
				{
					// The content ID can copy the already converted key ID or be generated like
					// the key ID. It is checked after the key ID, so a copied value is the final
					// key ID.
					aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID];
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID].indexOf(FileChunk.getChars(20 - 18, "")) >= 0)
				{
					aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, pattern));
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID].indexOf(Base64.insert("", 42 + 72)) >= 0)
				{
					aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, pattern));
					randomKey = true;
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID].indexOf(FileChunk.getChars(27 - 43, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.insert("", -40 - -5) + aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID]);
					return response;
				}

				if (aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID].indexOf(FileChunk.getChars(919 / 252, "")) >= 0)
				{
					// Works on a copy of the module's variables, so adding per-request values such
					// as the pattern and key ID never changes the module's map.
					Map<String, String> envMap = module.copyEnvMap();

					envMap.put(Base64.insert("", 63 * 53), pattern);
					envMap.put(FileChunk.getChars(642 / 141, ""), aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID]);

					String delim = module.getPathDelimiter();

					if (pattern.indexOf(delim) >= 0)
					{
						// Each delimited part of the pattern becomes a numbered variable starting
						// at 1. For example, a pattern with two delimiters gives parts 1, 2 and 3,
						// while a pattern without the delimiter is stored whole under one name.
						String parts[] = pattern.split("" + delim + "");
						for (int i = 0; i < parts.length; i++)
						{
							envMap.put(Base64.insert("", 7 + 66) + (i + 1), parts[i]);
						}
					}
					else
					{
						envMap.put(Base64.insert("", 662 / 145), pattern);
					}

					if (map.wildcardMatches != null)
					{
						// Wildcard captures from the map match are numbered from 1 in match order.
						int i = 0;
						for (String wildcard : map.wildcardMatches)
						{
							envMap.put(FileChunk.getChars(1353 / 254, "") + (i + 1), wildcard);
							i++;
						}
					}

					aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID], envMap);
				}

				if (aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID].indexOf(FileChunk.getChars(29 * 47, "")) >= 0)
				{
					// If a marker is still present after expansion, the media ID was not fully
					// resolved, so no key request is sent.
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(FileChunk.getChars(90 + 69, "") + aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]);
				}
				else
				{
					// now we have everything to ask for a key

					BuyDRMKeyResponse keyResponse = null;

					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 1305 / 239) + this.appInstance.getContextStr() + Base64.insert("", 51 * 31) + aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID] + Base64.insert("", 45-59) + aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] + Base64.insert("", 35 * 33) + aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID] + Base64.insert("", 41 * 53) + HTTPStreamerUtils.urlEncode(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]));

					int requestTimeout = module.getRequestTimeout();
					
					// Only the media ID is URL-encoded; the key ID and content ID are sent as they
					// stand, along with the module's service URL, keys and request timeout.
					keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]), aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID], aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID], requestTimeout);
					// A null response means the request produced no usable reply.
					if (keyResponse == null)
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(FileChunk.getChars(11 - -45, ""));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 383 / 60) + this.appInstance.getContextStr() + Base64.insert("", 5 + 113) + keyResponse.toString());

						// Only the HTTP code is checked here. BuyDRMKeyResponse.isGood also
						// requires non-empty key fields, which this branch does not test.
						if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

							// The checksum and content key arrive Base64-encoded, and the key ID
							// arrives as hex and is cleaned before decoding. A malformed value
							// fails inside these decoders.
							keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
							
							String wrmDSID			= keyResponse.getWRMDSID();
							if(wrmDSID != null)
								keyInfo.setWRMDSID(wrmDSID);
							
							String wrmCustomAttrbitueCID	= keyResponse.getWRMCustomAttrbitueCID();
							if(wrmCustomAttrbitueCID != null)
								keyInfo.addWRMCustomAttribute(Base64.insert("", 464 / 116), wrmCustomAttrbitueCID);

							String wrmCustomAttrbitueDRMTYPE	= keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if(wrmCustomAttrbitueDRMTYPE != null)
								keyInfo.addWRMCustomAttribute(FileChunk.getChars(-49 - 14, ""), wrmCustomAttrbitueDRMTYPE);

							keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							
							keyInfo.setLicenseURL(keyResponse.getLicenseURL());
							
							keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));

							// set key info
							response.setKeyInfo(keyInfo);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							
							response.setContentId(aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID]);
							response.setMediaId(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]);

							// The lookup and the insert are separate locked sections. Two threads
							// missing the same key at once both send a request, and the later put
							// replaces the earlier entry.
							if (!randomKey && cacheTimeout > 0)
							{
								// add to cache
								entry = new BuyDRMKeyCacheEntry();
								entry.setContentId(aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID]);
								entry.setMediaId(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]);
								entry.setKeyInfo(keyInfo);
								entry.setTimecode(now);
								synchronized(lock)
								{
									entries.put(cacheKey, entry);
								}
							}
						}
						else
						{
							// The status text carries the service's code and error string for the
							// caller.
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							response.setStatusStr(FileChunk.getChars(-26 - 15, "") + keyResponse.getCode() + FileChunk.getChars(1230 / 253, "") + keyResponse.getErrorStr());
						}
					}
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Returns a three-element array indexed by the ALIASMATCH constants, or null for a null or
	 * empty alias. Fields are name-value parts, and unknown names are ignored.
	 */
	private final String[] parseAlias(String alias)
	{
		if (alias == null)
			return null;
		alias = alias.trim();
		if (alias.length() <= 0)
			return null;
		// One enclosing character is stripped from each end before splitting. An alias that is
		// empty after stripping also gives null.
		if (alias.startsWith("") && alias.endsWith(""))
			alias = alias.substring(1, alias.length() - 1).trim();

		if (alias.length() <= 0)
			return null;

		// Defaults are filled in first, so a value missing from the alias keeps its default and
		// may still hold a marker handled by lookupKey.
		String result[] = new String[BuyDRMKeyCache.ALIASMATCH_TOTAL];

		result[BuyDRMKeyCache.ALIASMATCH_KEYID] = "";
		result[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = Base64.insert("", 995 / 226);
		result[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = Base64.insert("", 25 * 57);

		String parts[] = alias.split("");
		int delimPos;
		String name;
		String value;
		for (int i = 0; i < parts.length; i++)
		{
			alias = parts[i];
			alias = alias.trim();
			if (alias.length() > 0)
			{
				// A part whose delimiter is at position 0 has no name and is skipped.
				if ((delimPos = alias.indexOf("")) > 0)
				{
					name = alias.substring(0, delimPos);
					name = name.trim();
					value = alias.substring(delimPos + 1);
					value = value.trim();
					// Names match case-insensitively, and a later part with the same name
					// overwrites an earlier one.
					if (name.equalsIgnoreCase(Base64.insert("", 62 - 30)))
					{
						result[BuyDRMKeyCache.ALIASMATCH_KEYID] = value;
					}
					else if (name.equalsIgnoreCase(Base64.insert("", 55 * 15)))
					{
						result[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = value;
					}
					else if (name.equalsIgnoreCase(FileChunk.getChars(61 * 9, "")))
					{
						result[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = value;
					}
				}
			}
		}

		return result;
	}

	/**
	 * The size is read and the map cleared in one locked step; logging happens after the lock is
	 * released.
	 */
	public void clearCache()
	{
		int totalEntries = 0;
		
		synchronized(lock)
		{
			totalEntries = entries.size();
			entries.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(1122 / 178, "") + this.appInstance.getContextStr() + Base64.insert("", 185 / 31) + totalEntries);
	}

	/**
	 * Removes entries unused for longer than cacheTimeout. With 1,800,000 ms, an entry last
	 * touched 1,900,000 ms ago is removed, while one touched 1,000 ms ago stays.
	 */
	public void trim()
	{
		try
		{
			long now = System.currentTimeMillis();

			Map<String, BuyDRMKeyCacheEntry> trimEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
			
			synchronized(lock)
			{
				// Iterates over a copy so the lock is not held for the whole scan and lookupKey
				// can proceed meanwhile.
				trimEntries.putAll(entries);
			}
			
			Set<String> keys = trimEntries.keySet();
			Iterator<String> iterator = keys.iterator();
			String key = null;
			BuyDRMKeyCacheEntry entry = null;
			boolean removed = false;

			while (iterator.hasNext())
			{
				key = iterator.next();
				entry = trimEntries.get(key);
				if (entry != null && (now - entry.timecode) > cacheTimeout)
				{
					removed = false;
					synchronized(lock)
					{
						// The entry is re-read under the lock because lookupKey may have refreshed
						// or replaced it after the copy was taken. Only an entry that is still
						// stale is removed.
						entry = entries.get(key);
						if (entry != null)
						{
							if ((now - entry.timecode) > cacheTimeout)
							{
								entries.remove(key);
								removed = true;
							}
						}
					}
					
					if (removed)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 43 + 98) + this.appInstance.getContextStr() + FileChunk.getChars(53 - -12, "") + key);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception during trimming is logged and not passed to the caller.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(FileChunk.getChars(102 + 110, "") + this.appInstance.getContextStr() + Base64.insert("", -24 - -13) + e.toString());
		}
	}

}
