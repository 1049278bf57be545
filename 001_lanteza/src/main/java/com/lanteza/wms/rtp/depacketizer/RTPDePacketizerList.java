package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The depacketizers of a VHost's RTP context, in the order they are asked whether they can handle a track
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		items.put(name, item);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(items.keySet());
	}
}
