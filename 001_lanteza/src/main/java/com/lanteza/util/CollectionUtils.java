/*
 * Null-tolerant size and emptiness checks for collections and TreeMaps, plus floor lookups on a
 * TreeMap that find the greatest key at or below a given key.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

public class CollectionUtils
{		
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}
	
	public static boolean isEmpty(TreeMap<?,?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(TreeMap<?,?> map)
	{
		return map == null ? 0 : map.size();
	}
	
	/**
	 * Returns key itself if present, otherwise the last key of the strictly lower head map, or
	 * null when none is lower; e.g. keys {10,20}: key 15 gives 10, key 5 gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <K,V> K floorKey(TreeMap<K,V> map, K key)
	{
		K floorKey = null;
		if(map.containsKey(key))
		{
			floorKey = key;
		}
		else
		{
			SortedMap<K,V> headMap = map.headMap(key);
			if(!headMap.isEmpty())
			{
				return headMap.lastKey();
			}
		}
		return floorKey;
	}
	
    public static <K,V> V floorValue(TreeMap<K,V> map, K key)
    {
    	// A null value for a present key falls through to the floor lookup, which then finds the
    	// same key and returns the same null.
    	V value = map.get(key);
    	if(value != null)
    		return value;
    	
    	K floorKey = floorKey(map,key);
    	if(floorKey == null)
    		return null;
    	
    	return map.get(floorKey);
    }
}
