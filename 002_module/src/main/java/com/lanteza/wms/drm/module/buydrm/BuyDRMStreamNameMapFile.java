/*
 * Loads a text file of stream-name and alias pairs and answers lookups for a stream name,
 * reloading the file when its timestamp or length changes. loadMap rebuilds the alias list and the
 * exact-name map, then decides whether lookups use that map or scan all entries in file order with
 * wildcard matching. findMap is synchronized and calls reloadIfChanged first, which checks the
 * file at most once per 2000 ms through needReload. A last entry with the default pattern is tried
 * after an exact-map lookup fails, and each hit comes back as a new BuyDRMStreamNameMapMatch.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	
	
	/**
	 * Timestamp and length recorded at the end of each load; needReload compares the file's
	 * current values against these.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File mapFile = null;
	
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		public StreamAlias (String pattern, String alias) {
			this.pattern = pattern;
			this.alias = alias;
		}
		public String toString() {
			return Base64.insert("",45*59) + pattern + FileChunk.getChars(19-59,"") + alias + FileChunk.getChars(631/155,"");
		}
	}
	
	private List <StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map <String, StreamAlias>aliasByName = new HashMap<String,StreamAlias>();
	private boolean useExactMap = true;
	private boolean hasDefaultAlias = false;
	/**
	 * -1 means never checked, so the first needReload call always compares the file's state.
	 */
	private long lastCheckTime = -1;

	public BuyDRMStreamNameMapFile(File mapFile) {
		this.mapFile = mapFile;
		loadMap();
	}
	
	/**
	 * Clears all derived state before parsing, so a reload never keeps entries from the previous
	 * contents. If reading fails, the error is logged and whatever was parsed before the failure
	 * stays in use. The timestamp and length are still recorded, so a failed load is not retried
	 * until the file changes again.
	 */
	private final void loadMap() {
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.getChars(-64 - -5,"") + mapFile.getAbsolutePath());
		aliases.clear();
		aliasByName.clear();
		useExactMap = true;
		hasDefaultAlias = false;
		String nameDelimeter =  BuyDRMStreamNameMapFiles.getNameDelimeter();
		int wildCardStreamCount = 0;
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(mapFile));
			String line;
			while((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(""))
					continue;
				if (line.length() == 0)
					continue;
				String channel = null;
				String keyset = null;
				// Splits at the first delimiter only, so later delimiters stay in the alias; lines
				// without a delimiter are skipped.
				int pos = line.indexOf(nameDelimeter);
				if (pos >= 0) {
					channel = line.substring(0,pos).trim();
					keyset = line.substring(pos+1).trim();
				}
				if (channel == null || keyset == null)
					continue;
				StreamAlias sa = new StreamAlias(channel,keyset);
				aliases.add(sa);
				if (channel.indexOf("")>=0) {
					wildCardStreamCount++;
				}
				else {
					aliasByName.put(channel, sa);
				}
			}
			
			// The last entry was counted as a wildcard above if it is the default pattern, so the
			// count is decremented. A file of exact names plus a final default therefore still
			// uses the exact map.
			if (aliases.size()>0) {
				StreamAlias last = aliases.get(aliases.size()-1);
				if (last.pattern.equals("")) {
					hasDefaultAlias = true;
					wildCardStreamCount--;
				}
			}
			
			if (wildCardStreamCount > 0) {
				/* wildcard entries present: drop the exact map
				 * and match all entries in file order instead
				 */
				aliasByName.clear();
				useExactMap = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(FileChunk.getChars(326/86,"") + mapFile.getAbsolutePath() + FileChunk.getChars(521/89,"") + aliasByName.size() + "" + aliases.size() + Base64.insert("",91+99) + useExactMap + FileChunk.getChars(37*31,"") + hasDefaultAlias);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.insert("",81+33) + e.toString());
		}
		
		// Closing sits outside the parsing try, so the reader is released even when parsing threw.
		try {
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.getChars(53*31,"") + e.toString());
		}

        lastModified = mapFile.lastModified();
        fileLength = mapFile.length();
	}
	
	private final void reloadIfChanged() {
		if (needReload()) {
			loadMap();
		}
	}
	
	/**
	 * Throttled: within 2000 ms of the previous check it returns false without reading the file.
	 * For example, checks at 0 ms and 1500 ms give false on the second call, while a check at 2001
	 * ms compares again. Any change in timestamp or length triggers a reload.
	 */
	public boolean needReload() {
		long time = System.currentTimeMillis();
		if (lastCheckTime >= 0 && (time - lastCheckTime) <=2000)
			return false;
		lastCheckTime = time;
		return (lastModified != mapFile.lastModified() || fileLength != mapFile.length());
	}
	
	/**
	 * Returns null unless the whole stream name matches. For the default pattern, the entire name
	 * becomes the single wildcard match. Otherwise each capture group's text is collected in
	 * order, and wildcardMatches stays null if the regex has no groups.
	 */
	private final BuyDRMStreamNameMapMatch matchWildcard(String streamName, StreamAlias sa) {
		BuyDRMStreamNameMapMatch matchRec = null;
		String regexChannel = sa.pattern;
		if (regexChannel.equals("")) {
			matchRec = new BuyDRMStreamNameMapMatch();
			matchRec.pattern = sa.pattern;
			matchRec.alias = sa.alias;
			matchRec.wildcardMatches = new ArrayList<String>();
			matchRec.wildcardMatches.add(streamName);
		}
		else {
			// The pattern is rewritten into a regex and compiled again on every call; compiled
			// patterns are not cached.
			String wildcardPattern = regexChannel
					.replace("",FileChunk.getChars(39 - -2,""))
					.replace("",FileChunk.getChars(-46 - 12,""));
			Pattern p = Pattern.compile("" + wildcardPattern + "");
			Matcher m = p.matcher(streamName);
			/*
			 * required wildcard to match entire name
			 */
			if (m.find() && m.start() == 0 && m.end() == streamName.length()) {
				matchRec  = new BuyDRMStreamNameMapMatch();
				matchRec.pattern = sa.pattern;
				matchRec.alias = sa.alias;
				int gCount = m.groupCount();
				if (gCount > 0) {
					matchRec.wildcardMatches = new ArrayList<String>();
					for (int n=0;n<gCount;n++ ) {
						matchRec.wildcardMatches.add(m.group(n+1));
					}
				}
			}
		}
		
		return matchRec;
	}
	
	/**
	 * In scan mode, the first matching entry in file order wins, and exact names are compared
	 * without trimming. In exact mode, the trimmed name is looked up and the default entry is the
	 * fallback. Returns null when nothing matches.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName) {
		reloadIfChanged();
		BuyDRMStreamNameMapMatch matchRec = null;
		if (!useExactMap) {
			for(StreamAlias sa : aliases) {
				String regexChannel = sa.pattern;
				if (regexChannel.indexOf("") >= 0) {
					matchRec = matchWildcard(streamName, sa);
					if (matchRec != null) 
						return matchRec;
				}
				else if (regexChannel.equals(streamName)) {
					matchRec = new BuyDRMStreamNameMapMatch();
					matchRec.pattern = sa.pattern;
					matchRec.alias = sa.alias;
					return matchRec;
				}
			}
			return null;
		}

		StreamAlias sa = aliasByName.get(streamName.trim());
		if (sa != null) {
			matchRec = new BuyDRMStreamNameMapMatch();
			matchRec.pattern = sa.pattern;
			matchRec.alias = sa.alias;
		}
		else {
			if (hasDefaultAlias) {
				matchRec = matchWildcard(streamName,aliases.get(aliases.size()-1));
			}
		}
		
		return matchRec;
	}
	

	
	

}
