package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * Authentication items by name. Every access is synchronized, and put replaces any item of the
 * same name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}
}
