package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Shared product name and the licensed-state map that the licence checks read (filled by no main code)
public class MediaStreamBase
{
	public static final String PRODUCT_NAME = "Lanteza Media Server";
	public static final String productName = PRODUCT_NAME;
	public static final String p = PRODUCT_NAME;

	/**
	 * Synchronized wrapper: single get or put calls are atomic, but iterating over the map still
	 * needs a lock on it.
	 */
	public static Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}
