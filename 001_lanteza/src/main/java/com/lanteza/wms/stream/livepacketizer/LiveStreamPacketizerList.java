/*
 * Registry of packetizer definitions keyed by name; adding a name that is already present replaces
 * its earlier definition.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> packetizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	
	/**
	 * Returns the backing map itself, so definitions are added or removed through it.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return packetizerDefs;		
	}
	
	public List<String> getLiveStreamPacketizerNames()
	{
		// A new list each call, in HashMap key order, which is unspecified.
		return new ArrayList<String>(packetizerDefs.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.get(name);
	}
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.containsKey(name);
	}
	
	public String toString()
	{
		return String.format(Base64.insert("",56+12),packetizerDefs);
	}
}
