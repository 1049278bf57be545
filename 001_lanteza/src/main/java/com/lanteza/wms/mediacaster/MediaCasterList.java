package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

// The media caster definitions of a VHost, by name
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		return name == null ? null : mediaCasterDefs.get(name);
	}
}
