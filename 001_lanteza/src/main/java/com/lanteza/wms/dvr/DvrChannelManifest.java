/*
 * Keeps a DVR channel's manifest entries in two sorted maps holding the same entries, one keyed by
 * entry index and one by start timecode, so callers can look entries up either way. Entries come
 * in through addToManifest, which also moves dvrTime to that entry's stop timecode; purge and
 * remove take old entries out of both maps together. The "live" views start at startIndex or
 * floorTimecode, which purge sets, and hide the newest shortenCount entries when
 * supportsPlaylistShorter is on, while the "recorded" views cover every held entry. serialize and
 * deserialize write and read a header of settings followed by length-prefixed entries. Many
 * methods lock on the instance and catch exceptions, log them and return an empty or default
 * result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest {
	
    private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	protected static final boolean debugManifest = false;
    
	/**
	 * Retention depth for purge: only entries more than keepCount indices before the new
	 * startIndex are removed.
	 */
	private int keepCount = 10;
	/**
	 * How many of the newest entries the live views leave out when supportsPlaylistShorter is set.
	 */
	private int shortenCount = 2;
	/**
	 * Stop timecode of the entry added most recently; setDvrTime and deserialize can also change
	 * it.
	 */
	protected long dvrTime = 0;
	protected int type = 0;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Start timecode of the entry at startIndex when purge last found one; live timecode queries
	 * never reach below it.
	 */
	private long floorTimecode = 0;
	/**
	 * First index of the live window, set by purge to lastIndex + 1 and restored by deserialize.
	 */
	private int startIndex = 0;
	protected String contextStr = "";
    /**
     * Both maps hold the same entry objects. Putting an entry whose index or start timecode is
     * already a key replaces the earlier mapping in that map only.
     */
    private final TreeMap<Long, DvrManifestEntry> timecodeMap = new TreeMap<Long, DvrManifestEntry>();
    protected final TreeMap<Integer,DvrManifestEntry> indexMap = new TreeMap<Integer,DvrManifestEntry>();
    

    public void setContextStr(String contextStr) {
    	this.contextStr = contextStr;
    }
    
    public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int keepCount, int shortenCount) {
    	this.type = type;
    	this.keepCount = keepCount;
    	this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
    	if (this.supportsPlaylistShorter && debugManifest)
    		this.shortenCount = 0;
    }
    
    /**
     * Keys the entry by its own index and start timecode, so those values must not change while
     * the entry is held.
     */
    public void addToManifest(DvrManifestEntry dvrManifestEntry) {
		long timecodeKey = dvrManifestEntry.getStartTimecode();
		Integer indexKey = dvrManifestEntry.getIndex();
		putEntry(indexKey, timecodeKey, dvrManifestEntry);
    }

	/**
	 * Both maps and dvrTime are updated under one lock so a reader never sees an entry in one map
	 * but not the other. dvrTime takes this entry's stop timecode whatever its order, so adding an
	 * older entry moves dvrTime back.
	 */
	private final void putEntry(Integer indexKey, Long timecodeKey, DvrManifestEntry dvrManifestEntry) {
		synchronized(this) {
			indexMap.put(indexKey, dvrManifestEntry);
			timecodeMap.put(timecodeKey, dvrManifestEntry);
			dvrTime = dvrManifestEntry.getStopTimecode();
		}
	}
    
	/**
	 * Moves the live window to start after lastIndex and drops entries that have fallen more than
	 * keepCount behind it, returning the removed entries in index order. Example with entries
	 * 0..30, keepCount 10 and lastIndex 20: startIndex becomes 21, floorTimecode becomes entry
	 * 21's start, lastKeepIndex is 21 - 10 - 1 = 10, so entries 0..10 are removed and 11..30 stay.
	 */
	public synchronized List<DvrManifestEntry> purge(int lastIndex) {
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange keepRange = new DvrManifestEntryRange(type);

        try {
        	// firstKey throws on an empty map. The catch below then logs it, and startIndex is
        	// left unchanged because the assignment after this line is never reached.
        	int firstIndex = indexMap.firstKey();
        	startIndex = lastIndex + 1;

            // When there is no entry at the new startIndex, only startIndex moves: floorTimecode
            // stays as it was and nothing is removed.
            DvrManifestEntry entry = indexMap.get(startIndex);
        	if (entry != null) {
        		
        		floorTimecode = entry.dvrStart;
        		
				// see if there is a new range of items.
            	int lastKeepIndex = startIndex - keepCount - 1;
            	// If fewer than keepCount entries come before startIndex, nothing is old enough to
            	// drop. With first index 15 and lastKeepIndex 10, the empty list is returned.
            	if (lastKeepIndex < firstIndex) {
                    return result;
            	}

        		int keepIndex = Math.max(lastKeepIndex, firstIndex);
        		// The range is inclusive at both ends, from the oldest held index up to keepIndex.
        		keepRange = new DvrManifestEntryRange(type, firstIndex, keepIndex);

            	result = this.remove(keepRange);
        	}

        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 17 * 51), FileChunk.getChars(-66 - -38, ""), contextStr, type, lastIndex, e.getMessage()), e);
        	e.printStackTrace();
        }
        
        return result;
	}
    
	/**
	 * Walks every index of the inclusive range, collects each held entry and removes it from both
	 * maps. Gaps do not stop the walk; they produce one warning that carries the first missing
	 * index. A null or empty range returns an empty list without locking.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range) {
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		
		try {
			if (range != null && !range.isEmpty()) {
				synchronized(this) {
					int firstErrorIndex = -1;
					boolean hasError = false;
					
					int firstIndex = range.getStartIndex();
					int lastIndex = range.getEndIndex();
					for(int index = firstIndex; index <= lastIndex; index++) {
						DvrManifestEntry entry = indexMap.get(index);
						if (entry != null) {
							result.add(entry);
							this.removeEntry(entry);
						}
						else if (!hasError) {
							hasError = true;
							firstErrorIndex = index;
						}
					}
					if (hasError) {
			            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(11 + 68, ""), FileChunk.getChars(325 / 50, ""), contextStr, firstErrorIndex, firstIndex, lastIndex));
					}
				}
			}
		}
		catch(Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-9 - 4, ""), Base64.insert("", 3 * 59), contextStr, e.getMessage()), e);
		}
		
		return result;
	}

	/**
	 * Removes the entry by its own index and start timecode. It relies on the caller holding the
	 * same lock when it is reached from remove, and the lock is reentrant.
	 */
	private final void removeEntry(DvrManifestEntry entry) {
    	try {
    		if (entry == null) {
    			return;
    		}
    		
    		synchronized(this) {
	    		int index = entry.getIndex();
	    		long timecode = entry.getStartTimecode();
				indexMap.remove(index);
				timecodeMap.remove(timecode);
	    	}
    	}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-13 - -37, ""), FileChunk.getChars(1066 / 235, ""), contextStr, entry, e.getMessage()), e);
    	}
	}

	/**
	 * Uses the timecode map. Both maps normally have the same size, but a duplicate key in one map
	 * can make them differ.
	 */
	public boolean isEmpty() {
	   return timecodeMap.isEmpty();
	}
	
	public long getDvrTime() {
	    return dvrTime;
	}
	
	public int getType() {
	    return type;
	}

	public void setDvrTime(long dvrTime) {
	    this.dvrTime = dvrTime;
	}
	

	/**
	 * Returns 0 both for an empty manifest and for one whose highest index is 0.
	 */
	public int getLastRecordedIndex() {
		int lastIndex = 0;
		
		if (!indexMap.isEmpty()) {
			lastIndex = indexMap.lastKey();
		}
		
		return lastIndex;
	}
	
	 /**
     * Return list of recorded items
     */
	public List<DvrManifestEntry> getRecordedEntries() {
		// The copy is made under the lock, so callers can iterate the result while entries keep
		// being added or purged.
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		
		synchronized(this) {
	    	try {
	    		SortedMap<Integer,DvrManifestEntry> clipMap = getRecordedIndexMap();
	    		result.addAll(clipMap.values());
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 34 - 20), FileChunk.getChars(37 * 7, ""), contextStr, type, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
		}

		return result;
	}

	 /**
     * Return list of recorded items that are in a given range
     */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex) {
		// Inclusive at both ends; see getIndexRangeMap.
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		
		synchronized(this) {
	    	try {
	    		SortedMap<Integer,DvrManifestEntry> clipMap = getIndexRangeMap(firstIndex, lastIndex);
	    		result.addAll(clipMap.values());
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 39 - 43), Base64.insert("", 61 * 9), contextStr, type, firstIndex, lastIndex, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
		}

		return result;
	}

	/**
	 * The local map shadows the field, so this.indexMap refers to the stored entries. subMap
	 * excludes its upper key, so the entry at lastIndex is added separately to make the range
	 * inclusive. For 5..8 this gives 5, 6, 7 and then 8. When firstIndex > lastIndex the result is
	 * empty, and subMap is never asked for a reversed range.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRangeMap(int firstIndex, int lastIndex) {
		SortedMap<Integer,DvrManifestEntry> indexMap = new TreeMap<Integer,DvrManifestEntry>();
		
		synchronized(this) {
			try {
				if (firstIndex <= lastIndex) {
					indexMap.putAll(this.indexMap.subMap(firstIndex, lastIndex));
					
		    		// add in the last entry
		    		DvrManifestEntry entry = this.indexMap.get(lastIndex);
		    		if (entry != null) {
		    			indexMap.put(lastIndex, entry);
		    		}
				}
			}
	        catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 715 / 131), FileChunk.getChars(328 / 105, ""), contextStr, type, firstIndex, lastIndex, e.getMessage()), e);
	            e.printStackTrace();
	        }
		}
		
		return indexMap;
	}
	
	/**
	 * A read-only view rather than a copy. It shows later changes and is not locked while a caller
	 * iterates it.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap() {
		return Collections.unmodifiableMap(indexMap);
	}
	
	/**
	 * Exact match only: a timecode that falls inside an entry but not at its start gives null.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode) {
		DvrManifestEntry clipEntry = null;
		
		synchronized(this) {
			clipEntry = timecodeMap.get(timecode);
		}
		
		return clipEntry;
	}
	
	/**
	 * Returns the entry starting exactly at timecode or, failing that, the one with the greatest
	 * start before it. With start keys 0, 4000 and 8000, a timecode of 5000 gives the entry at
	 * 4000. The stop timecode is not checked.
	 */
	private final DvrManifestEntry findEntryAtTime(long timecode) {
		DvrManifestEntry clipEntry = null;
		
		synchronized(this) {
			try {
				// see if the entry at timecode exists
				// otherwise, find the entry that starts before timecode
				clipEntry = timecodeMap.get(timecode);
				if (clipEntry == null) {
					// entry does not exist at timecode
					// see if an entry starts before timecode
		    		timecode = timecodeMap.headMap(timecode).lastKey();
					// headMap(...).lastKey() throws when no entry starts before timecode. The
					// empty catch below turns that case into a null result.
					clipEntry = timecodeMap.get(timecode);
				}
			}
			catch(Exception e) {
				// no entry starts before timecode
			}
		}	
	
		return clipEntry;
	}
	

	public DvrManifestEntry getRecordedEntryByIndex(int index) {
		DvrManifestEntry clipEntry = null; 
		
		synchronized(this) {
			try {
				clipEntry = indexMap.get(index);
			}
	        catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-62 - -35, ""), Base64.insert("", 46 - -21), contextStr, type, index, e.getMessage()), e);
	            e.printStackTrace();
	        }
		}
		
		return clipEntry;
	}

	
	/**
	 * Latest-starting entry among those before timecode; inclusive decides whether an entry
	 * starting exactly at timecode counts. Returns null when none qualify.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive) {
		DvrManifestEntry entry = null;
		
		synchronized(this) {
			try {
				SortedMap<Long, DvrManifestEntry> timecodeMap = this.getEntriesBeforeTime(timecode, inclusive);
				if (!timecodeMap.isEmpty()) {
					long key = timecodeMap.lastKey();
					entry = timecodeMap.get(key);
				}
			}
	        catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(120 - 73, ""), Base64.insert("", 59 - 30), contextStr, type, timecode, e.getMessage()), e);
	            e.printStackTrace();
	        }
		}
		
		return entry;
	}
	
	/**
	 * All entries starting at or after timecode, in timecode order, including the newest entries
	 * that the live views hide.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long timecode) {
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		
		synchronized(this) {
	    	try {
	    		SortedMap<Long,DvrManifestEntry> timecodeMap = getRecordedTimeMapTail(timecode, true);
	    		result.addAll(timecodeMap.values());
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(9 + 22, ""), FileChunk.getChars(14 - 62, ""), contextStr, type, timecode, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
		}

		return result;
	}
	

	/**
	 * Half-open range: an entry starting at firstTimecode is included, one starting at
	 * lastTimecode is not.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long firstTimecode,long lastTimecode) {
		List<DvrManifestEntry> lst = new ArrayList<DvrManifestEntry>();
		
		synchronized(this) {
	    	try {
	    		SortedMap<Long,DvrManifestEntry> timecodeMap = getRecordedTimeSubMap(firstTimecode, true, lastTimecode, false);
	    		lst.addAll(timecodeMap.values());
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 18 + 59), FileChunk.getChars(49 - 8, ""), contextStr, type, firstTimecode, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
		}
		
		return lst;
	}
	
	/**
	 * subMap gives [first, last), and the two flags then drop the first key or add the last key.
	 * If firstTimecode > lastTimecode the result is empty instead of subMap throwing on a reversed
	 * range.
	 */
	protected SortedMap<Long,DvrManifestEntry> getRecordedTimeSubMap(long firstTimecode, boolean inclusiveFirst, long lastTimecode, boolean inclusiveLast) {
		SortedMap<Long,DvrManifestEntry> result = new TreeMap<Long,DvrManifestEntry>();
		
    	synchronized(this) {
			try {
				if (firstTimecode <= lastTimecode) {
					result.putAll(timecodeMap.subMap(firstTimecode, lastTimecode));

					if (!inclusiveFirst) {
						if (result.containsKey(firstTimecode)) {
							result.remove(firstTimecode);
						}
					}
					if (inclusiveLast) {
						DvrManifestEntry entry = timecodeMap.get(lastTimecode);
						if (entry != null) {
							result.put(lastTimecode, entry);
						}
					}
				}
			}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(120 + 47, ""), Base64.insert("", 481 / 74), contextStr, type, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
    	}

		return result;
	}
	
	/**
	 * Keeps the first maxItems entries by start timecode. A negative maxItems makes subList throw,
	 * which the catch turns into an empty list. The returned list is a subList view of a fresh
	 * copy, not of the manifest.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timecode, int maxItems) {
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();

    	synchronized(this) {
	    	try {
	    		List<DvrManifestEntry> recordedEntries = getRecordedEntries(timecode);
	    		int maxItemCount = Math.min(recordedEntries.size(), maxItems);
	    		result = recordedEntries.subList(0, maxItemCount);
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 443 / 68), FileChunk.getChars(588 / 103, ""), contextStr, type, timecode, maxItems, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
		}
		
		return result;
	}
	
	
	/**
	 * Get recorded time between first and last entries
	 */
	public long getRecordedDuration() {
		// Spans from the start of the first live-window entry (see getFirstIndex) to the stop of
		// the highest-index entry. With starts and stops of 10000 and 70000 the result is 60000.
		// It is -1 when empty or when no entry exists at the first index.
		long clipLength = -1;
		
    	synchronized(this) {
	    	try {
	        	DvrManifestEntry firstClipItem = getFirstEntry();
	        	DvrManifestEntry lastClipItem = getLastRecordedEntry();
	        	
	        	if (firstClipItem != null && lastClipItem != null) {
	            	clipLength = lastClipItem.getStopTimecode() - firstClipItem.getStartTimecode();
	        	}
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -47 - -56), Base64.insert("", 60 - -5), contextStr, type, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
		}
		
		return clipLength;
		
	}

	/**
	 * Like getRecordedDuration but ends at getLastLiveEntry, so the hidden newest entries are left
	 * out. It gives -1 if that index has no entry.
	 */
	public long getLiveDuration() {
		long clipLength = -1;
		
    	synchronized(this) {
	    	try {
	        	DvrManifestEntry firstClipItem = getFirstEntry();
	        	DvrManifestEntry lastLiveItem = getLastLiveEntry();
	        	
	        	if (firstClipItem != null && lastLiveItem != null) {
	            	clipLength = lastLiveItem.getStopTimecode() - firstClipItem.getStartTimecode();
	        	}
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(23 + 49, ""), Base64.insert("", 21 + 80), contextStr, type, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
		}
		
		return clipLength;
		
	}

	/**
	 * Snaps timecode to the nearest entry start, and a tie goes to the later start. With keys 0,
	 * 4000 and 8000: 5000 gives 4000 (deltas 3000 and 1000), while 6000 gives 8000 (both 2000). An
	 * empty manifest returns timecode unchanged.
	 */
	public long getClosestStartTime(long timecode) {
		long result = timecode;
		
    	synchronized(this) {
	    	try {
				if (this.timecodeMap.isEmpty()) {
					return timecode;
				}
				
				// look for the first entry at or after timecode
				long nextTimecode = timecodeMap.lastKey();
				try {
					nextTimecode = timecodeMap.tailMap(timecode).firstKey();
				}
				catch(Exception e) {
				}

				// look for the last entry before timecode
				long prevTimecode = timecodeMap.firstKey();
				try {
					prevTimecode = timecodeMap.headMap(timecode).lastKey();
				}
				catch(Exception e) {
				}
				
				long nextDelta = Math.abs(timecode - nextTimecode);	// always positive
				long prevDelta = Math.abs(timecode - prevTimecode);	// always positive
				if (nextDelta == 0 || nextDelta <= prevDelta) {
					result = nextTimecode;
				}
				else {
					result = prevTimecode;
				}
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1225 / 204, ""), Base64.insert("", 845 / 198), contextStr, type, timecode, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
		}
		
		return result;
		
	}

	
    /**
     * Entries from startIndex to the newest, minus the last shortenCount of them when
     * supportsPlaylistShorter is on.
     */
    public List<DvrManifestEntry> getLiveEntries() {
    	List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
    	
    	synchronized(this) {
	    	try {
	    		SortedMap<Integer,DvrManifestEntry> clipMap = getLiveIndexMap();
	    		result.addAll(clipMap.values());
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(47 * 27, ""), Base64.insert("", -30 - -25), contextStr, type, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
    	}
    	
    	return result;
    }

    
    /**
     * Same trimming as getLiveEntries, but starting from the caller's firstIndex instead of
     * startIndex.
     */
    public List<DvrManifestEntry> getLiveTailEntries(int firstIndex) {
    	List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
    	
    	synchronized(this) {
	    	try {
	        	SortedMap<Integer,DvrManifestEntry> clipMap = getIndexTailMap(firstIndex);
	        	result.addAll(clipMap.values());
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 6 + 23), Base64.insert("", 111 + 62), contextStr, type, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
    	}
    	
    	return result;
    }

    
    /**
     * Counts live entries starting at or after max(timecode, floorTimecode), after the newest are
     * trimmed.
     */
    public int getNumberLiveEntries(long timecode) {
    	synchronized(this) {
    		return getLiveTimeMapTail(timecode, true).size();
    	}
    }
    

    /**
     * Half-open [timecode, endCode) count over live entries, with the lower bound raised to
     * floorTimecode.
     */
    public int getNumberLiveEntries(long timecode, long endCode) {
    	synchronized(this) {
    		return getLiveTimeSubMap(timecode, true, endCode, false).size();
    	}
    }
    
    
    /**
     * Counts every held entry starting at or after timecode, with no live-window floor or
     * trimming.
     */
    public int getNumberRecordedEntries(long timecode) {
    	synchronized(this) {
    		return getRecordedTimeMapTail(timecode, true).size();
    	}
    }
    

    public int getNumberRecordedEntries(long timecode, long endCode) {
    	synchronized(this) {
    		return getRecordedTimeSubMap(timecode, true, endCode, false).size();
    	}
    }
    
    
    /**
     * The parameter shadows the dvrTime field; it is only the lower timecode bound here.
     */
    public List<DvrManifestEntry> getLiveEntries(long dvrTime) {
    	List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
    	
    	synchronized(this) {
	    	try {
	        	SortedMap<Long,DvrManifestEntry> clipMap = getLiveTimeMapTail(dvrTime, true);
	        	result.addAll(clipMap.values());
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(51 + 57, ""), FileChunk.getChars(5 * 57, ""), contextStr, type, dvrTime, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
    	}
    	
    	return result;
    }
    
    
    /**
     * Same limiting rules as getRecordedEntriesWithLimit, applied to the live, trimmed list.
     */
    public List<DvrManifestEntry> getLiveEntriesWithLimit(long timecode, int maxItems) {
    	List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
    	
    	synchronized(this) {
	    	try {
	    		List<DvrManifestEntry> liveEntries = getLiveEntries(timecode);
	    		int maxItemCount = Math.min(liveEntries.size(), maxItems);
	    		result = liveEntries.subList(0, maxItemCount);
	    	}
	    	catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -45 - 31), Base64.insert("", 1174 / 197), contextStr, type, timecode, maxItems, e.getMessage()), e);
	    		e.printStackTrace();
	    	}
    	}
    	
    	return result;
    }
        
    /**
     * Takes the later of the live-window start and the oldest held index. With startIndex 21 and
     * oldest key 11 it gives 21. It is not locked and throws on an empty map, so getFirstEntry
     * checks emptiness first.
     */
    public int getFirstIndex() {
    	return Math.max(startIndex, indexMap.firstKey());
    }    
    
	public DvrManifestEntry getFirstEntry() {
		synchronized(this) {
			return (indexMap.isEmpty()) ? null : indexMap.get(getFirstIndex());			
		}
	}
	

	/**
	 * Looks up the index shortenCount below the highest one: highest 30 with shortenCount 2 gives
	 * entry 28. A gap at that index returns null rather than the nearest entry.
	 */
	public DvrManifestEntry getLastLiveEntry() {
		synchronized(this) {
			if (indexMap.isEmpty()) {
				return null;
			}
			else {
		    	DvrManifestEntry lastItem = null;
		    	int lastIndex = indexMap.lastKey();
		    	if (supportsPlaylistShorter) {
		    		lastIndex -= shortenCount;
		    	}
	    		lastItem = indexMap.get(lastIndex);
				return lastItem;
			}
		}
	}

	public DvrManifestEntry getLastRecordedEntry() {
		synchronized(this) {
			if (!indexMap.isEmpty()) {
				return indexMap.get(indexMap.lastKey());
			}
			return null;
		}
	}
	
	/**
	 * Inclusive index range from the first to the last live entry that has finished before
	 * timecode (see getLiveMapBeforeTime). The range is empty when there is none.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode) {
		SortedMap<Long,DvrManifestEntry> timecodeMap = getLiveMapBeforeTime(timecode);
		
		if (timecodeMap.isEmpty()) {
			return new DvrManifestEntryRange(type);
		}
		
		int startIndex = timecodeMap.get(timecodeMap.firstKey()).index;
		int endIndex = timecodeMap.get(timecodeMap.lastKey()).index;
		
		return new DvrManifestEntryRange(type,startIndex, endIndex);
	}
	
	/**
	 * When includeLastEntry is set, the oldest qualifying entry is dropped, and at least two
	 * entries are needed so one remains. Qualifying entries 21..25 then give the range 22..25.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean includeLastEntry) {
		SortedMap<Long,DvrManifestEntry> timecodeMap = getLiveMapBeforeTime(timecode);

		// if there's nothing in the list then no index range can be returned
		if (timecodeMap.isEmpty()) {
			return new DvrManifestEntryRange(type);		
		}
		else if (includeLastEntry && timecodeMap.size() < 2) {
			return new DvrManifestEntryRange(type);		
		}
		
		if (includeLastEntry) {
			timecodeMap.remove(timecodeMap.firstKey());	
		}

		int startIndex = timecodeMap.get(timecodeMap.firstKey()).index;
		int endIndex = timecodeMap.get(timecodeMap.lastKey()).index;
		
		return new DvrManifestEntryRange(type,startIndex, endIndex);
	}
	

	/**
	 * Get entries starting at or before 'timecode'
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long timecode, boolean inclusive) {
		// headMap excludes timecode itself, so the exact-match entry is added back only when
		// inclusive is true.
		SortedMap<Long, DvrManifestEntry> timecodeMap = new TreeMap<Long, DvrManifestEntry>();
		
    	synchronized(this) {
			try {
				
				// get map from beginning to just before time
				timecodeMap.putAll(this.timecodeMap.headMap(timecode));
				
				// add in the key at time
				if (inclusive) {
					DvrManifestEntry entry = this.timecodeMap.get(timecode);
					if (entry != null) {
						timecodeMap.put(timecode, entry);
					}
				}
			}
			catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 446 / 86), Base64.insert("", 43 * 47), contextStr, type, timecode, inclusive, e.getMessage()), e);
	            e.printStackTrace();
	        }
    	}
    	
		return timecodeMap;
	}

	/**
	 * Get map of entries starting at or after timecode
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timecode, boolean inclusive) {
		// tailMap includes timecode, so the non-inclusive case removes that exact key afterwards.
		SortedMap<Long,DvrManifestEntry> timecodeMap = new TreeMap<Long,DvrManifestEntry>();

    	synchronized(this) {
			try {
				timecodeMap.putAll(this.timecodeMap.tailMap(timecode));
	
				if (!inclusive) {
					if (timecodeMap.containsKey(timecode)) {
						timecodeMap.remove(timecode);
					}
				}
			}
			catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 3 * 21), FileChunk.getChars(-19 - 40, ""), contextStr, type, timecode, inclusive, e.getMessage()), e);
	            e.printStackTrace();
			}
    	}

		return timecodeMap;
    }
		
	/**
	 * tailMap(0) limits the copy to non-negative indices.
	 */
	protected SortedMap<Integer,DvrManifestEntry> getRecordedIndexMap() {
		SortedMap<Integer,DvrManifestEntry> indexMap = new TreeMap<Integer,DvrManifestEntry>();
		int fromIndex = 0;

		synchronized(this) {
			try {
				indexMap.putAll(this.indexMap.tailMap(fromIndex));
			}
			catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 52 - 32), Base64.insert("", 33 * 25), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
    	
		return indexMap;
	}

	/**
	 * Keeps live entries starting from floorTimecode up to but excluding timecode, then drops the
	 * last one if it is still running at timecode. With entries 0–4000 and 4000–8000 and a
	 * timecode of 6000, only the first is kept. Only that last entry's stop is checked.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveMapBeforeTime(long timecode) {
		SortedMap<Long, DvrManifestEntry> timecodeMap;
    	
		synchronized(this) {
			// get live entries from the floor timecode up to timecode
			timecodeMap = getLiveTimeMap(timecode, false);
	
			try {
				if (!timecodeMap.isEmpty()) {
					long key = timecodeMap.lastKey();
					if (timecodeMap.get(key).getStopTimecode() >= timecode) {
						timecodeMap.remove(key);
					}
				}
			}
			catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 11 * 15), FileChunk.getChars(57 * 17, ""), contextStr, type, timecode, e.getMessage()), e);
	            e.printStackTrace();
	        }
		}
		
		return timecodeMap;
	}
	    
	/**
	 * The lower bound is raised to floorTimecode, so requests reaching before the live window
	 * start at the floor.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long firstTime, boolean inclusiveFirst) {
		SortedMap<Long,DvrManifestEntry> timecodeMap = new TreeMap<Long,DvrManifestEntry>();
		
    	synchronized(this) {

	    	try {

	    		// limit the first time to floor code
	    		long firstCodeTime = Math.max(floorTimecode, firstTime);
	    	
	    		timecodeMap.putAll(this.timecodeMap.tailMap(firstCodeTime));
	
				if (!inclusiveFirst) {
					if (timecodeMap.containsKey(firstCodeTime)) {
						timecodeMap.remove(firstCodeTime);
					}
				}
				
				// remove items from tail of map that are not complete
	    		if (this.supportsPlaylistShorter) {
	    			removeLiveTail(timecodeMap);
				}
	    	}
			catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 61 * 43), Base64.insert("", 50 + 73), contextStr, type, firstTime, inclusiveFirst, e.getMessage()), e);
	            e.printStackTrace();
			}
    	}

    	return timecodeMap;
    }
		
	/**
	 * Despite its name, firstTime is the upper bound: the range is [floorTimecode, firstTime), and
	 * the flag can add the entry starting exactly at firstTime. If floorTimecode is past firstTime
	 * the map stays empty.
	 */
	private final SortedMap<Long,DvrManifestEntry> getLiveTimeMap(long firstTime, boolean inclusiveLast) {
		SortedMap<Long,DvrManifestEntry> timecodeMap = new TreeMap<Long,DvrManifestEntry>();
	    	
		synchronized(this) {
			try {
		    	if (floorTimecode <= firstTime) {
		    		timecodeMap.putAll(this.timecodeMap.subMap(floorTimecode, firstTime));
				
					// add in the last entry
					if (inclusiveLast) {
			    		DvrManifestEntry entry = this.timecodeMap.get(firstTime);
			    		if (entry != null) {
			    			timecodeMap.put(firstTime, entry);
			    		}
					}
		    	}

		    	// remove items from tail of map that are not complete
	    		if (this.supportsPlaylistShorter) {
	    			removeLiveTail(timecodeMap);
				}
	    	}
			catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(25 * 7, ""), FileChunk.getChars(6 - 47, ""), contextStr, type, firstTime, inclusiveLast, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		
    	return timecodeMap;
    }
    
	/**
	 * The lower bound is raised to floorTimecode. The non-inclusive branch removes the key equal
	 * to the caller's firstTime, which matters only when that time is at or above the floor.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long firstTime, boolean inclusiveFirst, long lastTime, boolean inclusiveLast) {
		SortedMap<Long,DvrManifestEntry> timecodeMap = new TreeMap<Long,DvrManifestEntry>();

		synchronized(this) {
			try {
		    	long firstFloorCodeTime = Math.max(floorTimecode, firstTime);
		    	if (firstFloorCodeTime <= lastTime) {
		    		timecodeMap.putAll(this.timecodeMap.subMap(firstFloorCodeTime, lastTime));

					if (!inclusiveFirst) {
						if (timecodeMap.containsKey(firstTime)) {
							timecodeMap.remove(firstTime);
						}
					}
					if (inclusiveLast) {
						DvrManifestEntry entry = this.timecodeMap.get(lastTime);
			    		if (entry != null) {
							timecodeMap.put(lastTime, entry);
						}
					}
		    	}
		    	
		    	// remove items from tail of map that are not complete
	    		if (this.supportsPlaylistShorter) {
	    			this.removeLiveTail(timecodeMap);
				}
	    	}
			catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 44 - -34), Base64.insert("", -19 - 35), contextStr, type, e.getMessage()), e);
	            e.printStackTrace();
			}
    	}
    	
    	return timecodeMap;
    }

	/**
	 * Walks down from the highest held index for shortenCount steps and removes each such entry's
	 * start timecode from the given map. A missing index still uses up a step, so with last index
	 * 30 and shortenCount 2 only entries 30 and 29 are candidates.
	 */
	private final void removeLiveTail(SortedMap<Long, DvrManifestEntry> timecodeMap) {
		if (CollectionUtils.isEmpty(this.indexMap))
			return;
		
		int index = this.indexMap.lastKey();
		for(int i=0; i<shortenCount && !timecodeMap.isEmpty(); i++) {
			DvrManifestEntry entry = this.indexMap.get(index);
			if (entry != null) {
				long key = entry.dvrStart;
				if (timecodeMap.containsKey(key)) {
					entry = timecodeMap.remove(key);
				}
			}
			index--;
		}
	}

	/**
	 * Live index view: starts at the purge-set startIndex and has the newest entries trimmed.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap() {
		return this.getIndexTailMap(startIndex);
    }
	
	/**
	 * Removes the shortenCount highest keys of the copy. When firstIndex is past most entries this
	 * can leave it empty: firstIndex 29 with keys up to 30 and shortenCount 2 gives nothing.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexTailMap(int firstIndex) {
		SortedMap<Integer,DvrManifestEntry> indexMap = new TreeMap<Integer,DvrManifestEntry>();

		synchronized(this) {
			try {
				indexMap.putAll(this.indexMap.tailMap(firstIndex));
				if (supportsPlaylistShorter) {
					for(int i=0; i<shortenCount && !indexMap.isEmpty();i++) {
						indexMap.remove(indexMap.lastKey());
					}
				}
			}
			catch(Exception e) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 28 - 34), Base64.insert("", 1 + 54), contextStr, type, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		
		return indexMap;
    }
	
	
	
	/**
	 * Layout: byte 1, int type, int shortenCount, int keepCount, flag byte, int startIndex, long
	 * floorTimecode, int entry count, then for each entry an int length followed by its bytes.
	 * deserialize reads the same order. Only non-negative indices are written, because
	 * getRecordedEntries goes through getRecordedIndexMap.
	 */
	public void serialize(DataOutputStream dos, boolean withoutEntries) {
		try { 
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(shortenCount);
			dos.writeInt(keepCount);
			dos.writeByte(supportsPlaylistShorter ? 1 : 0);
			dos.writeInt(startIndex);
			dos.writeLong(floorTimecode);
			
			if (withoutEntries) {
				// zero entry list
				dos.writeInt(0);
			}
			else {
				Collection<DvrManifestEntry> manifestEntries = getRecordedEntries();
				if (manifestEntries != null && !manifestEntries.isEmpty()) {
					dos.writeInt(manifestEntries.size());
					for(DvrManifestEntry manifestEntry : manifestEntries) {
						byte[] b = manifestEntry.serialize();
						dos.writeInt(b.length);
						dos.write(b);
					}
				}
				else {
					// zero entry list
					dos.writeInt(0);
				}
			}
		}
		catch(Exception e) {
            // On a write failure the stream may hold a partly written record, and no exception
            // reaches the caller.
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-28 - -61,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns whatever bytes were written, so a failure inside serialize can give a truncated
	 * array instead of an exception.
	 */
	public byte[] serialize(boolean withoutEntries) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		serialize(dos, withoutEntries);
		
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] b) {
		deserialize(ByteBuffer.wrap(b));
	}
	
	/**
	 * Reads the serialize layout in the same order and byte order, since DataOutputStream and a
	 * default ByteBuffer are both big-endian. The version byte is read to advance the position,
	 * but parsing does not depend on it. Entries are merged through addToManifest, which also
	 * moves dvrTime. Zero-length entries are skipped.
	 */
	public void deserialize(ByteBuffer buffer) {
		try {
			byte version = buffer.get();
			int tType = buffer.getInt();
			int tShortenCount = buffer.getInt();
			int tKeepCount = buffer.getInt();
			byte tSupportsPlaylistShorter = buffer.get();
			int tStartIndex = buffer.getInt();
			long tFloorTimecode = buffer.getLong();
			int count = buffer.getInt();
			for(int i=0; i<count; i++) {
				int len = buffer.getInt();
				byte[] b = null;
				if (len > 0) {
					b = new byte[len];
					buffer.get(b, 0, b.length);
					this.addToManifest(DvrManifestEntryFactory.deserialize(b));
				}
			}
			// The settings are applied only after every entry has been read. An underflow partway
			// through leaves the entries added so far but keeps the old settings.
			type = tType;
			startIndex = tStartIndex;
			floorTimecode = tFloorTimecode;
			supportsPlaylistShorter = (tSupportsPlaylistShorter == 0) ? false : true;
			shortenCount = tShortenCount;
			keepCount = tKeepCount;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(160 / 53,"")+buffer.capacity()+""+buffer.position()+Base64.insert("", 1194 / 189)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Widens timecode back to the start of the entry starting at or before it. With an entry at
	 * 4000–8000, a timecode of 5000 gives 4000, and a timecode before every entry is returned
	 * unchanged.
	 */
	public long expandStartTime(long timecode) {
		long result = timecode;
		
    	synchronized(this) {
	    	DvrManifestEntry entry = this.findEntryAtTime(timecode);
    		if (entry != null) {
    			result = entry.getStartTimecode();
    		}
    	}
    	
		return result;
	}
	
	

	/**
	 * Widens timecode to the stop of the same entry that expandStartTime picks. With an entry at
	 * 4000–8000, a timecode of 5000 gives 8000.
	 */
	public long expandEndTime(long timecode) {
		long result = timecode;
		
    	synchronized(this) {
	    	DvrManifestEntry entry = this.findEntryAtTime(timecode);
    		if (entry != null) {
    			result = entry.getStopTimecode();
    		}
    	}
    	
		return result;
	}
	
	
}
