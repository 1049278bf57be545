package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> defs = new HashMap<String, MediaWriterItem>();

	/**
	 * Returns the live map, not a copy; changes go straight into the list.
	 */
	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return defs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return defs.get(name);
	}
}
